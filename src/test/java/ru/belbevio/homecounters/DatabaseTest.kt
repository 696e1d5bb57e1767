/*
 * Checks that Room opens fresh meters and analytics databases. It also checks that hand-written
 * version-1 and version-2 meters files come up at version 8. oldFile writes each legacy file with
 * the platform SQLite API at the path of METERS_DATABASE, and the DAO read that follows finds it
 * there. The version-2 case covers a NULL background flag, a duplicated packet, a reading without
 * package data and several info rows for one meter.
 */
package ru.belbevio.homecounters

import analyticsdao.AnalyticEventDao
import android.database.sqlite.SQLiteDatabase
import di.METERS_DATABASE
import metersdao.MeterDao
import org.junit.Assert.assertEquals
import org.junit.Test
import ru.belbevio.homecounters.database.analytics.AnalyticDB
import ru.belbevio.homecounters.database.meters.Database
import ru.belbevio.homecounters.model.analytic.AnalyticEvent
import ru.belbevio.homecounters.model.entity.Meter
import ru.belbevio.homecounters.model.entity.UserMeterInfo
import run.AppHost

class DatabaseTest : AppTest() {

    @Test
    fun freshDatabasesKeepTheirRows() {
        // The writes and reads run off the main thread; the pair of lists returns for checking on
        // the test's thread.
        val (packets, meters) = offMain {
            val dao = koin<MeterDao>()
            dao.insertMeter(Meter(timestamp = 1000, isBackground = true, packageData = "0a0b", deviceUId = "C4:7C:8D:00:00:01"))
            dao.insertUserMeter(UserMeterInfo("C4:7C:8D:00:00:01", 2, "Kitchen"))
            koin<AnalyticEventDao>().insert(AnalyticEvent(7, 1, "opened", 2000))
            dao.unsentMeters to dao.userMeters
        }
        // The single packet reads back unsent, with device id, data, timestamp and background flag
        // intact.
        assertEquals(listOf("C4:7C:8D:00:00:01 0a0b 1000 true"), packets.map { "${it.deviceUId} ${it.packageData} ${it.timestamp} ${it.isBackground}" })
        assertEquals(listOf(UserMeterInfo("C4:7C:8D:00:00:01", 2, "Kitchen")), meters)
        // SQL joins event and message so one string per row is compared. The timestamp bind
        // selects the inserted event.
        assertEquals(listOf("7 opened"), query(koin<AnalyticDB>(), "SELECT event || ' ' || message FROM AnalyticEvents WHERE timestamp = ?", 2000))
    }

    /** The reading columns of a version-1 file. */
    private val columns = "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, isEncrypted INTEGER NOT NULL, deviceUId TEXT, " +
        "packetCounter INTEGER NOT NULL, packetVersion INTEGER NOT NULL, deviceType INTEGER NOT NULL, " +
        "deviceModel INTEGER NOT NULL, deviceSernum INTEGER NOT NULL, timestamp INTEGER NOT NULL, deviceValue REAL, " +
        "deviceSecondValue REAL, batteryValue REAL NOT NULL, temperatureValue REAL NOT NULL, lat REAL NOT NULL, " +
        "lng REAL NOT NULL, accuracy REAL NOT NULL, packageData TEXT"

    /**
     * user_version is set after the tables are written; it is the number Room compares with its
     * own version.
     */
    private fun oldFile(version: Int, write: (SQLiteDatabase) -> Unit) {
        // The databases directory may not exist before any database has been opened.
        val file = AppHost.app.getDatabasePath(METERS_DATABASE).apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { write(it); it.version = version }
    }

