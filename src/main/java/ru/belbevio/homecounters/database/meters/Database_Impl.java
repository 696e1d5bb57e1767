/*
 * Room's concrete form of Database at schema version 8, with the tables Meter and UserMeterInfo.
 * createOpenHelper wires a RoomOpenHelper delegate that builds both tables and the unique index on
 * a fresh file, checks both layouts found in the file against the expected ones, and forwards
 * create, open and destructive-migration events to the registered callbacks. The invalidation
 * tracker watches both tables, clearAllTables empties both in one transaction, and meterDao hands
 * out one shared DAO built on first use.
 */
package ru.belbevio.homecounters.database.meters;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import metersdao.MeterDao;
import metersdao.MeterDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class Database_Impl extends Database {
  /**
   * Cached DAO; volatile so the unlocked read in meterDao sees a fully built object once the field
   * is non-null.
   */
  private volatile MeterDao _meterDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // 8 is the version the migrations in Database lead up to, from Migration1To2 to Migration7To8;
    // the strings after the delegate are the hashes RoomOpenHelper compares with the one kept in
    // room_master_table.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(8) {
      @Override
      public void createAllTables(final SupportSQLiteDatabase _db) {
        // Same columns and constraints as the Meter built by Migration7To8, in a different order;
        // validation compares columns by name, so the order doesn't count.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Meter` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `isEncrypted` INTEGER NOT NULL, `packetCounter` INTEGER, `packetVersion` INTEGER, `deviceValue` REAL, `batteryValue` REAL, `temperatureValue` REAL, `lat` REAL, `lng` REAL, `accuracy` REAL, `timestamp` INTEGER NOT NULL, `isBackground` INTEGER NOT NULL, `packageData` TEXT NOT NULL, `deviceUId` TEXT NOT NULL, `isSent` INTEGER NOT NULL, `deviceType` INTEGER NOT NULL, `deviceModel` INTEGER NOT NULL, `deviceSerNum` INTEGER NOT NULL)");
        // One row per deviceUId and timestamp pair, so a plain insert of a second reading for the
        // same device at the same time fails with a constraint error.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `idx_devuid_time` ON `Meter` (`deviceUId`, `timestamp`)");
        // meterUId is both NOT NULL and the primary key, giving one row per device.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `UserMeterInfo` (`meterUId` TEXT NOT NULL, `dataType` INTEGER NOT NULL, `description` TEXT, PRIMARY KEY(`meterUId`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Writes the same identity hash that is passed to RoomOpenHelper below, so the next open
        // of the file finds a match.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'ffaa01faa7538095362f935512217a1c')");
      }

      @Override
      public void dropAllTables(final SupportSQLiteDatabase _db) {
        // Runs when Room discards the data rather than migrating; both tables are dropped, taking
        // the index with Meter, before callbacks hear of it.
        _db.execSQL("DROP TABLE IF EXISTS `Meter`");
        _db.execSQL("DROP TABLE IF EXISTS `UserMeterInfo`");
        if (Database_Impl.this.mCallbacks != null) {
          int _size = Database_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            Database_Impl.this.mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(final SupportSQLiteDatabase _db) {
        if (Database_Impl.this.mCallbacks != null) {
          int _size = Database_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            Database_Impl.this.mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(final SupportSQLiteDatabase _db) {
        // The connection is stored and the invalidation tracker set up before callbacks run, so a
        // callback that queries in onOpen finds both ready.
        Database_Impl.this.mDatabase = _db;
        Database_Impl.this.internalInitInvalidationTracker(_db);
        if (Database_Impl.this.mCallbacks != null) {
          int _size = Database_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            Database_Impl.this.mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(final SupportSQLiteDatabase _db) {
      }

      @Override
      public void onPostMigrate(final SupportSQLiteDatabase _db) {
        androidx.room.util.DBUtil.dropFtsSyncTriggers(_db);
      }

      // Compares the expected table layouts with the ones found in the database file.
      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase _db) {
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsMeter = new HashMap<String, androidx.room.util.TableInfo.Column>(18);
        // The third argument is NOT NULL and the fourth the column's place in the primary key: 1
        // for id, 0 elsewhere. packetCounter and the measured and location values below are false,
        // matching the nullable columns made since Migration3To4.
        _columnsMeter.put("id", new androidx.room.util.TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsMeter.put("isEncrypted", new androidx.room.util.TableInfo.Column("isEncrypted", "INTEGER", true, 0, null, 1));
        _columnsMeter.put("packetCounter", new androidx.room.util.TableInfo.Column("packetCounter", "INTEGER", false, 0, null, 1));
        _columnsMeter.put("packetVersion", new androidx.room.util.TableInfo.Column("packetVersion", "INTEGER", false, 0, null, 1));
        _columnsMeter.put("deviceValue", new androidx.room.util.TableInfo.Column("deviceValue", "REAL", false, 0, null, 1));
        _columnsMeter.put("batteryValue", new androidx.room.util.TableInfo.Column("batteryValue", "REAL", false, 0, null, 1));
        _columnsMeter.put("temperatureValue", new androidx.room.util.TableInfo.Column("temperatureValue", "REAL", false, 0, null, 1));
        _columnsMeter.put("lat", new androidx.room.util.TableInfo.Column("lat", "REAL", false, 0, null, 1));
        _columnsMeter.put("lng", new androidx.room.util.TableInfo.Column("lng", "REAL", false, 0, null, 1));
        _columnsMeter.put("accuracy", new androidx.room.util.TableInfo.Column("accuracy", "REAL", false, 0, null, 1));
        _columnsMeter.put("timestamp", new androidx.room.util.TableInfo.Column("timestamp", "INTEGER", true, 0, null, 1));
        _columnsMeter.put("isBackground", new androidx.room.util.TableInfo.Column("isBackground", "INTEGER", true, 0, null, 1));
        _columnsMeter.put("packageData", new androidx.room.util.TableInfo.Column("packageData", "TEXT", true, 0, null, 1));
        _columnsMeter.put("deviceUId", new androidx.room.util.TableInfo.Column("deviceUId", "TEXT", true, 0, null, 1));
        _columnsMeter.put("isSent", new androidx.room.util.TableInfo.Column("isSent", "INTEGER", true, 0, null, 1));
        _columnsMeter.put("deviceType", new androidx.room.util.TableInfo.Column("deviceType", "INTEGER", true, 0, null, 1));
        _columnsMeter.put("deviceModel", new androidx.room.util.TableInfo.Column("deviceModel", "INTEGER", true, 0, null, 1));
        _columnsMeter.put("deviceSerNum", new androidx.room.util.TableInfo.Column("deviceSerNum", "INTEGER", true, 0, null, 1));
        final HashSet<androidx.room.util.TableInfo.ForeignKey> _foreignKeysMeter = new HashSet<androidx.room.util.TableInfo.ForeignKey>(0);
        final HashSet<androidx.room.util.TableInfo.Index> _indicesMeter = new HashSet<androidx.room.util.TableInfo.Index>(1);
        // The index must match in name, uniqueness, column order and sort order: deviceUId then
        // timestamp, both ascending, as created above.
        _indicesMeter.add(new androidx.room.util.TableInfo.Index("idx_devuid_time", true, Arrays.asList("deviceUId","timestamp"), Arrays.asList("ASC","ASC")));
        final androidx.room.util.TableInfo _infoMeter = new androidx.room.util.TableInfo("Meter", _columnsMeter, _foreignKeysMeter, _indicesMeter);
        final androidx.room.util.TableInfo _existingMeter = androidx.room.util.TableInfo.read(_db, "Meter");
        // A mismatch fails the open with both layouts in the message, and UserMeterInfo is then
        // not checked.
        if (! _infoMeter.equals(_existingMeter)) {
          return new RoomOpenHelper.ValidationResult(false, "Meter(ru.belbevio.homecounters.model.entity.Meter).\n"
                  + " Expected:\n" + _infoMeter + "\n"
                  + " Found:\n" + _existingMeter);
        }
        // Reached only when Meter matched; description is the one nullable column here.
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsUserMeterInfo = new HashMap<String, androidx.room.util.TableInfo.Column>(3);
        _columnsUserMeterInfo.put("meterUId", new androidx.room.util.TableInfo.Column("meterUId", "TEXT", true, 1, null, 1));
        _columnsUserMeterInfo.put("dataType", new androidx.room.util.TableInfo.Column("dataType", "INTEGER", true, 0, null, 1));
        _columnsUserMeterInfo.put("description", new androidx.room.util.TableInfo.Column("description", "TEXT", false, 0, null, 1));
        final HashSet<androidx.room.util.TableInfo.ForeignKey> _foreignKeysUserMeterInfo = new HashSet<androidx.room.util.TableInfo.ForeignKey>(0);
        final HashSet<androidx.room.util.TableInfo.Index> _indicesUserMeterInfo = new HashSet<androidx.room.util.TableInfo.Index>(0);
        final androidx.room.util.TableInfo _infoUserMeterInfo = new androidx.room.util.TableInfo("UserMeterInfo", _columnsUserMeterInfo, _foreignKeysUserMeterInfo, _indicesUserMeterInfo);
        final androidx.room.util.TableInfo _existingUserMeterInfo = androidx.room.util.TableInfo.read(_db, "UserMeterInfo");
        if (! _infoUserMeterInfo.equals(_existingUserMeterInfo)) {
          return new RoomOpenHelper.ValidationResult(false, "UserMeterInfo(ru.belbevio.homecounters.model.entity.UserMeterInfo).\n"
                  + " Expected:\n" + _infoUserMeterInfo + "\n"
                  + " Found:\n" + _existingUserMeterInfo);
        }
        // Both tables matched, so the file is accepted.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "ffaa01faa7538095362f935512217a1c", "3dda67e035015bc16b23f655ea68f3eb");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Writes to either table notify observers of that table; there are no shadow tables or views.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Meter","UserMeterInfo");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread unless the configuration allows main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both deletes share one transaction: if either throws, setTransactionSuccessful is skipped
      // and endTransaction rolls both back, so the tables never end up half cleared.
      super.beginTransaction();
      // DELETE keeps Meter's AUTOINCREMENT counter, so if the last id was 50 the next inserted
      // reading gets 51.
      _db.execSQL("DELETE FROM `Meter`");
      _db.execSQL("DELETE FROM `UserMeterInfo`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Flushes write-ahead log pages into the main database file before compaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction, so when the caller still holds an outer one
      // the compaction is skipped.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public List<androidx.room.migration.Migration> getAutoMigrations(
      Map<Class<? extends androidx.room.migration.AutoMigrationSpec>, androidx.room.migration.AutoMigrationSpec> autoMigrationSpecs) {
    // No automatic migrations are declared, so the list is empty.
    return Arrays.asList();
  }

  @Override
  public Set<Class<? extends androidx.room.migration.AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends androidx.room.migration.AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends androidx.room.migration.AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // The converter list for MeterDao is whatever MeterDaoImpl.getDependencies reports.
    _typeConvertersMap.put(MeterDao.class, MeterDaoImpl.getDependencies());
    return _typeConvertersMap;
  }

  @Override
  public MeterDao meterDao() {
    // Double-checked locking: once set, the DAO is returned without taking the lock; the second
    // check inside the lock keeps two threads racing on the first call from building two
    // instances.
    if (_meterDao != null) {
      return _meterDao;
    } else {
      synchronized(this) {
        if(_meterDao == null) {
          _meterDao = new MeterDaoImpl(this);
        }
        return _meterDao;
      }
    }
  }
}
