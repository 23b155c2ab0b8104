package app.db.dao;

import android.database.Cursor;

import androidx.room.b_2;
import androidx.room.c_2;
import androidx.room.j_2;
import androidx.room.m_2;
import androidx.room.p_2;

import com.galvoza.db.dbModels.ThingState;

import y0.f_2;

/**
 * Reads and writes thing_state rows. Every column is text except connected, which is stored as 0
 * or 1.
 */
public final class ThingStateDaoImpl implements ThingStateDao {
  private final j_2 __db;

  private final c_2<ThingState> __insertionAdapterOfDeviceState;

  private final b_2<ThingState> __deletionAdapterOfDeviceState;

  private final b_2<ThingState> __updateAdapterOfDeviceState;

  private final p_2 __preparedStmtOfDeleteAll;

  private final p_2 __preparedStmtOfDeleteByUdid;

  public ThingStateDaoImpl(j_2 __db) {
    this.__db = __db;
    this.__insertionAdapterOfDeviceState = new c_2<ThingState>(__db) {
      @Override
      public String d() {
        // OR ABORT makes a second insert with the same key fail instead of overwriting; use update
        // for a row that already exists.
        return "INSERT OR ABORT INTO `thing_state` (`udid`,`settings`,`data`,`raw`,`alerts`,`last_state_ts`,`connected`,`last_conn_state_ts`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void g(f_2 statement, ThingState value) {
        if (value.udid == null) {
          statement.J(1);
        } else {
          statement.k(1, value.udid);
        }
        if (value.settings == null) {
          statement.J(2);
        } else {
          statement.k(2, value.settings);
        }
        if (value.data == null) {
          statement.J(3);
        } else {
          statement.k(3, value.data);
        }
        if (value.raw == null) {
          statement.J(4);
        } else {
          statement.k(4, value.raw);
        }
        if (value.alerts == null) {
          statement.J(5);
        } else {
          statement.k(5, value.alerts);
        }
        if (value.lastStateTs == null) {
          statement.J(6);
        } else {
          statement.k(6, value.lastStateTs);
        }
        // connected is a primitive boolean, so it is always bound, as 1 or 0, and has no null
        // branch.
        final int _tmp;
        _tmp = value.connected ? 1 : 0;
        statement.t(7, _tmp);
        if (value.lastConnStateTs == null) {
          statement.J(8);
        } else {
          statement.k(8, value.lastConnStateTs);
        }
      }
    };
    this.__deletionAdapterOfDeviceState = new b_2<ThingState>(__db) {
      @Override
      public String d() {
        return "DELETE FROM `thing_state` WHERE `udid` = ?";
      }

      @Override
      public void g(f_2 statement, ThingState value) {
        if (value.udid == null) {
          statement.J(1);
        } else {
          statement.k(1, value.udid);
        }
      }
    };
    this.__updateAdapterOfDeviceState = new b_2<ThingState>(__db) {
      @Override
      public String d() {
        // udid is both SET and used in WHERE. The same value is bound to 1 and 9, so the key
        // column is rewritten with its own value.
        return "UPDATE OR ABORT `thing_state` SET `udid` = ?,`settings` = ?,`data` = ?,`raw` = ?,`alerts` = ?,`last_state_ts` = ?,`connected` = ?,`last_conn_state_ts` = ? WHERE `udid` = ?";
      }

      @Override
      public void g(f_2 statement, ThingState value) {
        if (value.udid == null) {
          statement.J(1);
        } else {
          statement.k(1, value.udid);
        }
        if (value.settings == null) {
          statement.J(2);
        } else {
          statement.k(2, value.settings);
        }
        if (value.data == null) {
          statement.J(3);
        } else {
          statement.k(3, value.data);
        }
        if (value.raw == null) {
          statement.J(4);
        } else {
          statement.k(4, value.raw);
        }
        if (value.alerts == null) {
          statement.J(5);
        } else {
          statement.k(5, value.alerts);
        }
        if (value.lastStateTs == null) {
          statement.J(6);
        } else {
          statement.k(6, value.lastStateTs);
        }
        final int _tmp;
        _tmp = value.connected ? 1 : 0;
        statement.t(7, _tmp);
        if (value.lastConnStateTs == null) {
          statement.J(8);
        } else {
          statement.k(8, value.lastConnStateTs);
        }
        // Position 9 is the WHERE key. A null udid takes the J branch, and since "udid = NULL"
        // matches no row, the update changes nothing.
        if (value.udid == null) {
          statement.J(9);
        } else {
          statement.k(9, value.udid);
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new p_2(__db) {
      @Override
      public String d() {
        final String _query = "DELETE FROM thing_state";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByUdid = new p_2(__db) {
      @Override
      public String d() {
        final String _query = "DELETE FROM thing_state WHERE udid=?";
        return _query;
      }
    };
  }

  @Override
  public ThingState getByUdid(final String udid) {
    // Returns null when no row matches. If more than one row matched, only the first would be
    // read.
    final String _sql = "SELECT * FROM thing_state WHERE udid=?";
    final m_2 _statement = m_2.I(_sql, 1);
    int _argIndex = 1;
    if (udid == null) {
      _statement.J(_argIndex);
    } else {
      _statement.k(_argIndex, udid);
    }
    __db.b();
    final Cursor _cursor = x0.c_2.b(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUdid = x0.b_2.b(_cursor, "udid");
      final int _cursorIndexOfSettings = x0.b_2.b(_cursor, "settings");
      final int _cursorIndexOfData = x0.b_2.b(_cursor, "data");
      final int _cursorIndexOfRaw = x0.b_2.b(_cursor, "raw");
      final int _cursorIndexOfAlerts = x0.b_2.b(_cursor, "alerts");
      final int _cursorIndexOfTimestamp = x0.b_2.b(_cursor, "last_state_ts");
      final int _cursorIndexOfConnected = x0.b_2.b(_cursor, "connected");
      final int _cursorIndexOfConnectionTimestamp = x0.b_2.b(_cursor, "last_conn_state_ts");
      final ThingState _result;
      if(_cursor.moveToFirst()) {
        _result = new ThingState();
        final String _tmpUdid;
        _tmpUdid = _cursor.getString(_cursorIndexOfUdid);
        _result.udid = _tmpUdid;
        final String _tmpSettings;
        _tmpSettings = _cursor.getString(_cursorIndexOfSettings);
        _result.settings = _tmpSettings;
        final String _tmpData;
        _tmpData = _cursor.getString(_cursorIndexOfData);
        _result.data = _tmpData;
        final String _tmpRaw;
        _tmpRaw = _cursor.getString(_cursorIndexOfRaw);
        _result.raw = _tmpRaw;
        final String _tmpAlerts;
        _tmpAlerts = _cursor.getString(_cursorIndexOfAlerts);
        _result.alerts = _tmpAlerts;
        // last_state_ts and last_conn_state_ts are read as strings, matching how the insert binds
        // them with k.
        final String _tmpTimestamp;
        _tmpTimestamp = _cursor.getString(_cursorIndexOfTimestamp);
        _result.lastStateTs = _tmpTimestamp;
        final boolean _tmpConnected;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfConnected);
        _tmpConnected = _tmp != 0;
        _result.connected = _tmpConnected;
        final String _tmpConnectionTimestamp;
        _tmpConnectionTimestamp = _cursor.getString(_cursorIndexOfConnectionTimestamp);
        _result.lastConnStateTs = _tmpConnectionTimestamp;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.Z();
    }
  }

  @Override
  public void insert(final ThingState userDevice) {
    __db.b();
    __db.c();
    try {
      __insertionAdapterOfDeviceState.i(userDevice);
      __db.s();
    } finally {
      __db.h();
    }
  }

  /**
   * Updates the row whose udid equals the object's udid. Zero matching rows is not an error here.
   */
  @Override
  public void update(final ThingState userDevice) {
    __db.b();
    __db.c();
    try {
      __updateAdapterOfDeviceState.h(userDevice);
      __db.s();
    } finally {
      __db.h();
    }
  }

  /**
   * Removes the state of every thing, with the statement returned through f() in finally.
   */
  @Override
  public void deleteAll() {
    __db.b();
    final f_2 _stmt = __preparedStmtOfDeleteAll.a();
    __db.c();
    try {
      _stmt.m();
      __db.s();
    } finally {
      __db.h();
      __preparedStmtOfDeleteAll.f(_stmt);
    }
  }
}
