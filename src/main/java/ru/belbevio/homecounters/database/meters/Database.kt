/*
 * Declares the Room database for meter readings, its DAO accessor, and a chain of migrations that
 * each move a file up one schema version, from 1 to 8. Early versions hold UserMeterData and
 * ServerMeterData; version 4 replaces them with Meter for readings and UserMeterInfo for
 * per-device details, and later steps rebuild those two tables. Steps that change constraints or
 * remove columns create a new table, copy rows across, drop the old table and rename the new one
 * into its place, in that order.
 */
package ru.belbevio.homecounters.database.meters;

import androidx.room.migration.Migration
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import metersdao.MeterDao

/**
 * Database interface to represent sqlite database which provides measurements information.
 */
abstract class Database : RoomDatabase() {
    /**
     * Database_Impl supplies the body and returns one shared MeterDao per database instance.
     */
    abstract fun meterDao(): MeterDao

    /**
     * Existing rows read the DEFAULT 0 for the new column, but the column stays nullable, so a
     * later insert may still store NULL there.
     */
    object Migration1To2 : Migration(1, 2) {
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL("ALTER TABLE UserMeterData ADD COLUMN isBackground INTEGER DEFAULT 0")
            database.execSQL("ALTER TABLE ServerMeterData ADD COLUMN isBackground INTEGER DEFAULT 0")
        }
    }

    /**
     * Makes isBackground NOT NULL in both tables; the new tables get snake_case names because the
     * old names stay taken until the drop.
     */
    object Migration2To3 : Migration(2, 3) {
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL("CREATE TABLE user_meter_data (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, isEncrypted INTEGER NOT NULL, deviceUId TEXT, packetCounter INTEGER NOT NULL, packetVersion INTEGER NOT NULL, deviceType INTEGER NOT NULL, deviceModel INTEGER NOT NULL, deviceSernum INTEGER NOT NULL, timestamp INTEGER NOT NULL, deviceValue REAL, deviceSecondValue REAL, batteryValue REAL NOT NULL, temperatureValue REAL NOT NULL, lat REAL NOT NULL, lng REAL NOT NULL, accuracy REAL NOT NULL, packageData TEXT, dataType INTEGER NOT NULL, description TEXT, isBackground INTEGER NOT NULL)")
            database.execSQL("CREATE TABLE server_meter_data (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, isEncrypted INTEGER NOT NULL, deviceUId TEXT, packetCounter INTEGER NOT NULL, packetVersion INTEGER NOT NULL, deviceType INTEGER NOT NULL, deviceModel INTEGER NOT NULL, deviceSernum INTEGER NOT NULL, timestamp INTEGER NOT NULL, deviceValue REAL, deviceSecondValue REAL, batteryValue REAL NOT NULL, temperatureValue REAL NOT NULL, lat REAL NOT NULL, lng REAL NOT NULL, accuracy REAL NOT NULL, packageData TEXT, isBackground INTEGER NOT NULL)")

            try {
                // isBackground may be NULL from the previous step's nullable column; such rows are
                // copied with 0, which the NOT NULL column takes.
                database.execSQL("INSERT INTO user_meter_data (id, isEncrypted, deviceUId, packetCounter, packetVersion, deviceType, deviceModel, deviceSernum, timestamp, deviceValue, deviceSecondValue, batteryValue, temperatureValue, lat, lng, accuracy, packageData, dataType, description, isBackground) SELECT id, isEncrypted, deviceUId, packetCounter, packetVersion, deviceType, deviceModel, deviceSernum, timestamp, deviceValue, deviceSecondValue, batteryValue, temperatureValue, lat, lng, accuracy, packageData, dataType, description, IFNULL(isBackground, 0) FROM UserMeterData")
                database.execSQL("INSERT INTO server_meter_data (id, isEncrypted, deviceUId, packetCounter, packetVersion, deviceType, deviceModel, deviceSernum, timestamp, deviceValue, deviceSecondValue, batteryValue, temperatureValue, lat, lng, accuracy, packageData, isBackground) SELECT id, isEncrypted, deviceUId, packetCounter, packetVersion, deviceType, deviceModel, deviceSernum, timestamp, deviceValue, deviceSecondValue, batteryValue, temperatureValue, lat, lng, accuracy, packageData, IFNULL(isBackground, 0) FROM ServerMeterData")
            } catch (e: Exception) {
                // it's ok
            }
            // Both drops come before the renames; renaming first would clash with the tables still
            // holding the old names.
            database.execSQL("DROP TABLE UserMeterData")
            database.execSQL("DROP TABLE ServerMeterData")
            database.execSQL("ALTER TABLE user_meter_data RENAME TO UserMeterData")
            database.execSQL("ALTER TABLE server_meter_data RENAME TO ServerMeterData")
        }
    }

    /**
     * Splits user readings into Meter and per-device details into UserMeterInfo. Meter takes
     * deviceSernum as deviceSerNum through the column lists of the copy, makes deviceUId and
     * packageData NOT NULL, and lets packetCounter, packetVersion and the battery, temperature and
     * location values be NULL.
     */
    object Migration3To4 : Migration(3, 4) {
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL("CREATE TABLE Meter (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, isEncrypted INTEGER NOT NULL, deviceUId TEXT NOT NULL, packetCounter INTEGER, packetVersion INTEGER, deviceType INTEGER NOT NULL, deviceModel INTEGER NOT NULL, deviceSerNum INTEGER NOT NULL, timestamp INTEGER NOT NULL, deviceValue REAL, deviceSecondValue REAL, batteryValue REAL, temperatureValue REAL, lat REAL, lng REAL, accuracy REAL, packageData TEXT NOT NULL, isBackground INTEGER NOT NULL)")
            // meterUId is the primary key, so UserMeterInfo holds at most one row per device,
            // filled from UserMeterData.deviceUId below.
            database.execSQL("CREATE TABLE UserMeterInfo (meterUId TEXT PRIMARY KEY NOT NULL, dataType INTEGER NOT NULL, description TEXT)")

            try {
                // Only user readings are carried over; ServerMeterData rows are never copied and
                // vanish with the drop below.
                // A reading without a device id or package data, which Meter requires, is skipped,
                // and the others are copied.
                database.execSQL("INSERT OR IGNORE INTO Meter (id, isEncrypted, deviceUId, packetCounter, packetVersion, deviceType, deviceModel, deviceSerNum, timestamp, deviceValue, deviceSecondValue, batteryValue, temperatureValue, lat, lng, accuracy, packageData, isBackground) SELECT id, isEncrypted, deviceUId, packetCounter, packetVersion, deviceType, deviceModel, deviceSernum, timestamp, deviceValue, deviceSecondValue, batteryValue, temperatureValue, lat, lng, accuracy, packageData, isBackground FROM UserMeterData")
            } catch (e: Exception) {
                // it's ok
            }

            // Example: readings for device A at timestamps 100 and 200 give one UserMeterInfo row
            // for A with the dataType and description of the 200 reading; a reading with a NULL
            // deviceUId matches nothing in the subquery, since NULL never equals NULL, and is left
            // out.
            try {
                // Keeps the dataType and description from each device's latest reading; of two
                // readings at that timestamp, the first is kept.
                database.execSQL("INSERT OR IGNORE INTO UserMeterInfo (meterUId, dataType, description)" +
                        "SELECT deviceUId, dataType, description FROM UserMeterData AS reading " +
                        "WHERE timestamp = ( " +
                        "    SELECT MAX(timestamp) " +
                        "    FROM UserMeterData " +
                        "    WHERE deviceUId = reading.deviceUId " +
                        ")")
            } catch (e: Exception) {
                // it's ok
            }

            // Both drops wait until both copies have finished reading UserMeterData.
            database.execSQL("DROP TABLE UserMeterData")
            database.execSQL("DROP TABLE ServerMeterData")
        }
    }

    /**
     * SQLite accepts a NOT NULL column added by ALTER only with a non-null default; here every
     * existing row gets 0.
     */
    object Migration4To5 : Migration(4, 5) {
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL("ALTER TABLE UserMeterInfo ADD COLUMN temperatureIsReal INTEGER NOT NULL DEFAULT 0")
        }
    }

    /**
     * Every reading present at upgrade starts with isSent 0.
     */
    object Migration5To6 : Migration(5, 6) {
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL("ALTER TABLE Meter ADD COLUMN isSent INTEGER NOT NULL DEFAULT 0")
        }
    }

    /**
     * Rebuilds both tables to remove columns: Meter loses deviceSecondValue and isSent no longer
     * carries a default, while UserMeterInfo loses temperatureIsReal. Columns left out of the
     * copies are not carried over.
     */
    object Migration6To7 : Migration(6, 7) {
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL("CREATE TABLE NewMeter (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, isEncrypted INTEGER NOT NULL, deviceUId TEXT NOT NULL, packetCounter INTEGER, packetVersion INTEGER, deviceType INTEGER NOT NULL, deviceModel INTEGER NOT NULL, deviceSerNum INTEGER NOT NULL, timestamp INTEGER NOT NULL, deviceValue REAL, batteryValue REAL, temperatureValue REAL, lat REAL, lng REAL, accuracy REAL, packageData TEXT NOT NULL, isSent INTEGER NOT NULL, isBackground INTEGER NOT NULL)")
            database.execSQL("CREATE TABLE NewUserMeterInfo (meterUId TEXT PRIMARY KEY NOT NULL, dataType INTEGER NOT NULL, description TEXT)")

            try {
                database.execSQL("INSERT INTO NewMeter (id, isEncrypted, deviceUId, packetCounter, packetVersion, deviceType, deviceModel, deviceSerNum, timestamp, deviceValue, batteryValue, temperatureValue, lat, lng, accuracy, packageData, isSent, isBackground) SELECT id, isEncrypted, deviceUId, packetCounter, packetVersion, deviceType, deviceModel, deviceSerNum, timestamp, deviceValue, batteryValue, temperatureValue, lat, lng, accuracy, packageData, isSent, isBackground FROM Meter")
                database.execSQL("INSERT INTO NewUserMeterInfo (meterUId, dataType, description)SELECT meterUId, dataType, description FROM UserMeterInfo ")
            } catch (e: Exception) {
                // it's ok
            }

            // Each old table is dropped before its replacement takes the name.
            database.execSQL("DROP TABLE Meter")
            database.execSQL("ALTER TABLE NewMeter RENAME TO Meter")

            database.execSQL("DROP TABLE UserMeterInfo")
            database.execSQL("ALTER TABLE NewUserMeterInfo RENAME TO UserMeterInfo")
        }
    }

    /**
     * Adds the unique index on deviceUId and timestamp to Meter and keeps its columns as in
     * version 7. The index keeps its name through the rename and is the one Database_Impl expects
     * at version 8.
     */
    object Migration7To8 : Migration(7, 8) {
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL("CREATE TABLE NewMeter (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, isEncrypted INTEGER NOT NULL, deviceUId TEXT NOT NULL, packetCounter INTEGER, packetVersion INTEGER, deviceType INTEGER NOT NULL, deviceModel INTEGER NOT NULL, deviceSerNum INTEGER NOT NULL, timestamp INTEGER NOT NULL, deviceValue REAL, batteryValue REAL, temperatureValue REAL, lat REAL, lng REAL, accuracy REAL, packageData TEXT NOT NULL, isSent INTEGER NOT NULL, isBackground INTEGER NOT NULL)")
            // The unique index is made before the copy; of two rows for the same deviceUId and
            // timestamp, the first is kept.
            database.execSQL("CREATE UNIQUE INDEX idx_devuid_time ON NewMeter (deviceUId, timestamp)")

            try {
                database.execSQL("INSERT OR IGNORE INTO NewMeter (id, isEncrypted, deviceUId, packetCounter, packetVersion, deviceType, deviceModel, deviceSerNum, timestamp, deviceValue, batteryValue, temperatureValue, lat, lng, accuracy, packageData, isSent, isBackground) SELECT id, isEncrypted, deviceUId, packetCounter, packetVersion, deviceType, deviceModel, deviceSerNum, timestamp, deviceValue, batteryValue, temperatureValue, lat, lng, accuracy, packageData, isSent, isBackground FROM Meter")
            } catch (e: Exception) {
                // it's ok
            }

            database.execSQL("DROP TABLE Meter")
            database.execSQL("ALTER TABLE NewMeter RENAME TO Meter")
        }
    }

}
