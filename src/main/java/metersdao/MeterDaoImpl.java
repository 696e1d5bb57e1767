/*
 * Runs the MeterDao queries against a RoomDatabase. The constructor compiles the two insert
 * adapters and four shared write statements once. The inserts run their adapter inside a
 * transaction, while the other writes acquire a shared statement, bind it and pass it to execute.
 * The two Meter reads build a RoomSQLiteQuery and share queryMeters, which turns each row into a
 * Meter through the converter.
 */
package metersdao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.belbevio.homecounters.model.entity.Meter;
import ru.belbevio.homecounters.model.entity.UserMeterInfo;

@SuppressWarnings({"unchecked", "deprecation"})
public final class MeterDaoImpl implements MeterDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Meter> __insertionAdapterOfMeter;

  private final EntityInsertionAdapter<UserMeterInfo> __insertionAdapterOfUserMeterInfo;

  // A shared statement is compiled once and handed out by acquire. Every acquire here is matched
  // by a release in execute, so the next call reuses the same compiled statement.
  private final SharedSQLiteStatement __preparedStmtOfMarkSent;

  private final SharedSQLiteStatement __preparedStmtOfDeleteSentMeters;

  private final SharedSQLiteStatement __preparedStmtOfDeleteUserMeter;

  private final SharedSQLiteStatement __preparedStmtOfUpdateDescription;

  public MeterDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMeter = new EntityInsertionAdapter<Meter>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0, the Meter default, into NULL, so a new packet is stored
        // without an explicit key. With OR REPLACE, a row that conflicts on a key is replaced
        // instead of the insert failing.
        return "INSERT OR REPLACE INTO `Meter` (`id`,`isEncrypted`,`packetCounter`,`packetVersion`,`deviceValue`,`batteryValue`,`temperatureValue`,`lat`,`lng`,`accuracy`,`timestamp`,`isBackground`,`packageData`,`deviceUId`,`isSent`,`deviceType`,`deviceModel`,`deviceSerNum`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Meter value) {
        // Indexes follow the column list above, from 1 for id to 18 for deviceSerNum, and the
        // converter reads the same columns back by name. Booleans are stored as 1 or 0.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.isEncrypted() ? 1 : 0);
        bindNullable(stmt, 3, value.getPacketCounter());
        bindNullable(stmt, 4, value.getPacketVersion());
        bindNullable(stmt, 5, value.getDeviceValue());
        bindNullable(stmt, 6, value.getBatteryValue());
        bindNullable(stmt, 7, value.getTemperatureValue());
        bindNullable(stmt, 8, value.getLat());
        bindNullable(stmt, 9, value.getLng());
        bindNullable(stmt, 10, value.getAccuracy());
        stmt.bindLong(11, value.getTimestamp());
        stmt.bindLong(12, value.isBackground() ? 1 : 0);
        stmt.bindString(13, value.getPackageData());
        stmt.bindString(14, value.getDeviceUId());
        stmt.bindLong(15, value.isSent() ? 1 : 0);
        stmt.bindLong(16, value.getDeviceType());
        stmt.bindLong(17, value.getDeviceModel());
        stmt.bindLong(18, value.getDeviceSerNum());
      }
    };
    this.__insertionAdapterOfUserMeterInfo = new EntityInsertionAdapter<UserMeterInfo>(__db) {
      @Override
      public String createQuery() {
        // With OR REPLACE, inserting a UserMeterInfo that conflicts on a key overwrites the stored
        // row instead of throwing.
        return "INSERT OR REPLACE INTO `UserMeterInfo` (`meterUId`,`dataType`,`description`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UserMeterInfo value) {
        stmt.bindString(1, value.getMeterUId());
        stmt.bindLong(2, value.getDataType());
        // description is optional, so null is stored as SQL NULL and bindString only ever gets
        // non-null text.
        if (value.getDescription() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getDescription());
        }
      }
    };
    this.__preparedStmtOfMarkSent = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Marks every packet stored at or before the cut-off, including one stored exactly at it.
        // With rows at 100, 200 and 300, markSent(200) marks the first two.
        return "UPDATE Meter SET isSent = 1 WHERE timestamp <= ?";
      }
    };
    this.__preparedStmtOfDeleteSentMeters = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes only the rows that markSent has flagged. Unsent packets stay until a later
        // markSent covers them.
        return "DELETE FROM Meter WHERE isSent = 1";
      }
    };
    this.__preparedStmtOfDeleteUserMeter = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM UserMeterInfo WHERE meterUId = ?";
      }
    };
    this.__preparedStmtOfUpdateDescription = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The new description is placeholder 1 and the meter UId is placeholder 2, the order in
        // which updateDescription binds them.
        return "UPDATE UserMeterInfo SET description = ? WHERE meterUId = ?";
      }
    };
  }

  // Null becomes SQL NULL, a Double is bound as a double, and any other Number is bound as a long
  // through longValue. So an Integer packetCounter of 5 is stored as 5, and a Double lat of 55.7
  // as 55.7.
  private static void bindNullable(SupportSQLiteStatement stmt, int index, Number value) {
    if (value == null) {
      stmt.bindNull(index);
    } else if (value instanceof Double) {
      stmt.bindDouble(index, value.doubleValue());
    } else {
      stmt.bindLong(index, value.longValue());
    }
  }

  @Override
  public void insertMeter(final Meter meter) {
    // Room's check runs before any database work, and the insert then happens inside its own
    // transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfMeter.insert(meter);
      // The transaction is marked successful only when the insert returns. endTransaction in
      // finally then commits it, or rolls it back if an exception skipped this line.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertUserMeter(final UserMeterInfo userMeterInfo) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfUserMeterInfo.insert(userMeterInfo);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void markSent(final long timestamp) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkSent.acquire();
    _stmt.bindLong(1, timestamp);
    execute(_stmt, __preparedStmtOfMarkSent);
  }

  @Override
  public void deleteSentMeters() {
    __db.assertNotSuspendingTransaction();
    execute(__preparedStmtOfDeleteSentMeters.acquire(), __preparedStmtOfDeleteSentMeters);
  }

  @Override
  public void deleteUserMeter(final String meterUId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteUserMeter.acquire();
    _stmt.bindString(1, meterUId);
    execute(_stmt, __preparedStmtOfDeleteUserMeter);
  }

  @Override
  public void updateDescription(final String meterUId, final String description) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateDescription.acquire();
    _stmt.bindString(1, description);
    _stmt.bindString(2, meterUId);
    execute(_stmt, __preparedStmtOfUpdateDescription);
  }

  // Used by the four shared-statement writes. It runs the bound statement in a transaction and
  // commits only on success. Its finally block ends the transaction and returns the statement to
  // its SharedSQLiteStatement, so a failed update still frees the statement for the next acquire.
  private void execute(SupportSQLiteStatement _stmt, SharedSQLiteStatement _shared) {
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      _shared.release(_stmt);
    }
  }

  @Override
  public List<Meter> getUnsentMeters() {
    // Unsent packets come back oldest first, ordered by timestamp ascending. No bind arguments are
    // acquired because the query has no placeholder.
    final String _sql = "SELECT * FROM Meter WHERE isSent = 0 ORDER BY timestamp";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return queryMeters(_statement);
  }

  @Override
  public Meter getLatestMeter(final String meterUId) {
    // Newest first with LIMIT 1, so queryMeters yields at most one packet. For a UId with no
    // packets the list is empty and null is returned.
    final String _sql = "SELECT * FROM Meter WHERE deviceUId = ? ORDER BY timestamp DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindString(1, meterUId);
    final List<Meter> _result = queryMeters(_statement);
    return _result.isEmpty() ? null : _result.get(0);
  }

  // Runs the query without a cancellation signal and builds one Meter per row. The finally block
  // closes the cursor and releases the RoomSQLiteQuery, so the caller's statement must not be used
  // after this returns.
  private List<Meter> queryMeters(RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<Meter> _result = new ArrayList<Meter>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        _result.add(__entityCursorConverter_ruBelbevioHomecountersModelEntityMeter(_cursor));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Column indexes are looked up by name on every call, once per row, and a missing column throws.
  // Nullable numbers are checked with isNull first, because getInt and getDouble return 0 for
  // NULL.
  private Meter __entityCursorConverter_ruBelbevioHomecountersModelEntityMeter(Cursor cursor) {
    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(cursor, "id");
    final int _cursorIndexOfIsEncrypted = CursorUtil.getColumnIndexOrThrow(cursor, "isEncrypted");
    final int _cursorIndexOfPacketCounter = CursorUtil.getColumnIndexOrThrow(cursor, "packetCounter");
    final int _cursorIndexOfPacketVersion = CursorUtil.getColumnIndexOrThrow(cursor, "packetVersion");
    final int _cursorIndexOfDeviceValue = CursorUtil.getColumnIndexOrThrow(cursor, "deviceValue");
    final int _cursorIndexOfBatteryValue = CursorUtil.getColumnIndexOrThrow(cursor, "batteryValue");
    final int _cursorIndexOfTemperatureValue = CursorUtil.getColumnIndexOrThrow(cursor, "temperatureValue");
    final int _cursorIndexOfLat = CursorUtil.getColumnIndexOrThrow(cursor, "lat");
    final int _cursorIndexOfLng = CursorUtil.getColumnIndexOrThrow(cursor, "lng");
    final int _cursorIndexOfAccuracy = CursorUtil.getColumnIndexOrThrow(cursor, "accuracy");
    final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(cursor, "timestamp");
    final int _cursorIndexOfIsBackground = CursorUtil.getColumnIndexOrThrow(cursor, "isBackground");
    final int _cursorIndexOfPackageData = CursorUtil.getColumnIndexOrThrow(cursor, "packageData");
    final int _cursorIndexOfDeviceUId = CursorUtil.getColumnIndexOrThrow(cursor, "deviceUId");
    final int _cursorIndexOfIsSent = CursorUtil.getColumnIndexOrThrow(cursor, "isSent");
    final int _cursorIndexOfDeviceType = CursorUtil.getColumnIndexOrThrow(cursor, "deviceType");
    final int _cursorIndexOfDeviceModel = CursorUtil.getColumnIndexOrThrow(cursor, "deviceModel");
    final int _cursorIndexOfDeviceSerNum = CursorUtil.getColumnIndexOrThrow(cursor, "deviceSerNum");
    // Arguments follow Meter's constructor order, which matches the insert column order. Each of
    // the three flags reads back as true for any nonzero value.
    return new Meter(
        cursor.getLong(_cursorIndexOfId),
        cursor.getInt(_cursorIndexOfIsEncrypted) != 0,
        cursor.isNull(_cursorIndexOfPacketCounter) ? null : cursor.getInt(_cursorIndexOfPacketCounter),
        cursor.isNull(_cursorIndexOfPacketVersion) ? null : cursor.getInt(_cursorIndexOfPacketVersion),
        cursor.isNull(_cursorIndexOfDeviceValue) ? null : cursor.getDouble(_cursorIndexOfDeviceValue),
        cursor.isNull(_cursorIndexOfBatteryValue) ? null : cursor.getDouble(_cursorIndexOfBatteryValue),
        cursor.isNull(_cursorIndexOfTemperatureValue) ? null : cursor.getDouble(_cursorIndexOfTemperatureValue),
        cursor.isNull(_cursorIndexOfLat) ? null : cursor.getDouble(_cursorIndexOfLat),
        cursor.isNull(_cursorIndexOfLng) ? null : cursor.getDouble(_cursorIndexOfLng),
        cursor.isNull(_cursorIndexOfAccuracy) ? null : cursor.getDouble(_cursorIndexOfAccuracy),
        cursor.getLong(_cursorIndexOfTimestamp),
        cursor.getInt(_cursorIndexOfIsBackground) != 0,
        cursor.getString(_cursorIndexOfPackageData),
        cursor.getString(_cursorIndexOfDeviceUId),
        cursor.getInt(_cursorIndexOfIsSent) != 0,
        cursor.getInt(_cursorIndexOfDeviceType),
        cursor.getInt(_cursorIndexOfDeviceModel),
        cursor.getLong(_cursorIndexOfDeviceSerNum));
  }

  @Override
  public List<UserMeterInfo> getUserMeters() {
    // Ascending rowid lists the rows in the order they were inserted. The query takes no
    // arguments.
    final String _sql = "SELECT * FROM UserMeterInfo ORDER BY rowid";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfMeterUId = CursorUtil.getColumnIndexOrThrow(_cursor, "meterUId");
      final int _cursorIndexOfDataType = CursorUtil.getColumnIndexOrThrow(_cursor, "dataType");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final List<UserMeterInfo> _result = new ArrayList<UserMeterInfo>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        _result.add(new UserMeterInfo(
            _cursor.getString(_cursorIndexOfMeterUId),
            _cursor.getInt(_cursorIndexOfDataType),
            _cursor.isNull(_cursorIndexOfDescription) ? null : _cursor.getString(_cursorIndexOfDescription)));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  public static List<Class<?>> getDependencies() {
    return Collections.emptyList();
  }
}
