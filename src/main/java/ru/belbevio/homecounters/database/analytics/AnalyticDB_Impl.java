/*
 * Room's concrete form of AnalyticDB, backed by a single AnalyticEvents table at schema version 1.
 * createOpenHelper wires a RoomOpenHelper delegate that builds the table on a fresh file, checks
 * the table found in an existing file against the expected layout, and passes create, open and
 * destructive-migration events to the registered callbacks. The invalidation tracker watches
 * AnalyticEvents, clearAllTables empties it, and analyticDao hands out one shared DAO built on
 * first use.
 */
package ru.belbevio.homecounters.database.analytics;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;

import analyticsdao.AnalyticEventDao;
import analyticsdao.AnalyticEventDaoImpl;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class AnalyticDB_Impl extends AnalyticDB {
  /**
   * Holds the DAO once built; volatile so a thread that reads it as non-null also sees the
   * finished object, which the unlocked read in analyticDao relies on.
   */
  private volatile AnalyticEventDao _analyticEventDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 1 given to the delegate is the schema version; the two strings after the delegate are
    // the hashes RoomOpenHelper compares with the one stored in room_master_table when an existing
    // file is opened.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(final SupportSQLiteDatabase _db) {
        // AUTOINCREMENT makes SQLite hand out ids above any used before, so an id freed by a
        // delete is not given out again.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `AnalyticEvents` (`event` INTEGER NOT NULL, `event_type` INTEGER NOT NULL, `message` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Stores the same identity hash that is passed to RoomOpenHelper below, so the next open
        // of this file finds a match; INSERT OR REPLACE keeps a single row under the fixed id.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '3223efdbc694603e99092b89f3980a00')");
      }

      @Override
      public void dropAllTables(final SupportSQLiteDatabase _db) {
        // Runs when Room discards the data instead of migrating; callbacks hear of it only after
        // the table is gone.
        _db.execSQL("DROP TABLE IF EXISTS `AnalyticEvents`");
        if (AnalyticDB_Impl.this.mCallbacks != null) {
          int _size = AnalyticDB_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            AnalyticDB_Impl.this.mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(final SupportSQLiteDatabase _db) {
        if (AnalyticDB_Impl.this.mCallbacks != null) {
          int _size = AnalyticDB_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            AnalyticDB_Impl.this.mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(final SupportSQLiteDatabase _db) {
        // The connection is stored and the invalidation tracker set up on it before any callback
        // runs, so a callback that queries or observes in onOpen finds both ready.
        AnalyticDB_Impl.this.mDatabase = _db;
        AnalyticDB_Impl.this.internalInitInvalidationTracker(_db);
        if (AnalyticDB_Impl.this.mCallbacks != null) {
          int _size = AnalyticDB_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            AnalyticDB_Impl.this.mCallbacks.get(_i).onOpen(_db);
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

      // Compares the expected table layout with the one found in the database file.
      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase _db) {
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsAnalyticEvents = new HashMap<String, androidx.room.util.TableInfo.Column>(5);
        _columnsAnalyticEvents.put("event", new androidx.room.util.TableInfo.Column("event", "INTEGER", true, 0, null, 1));
        _columnsAnalyticEvents.put("event_type", new androidx.room.util.TableInfo.Column("event_type", "INTEGER", true, 0, null, 1));
        _columnsAnalyticEvents.put("message", new androidx.room.util.TableInfo.Column("message", "TEXT", true, 0, null, 1));
        _columnsAnalyticEvents.put("timestamp", new androidx.room.util.TableInfo.Column("timestamp", "INTEGER", true, 0, null, 1));
        // The fourth argument is the column's position in the primary key: 1 for id, 0 for columns
        // outside it; all five are NOT NULL, matching the CREATE statement above.
        _columnsAnalyticEvents.put("id", new androidx.room.util.TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        final HashSet<androidx.room.util.TableInfo.ForeignKey> _foreignKeysAnalyticEvents = new HashSet<androidx.room.util.TableInfo.ForeignKey>(0);
        final HashSet<androidx.room.util.TableInfo.Index> _indicesAnalyticEvents = new HashSet<androidx.room.util.TableInfo.Index>(0);
        final androidx.room.util.TableInfo _infoAnalyticEvents = new androidx.room.util.TableInfo("AnalyticEvents", _columnsAnalyticEvents, _foreignKeysAnalyticEvents, _indicesAnalyticEvents);
        final androidx.room.util.TableInfo _existingAnalyticEvents = androidx.room.util.TableInfo.read(_db, "AnalyticEvents");
        // Equality covers columns, foreign keys and indices; a false result makes RoomOpenHelper
        // fail the open with this message showing both layouts.
        if (! _infoAnalyticEvents.equals(_existingAnalyticEvents)) {
          return new RoomOpenHelper.ValidationResult(false, "AnalyticEvents(ru.belbevio.homecounters.model.analytic.AnalyticEvent).\n"
                  + " Expected:\n" + _infoAnalyticEvents + "\n"
                  + " Found:\n" + _existingAnalyticEvents);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "3223efdbc694603e99092b89f3980a00", "f585c957c9526349cb2571bb01e70b6b");
    // The database name and this callback go to the factory taken from the configuration; the
    // helper it returns opens the file on first access and runs the delegate then.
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
    // Only AnalyticEvents is observed; there are no shadow tables or views to map.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "AnalyticEvents");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread unless the configuration allows main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The delete runs in a transaction; if it throws, setTransactionSuccessful is skipped and
      // endTransaction in the finally block rolls it back.
      super.beginTransaction();
      // DELETE leaves the AUTOINCREMENT counter in sqlite_sequence as it is, so after clearing
      // rows with ids 1 to 10 the next insert still gets 11.
      _db.execSQL("DELETE FROM `AnalyticEvents`");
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
    // The converter list for the DAO is whatever AnalyticEventDaoImpl.getDependencies reports.
    _typeConvertersMap.put(AnalyticEventDao.class, AnalyticEventDaoImpl.getDependencies());
    return _typeConvertersMap;
  }

  @Override
  public AnalyticEventDao analyticDao() {
    // Double-checked locking: once set, the DAO is returned without taking the lock; the second
    // check inside the lock keeps two threads racing on the first call from building two
    // instances.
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
