/*
 * Implements ThingStateDao over the thing_state table, which holds one row per udid. Each row has
 * text columns settings, data, raw and alerts, a connected flag stored as an integer, and two
 * timestamps stored as text. The constructor prepares the insert, update and delete statements
 * once against the shared RoomDatabase. insert, update and deleteAll each run one of these
 * statements inside beginTransaction, setTransactionSuccessful and endTransaction, while getByUdid
 * maps the first matching row to a DeviceState. Every method first calls
 * assertNotSuspendingTransaction.
 */
package app.db.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import com.galvoza.db.dbModels.DeviceState;

import androidx.sqlite.db.SupportSQLiteStatement;

public final class ThingStateDaoImpl implements ThingStateDao {
  private final RoomDatabase __db;

  /**
   * Feeds insert. Because the statement is INSERT OR ABORT, a constraint violation makes the
   * insert throw instead of replacing the existing row.
   */
  private final EntityInsertionAdapter<DeviceState> __insertionAdapterOfDeviceState;

  private final EntityDeletionOrUpdateAdapter<DeviceState> __deletionAdapterOfDeviceState;

  /**
   * Feeds update. It rewrites all eight columns of the row whose udid equals the entity's own
   * deviceUdid.
   */
  private final EntityDeletionOrUpdateAdapter<DeviceState> __updateAdapterOfDeviceState;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByUdid;

  public ThingStateDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDeviceState = new EntityInsertionAdapter<DeviceState>(__db) {
      @Override
      public String createQuery() {
        // There are eight placeholders, and bind() below fills them in this column order.
        // Reordering the columns means renumbering every bind index to match.
        return "INSERT OR ABORT INTO `thing_state` (`udid`,`settings`,`data`,`raw`,`alerts`,`last_state_ts`,`connected`,`last_conn_state_ts`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, DeviceState value) {
        if (value.deviceUdid == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.deviceUdid);
        }
        if (value.settingsJson == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.settingsJson);
        }
        if (value.dataJson == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, value.dataJson);
        }
        if (value.raw == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, value.raw);
        }
        if (value.alertsJson == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, value.alertsJson);
        }
        if (value.timestamp == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, value.timestamp);
        }
        final int _tmp;
        // connected is stored as 1 or 0. getByUdid reads any non-zero value back as true.
        _tmp = value.connected ? 1 : 0;
        statement.bindLong(7, _tmp);
        if (value.connectionTimestamp == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, value.connectionTimestamp);
        }
      }
    };
    this.__deletionAdapterOfDeviceState = new EntityDeletionOrUpdateAdapter<DeviceState>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `thing_state` WHERE `udid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, DeviceState value) {
        if (value.deviceUdid == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.deviceUdid);
        }
      }
    };
    this.__updateAdapterOfDeviceState = new EntityDeletionOrUpdateAdapter<DeviceState>(__db) {
      @Override
      public String createQuery() {
        // Parameter 9 feeds the WHERE clause and, like parameter 1, comes from deviceUdid. So an
        // update never changes a row's udid, and an entity whose udid has no row updates nothing,
        // without raising an error.
        return "UPDATE OR ABORT `thing_state` SET `udid` = ?,`settings` = ?,`data` = ?,`raw` = ?,`alerts` = ?,`last_state_ts` = ?,`connected` = ?,`last_conn_state_ts` = ? WHERE `udid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, DeviceState value) {
        if (value.deviceUdid == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.deviceUdid);
        }
        if (value.settingsJson == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.settingsJson);
        }
        if (value.dataJson == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, value.dataJson);
        }
        if (value.raw == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, value.raw);
        }
        if (value.alertsJson == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, value.alertsJson);
        }
        if (value.timestamp == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, value.timestamp);
        }
        final int _tmp;
        _tmp = value.connected ? 1 : 0;
        statement.bindLong(7, _tmp);
        if (value.connectionTimestamp == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, value.connectionTimestamp);
        }
        // This binds the same deviceUdid as index 1 again, this time for the WHERE match.
        if (value.deviceUdid == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, value.deviceUdid);
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM thing_state";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByUdid = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM thing_state WHERE udid=?";
        return _query;
      }
    };
  }

  @Override
  public DeviceState getByUdid(final String udid) {
    // A null udid binds NULL, and udid=NULL matches no row, so getByUdid(null) returns null.
    final String _sql = "SELECT * FROM thing_state WHERE udid=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (udid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, udid);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
    try {
      // getColumnIndexOrThrow throws if thing_state has no such column, so a schema missing any of
      // these eight columns makes the lookup fail.
      final int _cursorIndexOfUdid = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "udid");
      final int _cursorIndexOfSettings = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "settings");
      final int _cursorIndexOfData = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "data");
      final int _cursorIndexOfRaw = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "raw");
      final int _cursorIndexOfAlerts = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "alerts");
      final int _cursorIndexOfTimestamp = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "last_state_ts");
      final int _cursorIndexOfConnected = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "connected");
      final int _cursorIndexOfConnectionTimestamp = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "last_conn_state_ts");
      final DeviceState _result;
      // Only the first matching row is read. When nothing matches, the method returns null rather
      // than an empty DeviceState.
      if(_cursor.moveToFirst()) {
        _result = new DeviceState();
        final String _tmpUdid;
        _tmpUdid = _cursor.getString(_cursorIndexOfUdid);
        _result.deviceUdid = _tmpUdid;
        final String _tmpSettings;
        _tmpSettings = _cursor.getString(_cursorIndexOfSettings);
        _result.settingsJson = _tmpSettings;
        final String _tmpData;
        _tmpData = _cursor.getString(_cursorIndexOfData);
        _result.dataJson = _tmpData;
        final String _tmpRaw;
        _tmpRaw = _cursor.getString(_cursorIndexOfRaw);
        _result.raw = _tmpRaw;
        final String _tmpAlerts;
        _tmpAlerts = _cursor.getString(_cursorIndexOfAlerts);
        _result.alertsJson = _tmpAlerts;
        // last_state_ts and last_conn_state_ts are read as strings, matching how the insert binds
        // them with bindString.
        final String _tmpTimestamp;
        _tmpTimestamp = _cursor.getString(_cursorIndexOfTimestamp);
        _result.timestamp = _tmpTimestamp;
        final boolean _tmpConnected;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfConnected);
        _tmpConnected = _tmp != 0;
        _result.connected = _tmpConnected;
        final String _tmpConnectionTimestamp;
        _tmpConnectionTimestamp = _cursor.getString(_cursorIndexOfConnectionTimestamp);
        _result.connectionTimestamp = _tmpConnectionTimestamp;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // The cursor is closed and the pooled query handed back even if reading a column throws.
      _statement.release();
    }
  }

  @Override
  public void insert(final DeviceState userDevice) {
    // The check runs before the transaction opens, so a call from a suspending transaction fails
    // before anything is written.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // If the insert aborts, setTransactionSuccessful is skipped and endTransaction rolls the
      // transaction back.
      __insertionAdapterOfDeviceState.insert(userDevice);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final DeviceState userDevice) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle() runs the UPDATE for this one entity. The transaction commits even when no row
      // matched its udid.
      __updateAdapterOfDeviceState.handle(userDevice);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Removes the state of every thing, with the statement returned through release() in finally.
   */
  @Override
  public void deleteAll() {
    // The check runs before the shared statement is acquired, so a rejected call never takes the
    // statement.
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // One unfiltered delete empties thing_state. Running it on an already empty table removes
      // nothing and still commits.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }
}
