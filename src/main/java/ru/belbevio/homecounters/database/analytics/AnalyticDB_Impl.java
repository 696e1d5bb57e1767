package ru.belbevio.homecounters.database.analytics;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;

import analyticsdao.AnalyticEventDao;
import analyticsdao.AnalyticEventDaoImpl;

import c1.g_2;
import c1.h_2;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class AnalyticDB_Impl extends AnalyticDB {
  /**
   * Volatile so the unlocked first read in analyticDao sees a fully built DAO published by another
   * thread.
   */
  private volatile AnalyticEventDao _analyticEventDao;

  @Override
  protected h_2 h(DatabaseConfiguration configuration) {
    // Schema version 1; the identity hash passed below must match the one written into
    // room_master_table or opening is rejected.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void a(final g_2 _db) {
        _db.v("CREATE TABLE IF NOT EXISTS `AnalyticEvents` (`event` INTEGER NOT NULL, `event_type` INTEGER NOT NULL, `message` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
        _db.v("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row id 42 holds the schema identity hash; INSERT OR REPLACE keeps exactly one such row
        // on re-creation.
        _db.v("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '3223efdbc694603e99092b89f3980a00')");
      }

      @Override
      public void b(final g_2 _db) {
        // Drops every table this schema owns before the registered callbacks run, so a destructive
        // reset leaves no stale layout.
        _db.v("DROP TABLE IF EXISTS `AnalyticEvents`");
        if (AnalyticDB_Impl.this.h != null) {
          int _size = AnalyticDB_Impl.this.h.size();
          for (int _i = 0; _i < _size; _i++) {
            AnalyticDB_Impl.this.h.get(_i).b(_db);
          }
        }
      }

      @Override
      protected void c(final g_2 _db) {
        if (AnalyticDB_Impl.this.h != null) {
          int _size = AnalyticDB_Impl.this.h.size();
          for (int _i = 0; _i < _size; _i++) {
            AnalyticDB_Impl.this.h.get(_i).a(_db);
          }
        }
      }

      @Override
      public void d(final g_2 _db) {
        // The open database is stored before callbacks run, so callbacks that query through this
        // instance see a live connection.
        AnalyticDB_Impl.this.a = _db;
        AnalyticDB_Impl.this.t(_db);
        if (AnalyticDB_Impl.this.h != null) {
          int _size = AnalyticDB_Impl.this.h.size();
          for (int _i = 0; _i < _size; _i++) {
            AnalyticDB_Impl.this.h.get(_i).c(_db);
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

      // Compares the expected table layout with the one found in the database file.
      @Override
      protected RoomOpenHelper.ValidationResult g(final g_2 _db) {
        final HashMap<String, b1.g_2.a_2> _columnsAnalyticEvents = new HashMap<String, b1.g_2.a_2>(5);
        _columnsAnalyticEvents.put("event", new b1.g_2.a_2("event", "INTEGER", true, 0, null, 1));
        _columnsAnalyticEvents.put("event_type", new b1.g_2.a_2("event_type", "INTEGER", true, 0, null, 1));
        _columnsAnalyticEvents.put("message", new b1.g_2.a_2("message", "TEXT", true, 0, null, 1));
        _columnsAnalyticEvents.put("timestamp", new b1.g_2.a_2("timestamp", "INTEGER", true, 0, null, 1));
        _columnsAnalyticEvents.put("id", new b1.g_2.a_2("id", "INTEGER", true, 1, null, 1));
        final HashSet<b1.g_2.b_2> _foreignKeysAnalyticEvents = new HashSet<b1.g_2.b_2>(0);
        final HashSet<b1.g_2.d_2> _indicesAnalyticEvents = new HashSet<b1.g_2.d_2>(0);
        final b1.g_2 _infoAnalyticEvents = new b1.g_2("AnalyticEvents", _columnsAnalyticEvents, _foreignKeysAnalyticEvents, _indicesAnalyticEvents);
        final b1.g_2 _existingAnalyticEvents = b1.g_2.a(_db, "AnalyticEvents");
        // Any difference in column type, nullability, primary key position or index makes opening
        // fail with both layouts in the message.
        if (! _infoAnalyticEvents.equals(_existingAnalyticEvents)) {
          return new RoomOpenHelper.ValidationResult(false, "AnalyticEvents(ru.belbevio.homecounters.model.analytic.AnalyticEvent).\n"
                  + " Expected:\n" + _infoAnalyticEvents + "\n"
                  + " Found:\n" + _existingAnalyticEvents);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "3223efdbc694603e99092b89f3980a00", "f585c957c9526349cb2571bb01e70b6b");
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
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "AnalyticEvents");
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
    _typeConvertersMap.put(AnalyticEventDao.class, AnalyticEventDaoImpl.getDependencies());
    return _typeConvertersMap;
  }

  @Override
  public AnalyticEventDao analyticDao() {
    // Double-checked locking: the fast path skips the lock once the DAO exists; the second check
    // stops two threads both creating one.
    if (_analyticEventDao != null) {
      return _analyticEventDao;
    } else {
      synchronized(this) {
        if(_analyticEventDao == null) {
          _analyticEventDao = new AnalyticEventDaoImpl(this);
        }
        return _analyticEventDao;
      }
    }
  }
}