    @Test
    fun versionOneFileOpensAtVersionEightWithItsUserRows() {
        oldFile(1) { db ->
            db.execSQL("CREATE TABLE UserMeterData ($columns, dataType INTEGER NOT NULL, description TEXT)")
            db.execSQL("CREATE TABLE ServerMeterData ($columns)")
            // Sixteen values, one for each column after id, with deviceSecondValue left NULL.
            val row = arrayOf<Any?>(0, "C4:7C:8D:00:00:01", 5, 1, 1, 3, 42, 1000, 12.5, null, 3.0, 20.0, 0, 0, 0, "0a0b")
            // The user row adds dataType 1 and the description, so it needs 18 placeholders after
            // the literal id.
            db.execSQL("INSERT INTO UserMeterData VALUES (1, ${"?, ".repeat(17)}?)", arrayOf(*row, 1, "Kitchen"))
            // 15 repeated placeholders plus a final one give 16, matching the row's length.
            db.execSQL("INSERT INTO ServerMeterData VALUES (1, ${"?, ".repeat(15)}?)", row)
        }

        val (packets, meters) = offMain { koin<MeterDao>().let { it.unsentMeters to it.userMeters } }

        // Both tables held the same reading, and exactly one unsent packet, with id 1, comes back.
        assertEquals(
            listOf(Meter(1, false, 5, 1, 12.5, 3.0, 20.0, 0.0, 0.0, 0.0, 1000, false, "0a0b", "C4:7C:8D:00:00:01", false, 1, 3, 42)),
            packets
        )
        // The user table's dataType and description become the meter's info.
        assertEquals(listOf(UserMeterInfo("C4:7C:8D:00:00:01", 1, "Kitchen")), meters)
        assertEquals(listOf("8"), query(koin<Database>(), "PRAGMA user_version"))
    }

    @Test
    fun versionTwoFileKeepsEachReadingThatVersionEightCanHoldAndEachMetersLatestInfo() {
        val (a, b, c) = listOf("C4:7C:8D:00:00:01", "C4:7C:8D:00:00:02", "C4:7C:8D:00:00:03")
        oldFile(2) { db ->
            db.execSQL("CREATE TABLE UserMeterData ($columns, dataType INTEGER NOT NULL, description TEXT, isBackground INTEGER DEFAULT 0)")
            // Version 2 adds isBackground to both tables, defaulting to 0.
            db.execSQL("CREATE TABLE ServerMeterData ($columns, isBackground INTEGER DEFAULT 0)")
            val readings = listOf(
                arrayOf(a, 1000, "0a01", 1, "Kitchen", null), // isBackground left NULL
                arrayOf(a, 1000, "0a01", 1, "Kitchen", 0), // the same packet twice
                arrayOf(b, 1000, "0b01", 2, "Old", 0), // at another meter's latest time
                arrayOf(b, 1100, "0b02", 2, "Bathroom", 1),
                arrayOf(c, 1200, null, 1, "Hall", 0) // no package data
            )
            // Columns left out stay NULL; the constants in the statement fill the remaining NOT
            // NULL columns.
            for (reading in readings) db.execSQL(
                "INSERT INTO UserMeterData (deviceUId, timestamp, packageData, dataType, description, isBackground, isEncrypted, packetCounter, " +
                    "packetVersion, deviceType, deviceModel, deviceSernum, batteryValue, temperatureValue, lat, lng, accuracy) " +
                    "VALUES (?, ?, ?, ?, ?, ?, 0, 5, 1, 1, 3, 42, 3.0, 20.0, 0, 0, 0)", reading
            )
        }

        val (packets, meters) = offMain { koin<MeterDao>().let { it.unsentMeters to it.userMeters } }

        // a's duplicate comes back once and its NULL flag reads as false. c's reading without data
        // is dropped. b keeps both readings, including the one at a's timestamp. Sorting makes the
        // check independent of row order.
        assertEquals(
            listOf("$a 0a01 1000 false", "$b 0b01 1000 false", "$b 0b02 1100 true"),
            packets.map { "${it.deviceUId} ${it.packageData} ${it.timestamp} ${it.isBackground}" }.sorted()
        )
        // Each meter's info comes from its latest reading: b's is Bathroom from 1100, not Old from
        // 1000. c keeps its info even though its reading was dropped.
        assertEquals(listOf(UserMeterInfo(a, 1, "Kitchen"), UserMeterInfo(b, 2, "Bathroom"), UserMeterInfo(c, 1, "Hall")), meters.sortedBy { it.meterUId })
    }
}
