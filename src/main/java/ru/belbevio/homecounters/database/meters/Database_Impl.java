package ru.belbevio.homecounters.database.meters;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;

import c1.g_2;
import c1.h_2;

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
  private volatile MeterDao _meterDao;

  @Override
  protected h_2 h(DatabaseConfiguration configuration) {
    // Version 8 must equal the last migration's target; a gap in the 1 to 8 chain cannot be
    // bridged by these migrations.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(8) {
      @Override
      public void a(final g_2 _db) {
        // Column order here follows the entity, not the migration SQL; validation compares by
        // name, so the order difference is harmless.
        _db.v("CREATE TABLE IF NOT EXISTS `Meter` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `isEncrypted` INTEGER NOT NULL, `packetCounter` INTEGER, `packetVersion` INTEGER, `deviceValue` REAL, `batteryValue` REAL, `temperatureValue` REAL, `lat` REAL, `lng` REAL, `accuracy` REAL, `timestamp` INTEGER NOT NULL, `isBackground` INTEGER NOT NULL, `packageData` TEXT NOT NULL, `deviceUId` TEXT NOT NULL, `isSent` INTEGER NOT NULL, `deviceType` INTEGER NOT NULL, `deviceModel` INTEGER NOT NULL, `deviceSerNum` INTEGER NOT NULL)");
        // Must match the index Migration7To8 creates, name and columns included, or validation of
        // upgraded files fails.
        _db.v("CREATE UNIQUE INDEX IF NOT EXISTS `idx_devuid_time` ON `Meter` (`deviceUId`, `timestamp`)");
        _db.v("CREATE TABLE IF NOT EXISTS `UserMeterInfo` (`meterUId` TEXT NOT NULL, `dataType` INTEGER NOT NULL, `description` TEXT, PRIMARY KEY(`meterUId`))");
        _db.v("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.v("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'ffaa01faa7538095362f935512217a1c')");
      }

      @Override
      public void b(final g_2 _db) {
        // Both tables are dropped before callbacks run, so a destructive reset starts from an
        // empty schema.
        _db.v("DROP TABLE IF EXISTS `Meter`");
        _db.v("DROP TABLE IF EXISTS `UserMeterInfo`");
        if (Database_Impl.this.h != null) {
          int _size = Database_Impl.this.h.size();
          for (int _i = 0; _i < _size; _i++) {
            Database_Impl.this.h.get(_i).b(_db);
          }
        }
      }

      @Override
      protected void c(final g_2 _db) {
        if (Database_Impl.this.h != null) {
          int _size = Database_Impl.this.h.size();
          for (int _i = 0; _i < _size; _i++) {
            Database_Impl.this.h.get(_i).a(_db);
          }
        }
      }

      @Override
      public void d(final g_2 _db) {
        // The open database is stored before callbacks run, so callbacks that query through this
        // instance see a live connection.
        Database_Impl.this.a = _db;
        Database_Impl.this.t(_db);
        if (Database_Impl.this.h != null) {
          int _size = Database_Impl.this.h.size();
          for (int _i = 0; _i < _size; _i++) {
            Database_Impl.this.h.get(_i).c(_db);
          }
        }
      }

      @Override
      public void e(final g_2 _db) {
      }

      @Override
      public void f(final g_2 _db) {
        b1.c_2.a(_db);
      }

      // Compares the expected table layouts with the ones found in the database file.
      @Override
      protected RoomOpenHelper.ValidationResult g(final g_2 _db) {
        final HashMap<String, b1.g_2.a_2> _columnsMeter = new HashMap<String, b1.g_2.a_2>(18);
        _columnsMeter.put("id", new b1.g_2.a_2("id", "INTEGER", true, 1, null, 1));
        _columnsMeter.put("isEncrypted", new b1.g_2.a_2("isEncrypted", "INTEGER", true, 0, null, 1));
        _columnsMeter.put("packetCounter", new b1.g_2.a_2("packetCounter", "INTEGER", false, 0, null, 1));
        _columnsMeter.put("packetVersion", new b1.g_2.a_2("packetVersion", "INTEGER", false, 0, null, 1));
        _columnsMeter.put("deviceValue", new b1.g_2.a_2("deviceValue", "REAL", false, 0, null, 1));
        _columnsMeter.put("batteryValue", new b1.g_2.a_2("batteryValue", "REAL", false, 0, null, 1));
        _columnsMeter.put("temperatureValue", new b1.g_2.a_2("temperatureValue", "REAL", false, 0, null, 1));
        _columnsMeter.put("lat", new b1.g_2.a_2("lat", "REAL", false, 0, null, 1));
        _columnsMeter.put("lng", new b1.g_2.a_2("lng", "REAL", false, 0, null, 1));
        _columnsMeter.put("accuracy", new b1.g_2.a_2("accuracy", "REAL", false, 0, null, 1));
        _columnsMeter.put("timestamp", new b1.g_2.a_2("timestamp", "INTEGER", true, 0, null, 1));
        _columnsMeter.put("isBackground", new b1.g_2.a_2("isBackground", "INTEGER", true, 0, null, 1));
        _columnsMeter.put("packageData", new b1.g_2.a_2("packageData", "TEXT", true, 0, null, 1));
        _columnsMeter.put("deviceUId", new b1.g_2.a_2("deviceUId", "TEXT", true, 0, null, 1));
        _columnsMeter.put("isSent", new b1.g_2.a_2("isSent", "INTEGER", true, 0, null, 1));
        _columnsMeter.put("deviceType", new b1.g_2.a_2("deviceType", "INTEGER", true, 0, null, 1));
        _columnsMeter.put("deviceModel", new b1.g_2.a_2("deviceModel", "INTEGER", true, 0, null, 1));
        _columnsMeter.put("deviceSerNum", new b1.g_2.a_2("deviceSerNum", "INTEGER", true, 0, null, 1));
        final HashSet<b1.g_2.b_2> _foreignKeysMeter = new HashSet<b1.g_2.b_2>(0);
        // Exactly one unique index on deviceUId and timestamp, both ascending; upgraded and
        // freshly created files must both carry it.
        final HashSet<b1.g_2.d_2> _indicesMeter = new HashSet<b1.g_2.d_2>(1);
        _indicesMeter.add(new b1.g_2.d_2("idx_devuid_time", true, Arrays.asList("deviceUId","timestamp"), Arrays.asList("ASC","ASC")));
        final b1.g_2 _infoMeter = new b1.g_2("Meter", _columnsMeter, _foreignKeysMeter, _indicesMeter);
        final b1.g_2 _existingMeter = b1.g_2.a(_db, "Meter");
        // Meter is checked first; a mismatch there is reported without checking UserMeterInfo.
        if (! _infoMeter.equals(_existingMeter)) {
          return new RoomOpenHelper.ValidationResult(false, "Meter(ru.belbevio.homecounters.model.entity.Meter).\n"
                  + " Expected:\n" + _infoMeter + "\n"
                  + " Found:\n" + _existingMeter);
        }
        final HashMap<String, b1.g_2.a_2> _columnsUserMeterInfo = new HashMap<String, b1.g_2.a_2>(3);
        _columnsUserMeterInfo.put("meterUId", new b1.g_2.a_2("meterUId", "TEXT", true, 1, null, 1));
        _columnsUserMeterInfo.put("dataType", new b1.g_2.a_2("dataType", "INTEGER", true, 0, null, 1));
        _columnsUserMeterInfo.put("description", new b1.g_2.a_2("description", "TEXT", false, 0, null, 1));
        final HashSet<b1.g_2.b_2> _foreignKeysUserMeterInfo = new HashSet<b1.g_2.b_2>(0);
        final HashSet<b1.g_2.d_2> _indicesUserMeterInfo = new HashSet<b1.g_2.d_2>(0);
        final b1.g_2 _infoUserMeterInfo = new b1.g_2("UserMeterInfo", _columnsUserMeterInfo, _foreignKeysUserMeterInfo, _indicesUserMeterInfo);
        final b1.g_2 _existingUserMeterInfo = b1.g_2.a(_db, "UserMeterInfo");
        if (! _infoUserMeterInfo.equals(_existingUserMeterInfo)) {
          return new RoomOpenHelper.ValidationResult(false, "UserMeterInfo(ru.belbevio.homecounters.model.entity.UserMeterInfo).\n"
                  + " Expected:\n" + _infoUserMeterInfo + "\n"
                  + " Found:\n" + _existingUserMeterInfo);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "ffaa01faa7538095362f935512217a1c", "3dda67e035015bc16b23f655ea68f3eb");
    final h_2.b_2 _sqliteConfig = h_2.b_2.a(configuration.b)
        .c(configuration.c)
        .b(_openCallback)
        .a();
    final h_2 _helper = configuration.a.a(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker g() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Meter","UserMeterInfo");
  }

  @Override
  public List<a1.b_2> j(
      Map<Class<? extends a1.a_2>, a1.a_2> autoMigrationSpecs) {
    return Arrays.asList();
  }

  @Override
  public Set<Class<? extends a1.a_2>> n() {
    final HashSet<Class<? extends a1.a_2>> _autoMigrationSpecsSet = new HashSet<Class<? extends a1.a_2>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> o() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(MeterDao.class, MeterDaoImpl.getDependencies());
    return _typeConvertersMap;
  }

  @Override
  public MeterDao meterDao() {
    // Double-checked locking with the volatile field yields one MeterDao per database instance.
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
