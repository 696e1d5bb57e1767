/*
 * Inserts analytics events into the AnalyticEvents table through a statement that Room's insertion
 * adapter prepares and binds for each event. Every insert runs in its own transaction.
 */
package analyticsdao;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;

import ru.belbevio.homecounters.model.analytic.AnalyticEvent;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AnalyticEventDaoImpl implements AnalyticEventDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<AnalyticEvent> __insertionAdapterOfAnalyticEvent;

  public AnalyticEventDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAnalyticEvent = new EntityInsertionAdapter<AnalyticEvent>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, leaving the key to the database, while a
        // nonzero id is stored as given; OR ABORT makes a clash on an existing key fail the
        // insert.
        return "INSERT OR ABORT INTO `AnalyticEvents` (`event`,`event_type`,`message`,`timestamp`,`id`) VALUES (?,?,?,?,nullif(?, 0))";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AnalyticEvent value) {
        stmt.bindLong(1, value.getEvent());
        stmt.bindLong(2, value.getEventType());
        stmt.bindString(3, value.getMessage());
        stmt.bindLong(4, value.getTimestamp());
        stmt.bindLong(5, value.getId());
      }
    };
  }

  @Override
  public void insert(final AnalyticEvent event) {
    __db.assertNotSuspendingTransaction();
    // setTransactionSuccessful is reached only if the insert returns without throwing;
    // endTransaction in finally otherwise rolls the insert back and lets the exception propagate.
    __db.beginTransaction();
    try {
      __insertionAdapterOfAnalyticEvent.insert(event);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  public static List<Class<?>> getDependencies() {
    return Collections.emptyList();
  }
}
