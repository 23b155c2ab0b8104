/*
 * PendingRequestDao backed by a RoomDatabase table named PendingRequest. The constructor builds
 * two statement adapters: insert-or-replace, and delete by requestId. insert and delete each run
 * one adapter inside its own transaction. getAll runs a plain select and maps every row back to a
 * PendingRequest. Every method first asserts it is not inside a suspending transaction.
 */
package pending.store;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import java.util.ArrayList;
import java.util.List;

import androidx.sqlite.db.SupportSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

public final class RoomPendingRequestDao implements PendingRequestDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<PendingRequest> __insertionAdapterOfPendingRequest;

  private final EntityDeletionOrUpdateAdapter<PendingRequest> __deletionAdapterOfPendingRequest;

  public RoomPendingRequestDao(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPendingRequest = new EntityInsertionAdapter<PendingRequest>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) binds NULL instead of 0, so a request whose id is still 0 does not write
        // key 0. With OR REPLACE, a nonzero id that already exists has its row replaced.
        return "INSERT OR REPLACE INTO `PendingRequest` (`requestId`,`requestName`,`requestData`,`scope`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final PendingRequest entity) {
        // Placeholders 1 to 4 follow the column order in the query. Null strings are bound with
        // bindNull, because bindString takes a non-null value.
        statement.bindLong(1, entity.getRequestId());
        if (entity.getRequestName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getRequestName());
        }
        if (entity.getRequestData() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getRequestData());
        }
        if (entity.getScope() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getScope());
        }
      }
    };
    this.__deletionAdapterOfPendingRequest = new EntityDeletionOrUpdateAdapter<PendingRequest>(__db) {
      @Override
      public String createQuery() {
        // Only requestId selects the row; the name, data and scope of the passed object are
        // ignored, and an unmatched id deletes nothing.
        return "DELETE FROM `PendingRequest` WHERE `requestId` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final PendingRequest entity) {
        // insert never writes the stored id back to the object. So delete matches only objects
        // read through getAll or given an id with setRequestId.
        statement.bindLong(1, entity.getRequestId());
      }
    };
  }

  @Override
  public void insert(final PendingRequest pendingRequest) {
    // endTransaction() sits in finally, so it always follows beginTransaction() whether or not the insert throws.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfPendingRequest.insert(pendingRequest);
      // If the insert throws, this call is skipped, and endTransaction rolls the write back
      // instead of committing it.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final PendingRequest pendingRequest) {
    __db.assertNotSuspendingTransaction();
    // Same bracketing as insert: endTransaction() runs even if the delete throws.
    __db.beginTransaction();
    try {
      __deletionAdapterOfPendingRequest.handle(pendingRequest);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<PendingRequest> getAll() {
    final String _sql = "SELECT * FROM PendingRequest";
    // The query has no placeholders, so 0 arguments are acquired. The pooled statement is handed
    // back by release() in the finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up by name once before the loop, so SELECT * works regardless of
      // column order. A missing column throws here.
      final int _cursorIndexOfRequestId = CursorUtil.getColumnIndexOrThrow(_cursor, "requestId");
      final int _cursorIndexOfRequestName = CursorUtil.getColumnIndexOrThrow(_cursor, "requestName");
      final int _cursorIndexOfRequestData = CursorUtil.getColumnIndexOrThrow(_cursor, "requestData");
      final int _cursorIndexOfScope = CursorUtil.getColumnIndexOrThrow(_cursor, "scope");
      // Presized to the row count. An empty table returns an empty list, not null.
      final List<PendingRequest> _result = new ArrayList<PendingRequest>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final PendingRequest _item;
        final String _tmpRequestName;
        _tmpRequestName = _cursor.getString(_cursorIndexOfRequestName);
        final String _tmpRequestData;
        _tmpRequestData = _cursor.getString(_cursorIndexOfRequestData);
        final String _tmpScope;
        _tmpScope = _cursor.getString(_cursorIndexOfScope);
        // The constructor takes no id, so the id read from the row is applied afterwards with
        // setRequestId.
        _item = new PendingRequest(_tmpRequestName,_tmpRequestData,_tmpScope);
        final int _tmpRequestId;
        _tmpRequestId = _cursor.getInt(_cursorIndexOfRequestId);
        _item.setRequestId(_tmpRequestId);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and release() runs even when reading a row throws.
      _cursor.close();
      _statement.release();
    }
  }
}
