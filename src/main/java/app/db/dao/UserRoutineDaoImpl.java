/*
 * Implements UserRoutineDao over a RoomDatabase for the user_routine table, turning Device2
 * objects into rows and rows back into Device2 objects. Writes go through an insertion adapter, a
 * deletion adapter, an update adapter or a shared DELETE statement. Each write runs in its own
 * transaction that commits only if the statement finishes without throwing. Reads take a pooled
 * query, map columns by name and release cursor and query in finally. The fav flag is the only
 * non-text column: it is written as 1 or 0 and read back as nonzero meaning true.
 */
package app.db.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import com.galvoza.db.dbModels.Device2;

import java.util.ArrayList;
import java.util.List;

import androidx.sqlite.db.SupportSQLiteStatement;

public final class UserRoutineDaoImpl implements UserRoutineDao {
  private final RoomDatabase db;

  private final EntityInsertionAdapter<Device2> insertionAdapter;

  private final EntityDeletionOrUpdateAdapter<Device2> deletionAdapter;

  private final EntityDeletionOrUpdateAdapter<Device2> updateAdapter;

  /**
   * Clears user_routine. Each deleteAll call acquires this statement and releases it.
   */
  private final SharedSQLiteStatement deleteAllStatement;

  public UserRoutineDaoImpl(RoomDatabase __db) {
    this.db = __db;
    this.insertionAdapter = new EntityInsertionAdapter<Device2>(__db) {
      @Override
      public String createQuery() {
        // Six placeholders are filled by bind in the listed column order. OR ABORT makes a
        // conflicting row throw and roll back rather than overwrite.
        return "INSERT OR ABORT INTO `user_routine` (`id`,`name`,`ico`,`fav`,`schedule`,`action`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, Device2 entity) {
        // Placeholders are 1-based, and null text getters are bound as SQL NULL explicitly.
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getId());
        }
        if (entity.getName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getName());
        }
        if (entity.getIco() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getIco());
        }
        // fav has no SQL boolean type, so true is bound as 1 and false as 0. findById and getAll
        // turn any nonzero value back into true.
        final int _tmp;
        _tmp = entity.isFav() ? 1 : 0;
        statement.bindLong(4, _tmp);
        // The schedule and action columns store the JSON-named getters as text, with NULL standing
        // for null.
        if (entity.getScheduleJson() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getScheduleJson());
        }
        if (entity.getActionJson() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getActionJson());
        }
      }
    };
    this.deletionAdapter = new EntityDeletionOrUpdateAdapter<Device2>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `user_routine` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, Device2 entity) {
        // Only id is bound. A null id binds NULL, which matches no row, so nothing is deleted.
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getId());
        }
      }
    };
    this.updateAdapter = new EntityDeletionOrUpdateAdapter<Device2>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `user_routine` SET `id` = ?,`name` = ?,`ico` = ?,`fav` = ?,`schedule` = ?,`action` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, Device2 entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getId());
        }
        if (entity.getName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getName());
        }
        if (entity.getIco() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getIco());
        }
        final int _tmp;
        _tmp = entity.isFav() ? 1 : 0;
        statement.bindLong(4, _tmp);
        if (entity.getScheduleJson() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getScheduleJson());
        }
        if (entity.getActionJson() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getActionJson());
        }
        // Placeholder 7 repeats the id for the WHERE clause. The row is found by the entity's id,
        // and the id column is rewritten with that same value.
        if (entity.getId() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getId());
        }
      }
    };
    this.deleteAllStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM user_routine";
      }
    };
  }

  @Override
  public void insertAll(final List<Device2> routines) {
    this.db.assertNotSuspendingTransaction();
    this.db.beginTransaction();
    try {
      // All routines go in one transaction, reusing one compiled statement. A conflict on any item
      // throws and rolls back the items already inserted in this call.
      this.insertionAdapter.insert(routines);
      this.db.setTransactionSuccessful();
    } finally {
      this.db.endTransaction();
    }
  }

  @Override
  public void delete(final Device2 scene) {
    this.db.assertNotSuspendingTransaction();
    this.db.beginTransaction();
    try {
      // handle returns the deleted-row count, which is ignored here. An exception skips
      // setTransactionSuccessful, so endTransaction rolls back.
      this.deletionAdapter.handle(scene);
      this.db.setTransactionSuccessful();
    } finally {
      this.db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    this.db.assertNotSuspendingTransaction();
    // The shared statement is acquired before the transaction and released in finally after
    // endTransaction, so it returns to the pool even if the DELETE throws.
    final SupportSQLiteStatement _stmt = this.deleteAllStatement.acquire();
    this.db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.db.setTransactionSuccessful();
    } finally {
      this.db.endTransaction();
      this.deleteAllStatement.release(_stmt);
    }
  }

  @Override
  public void insert(final Device2 routine) {
    this.db.assertNotSuspendingTransaction();
    this.db.beginTransaction();
    try {
      // A single conflicting routine throws and leaves the table unchanged.
      this.insertionAdapter.insert(routine);
      this.db.setTransactionSuccessful();
    } finally {
      this.db.endTransaction();
    }
  }

  @Override
  public void update(final Device2 routine) {
    this.db.assertNotSuspendingTransaction();
    this.db.beginTransaction();
    try {
      // If no row has this id, zero rows change and the call still returns normally.
      this.updateAdapter.handle(routine);
      this.db.setTransactionSuccessful();
    } finally {
      this.db.endTransaction();
    }
  }

  @Override
  public Device2 findById(final String id) {
    final String _sql = "SELECT * FROM user_routine WHERE id=?";
    // The query comes from the shared pool with one argument slot and goes back via release in
    // finally.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null id matches no row through id=NULL, so the method returns null.
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    this.db.assertNotSuspendingTransaction();
    final Cursor _cursor = androidx.room.util.DBUtil.query(db, _statement, false, null);
    try {
      final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfIco = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "ico");
      final int _cursorIndexOfFav = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "fav");
      final int _cursorIndexOfSchedule = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "schedule");
      final int _cursorIndexOfAction = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "action");
      final Device2 _result;
      // Only the first matching row is mapped. When the cursor is empty, the result is null.
      if(_cursor.moveToFirst()) {
        // Device2 is built with no arguments and filled entirely through setters.
        _result = new Device2();
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        _result.setId(_tmpId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _result.setName(_tmpName);
        final String _tmpIco;
        _tmpIco = _cursor.getString(_cursorIndexOfIco);
        _result.setIco(_tmpIco);
        final boolean _tmpFav;
        final int _tmp;
        // A stored 0 or NULL gives false, and any other integer gives true.
        _tmp = _cursor.getInt(_cursorIndexOfFav);
        _tmpFav = _tmp != 0;
        _result.setFav(_tmpFav);
        final String _tmpSchedule;
        _tmpSchedule = _cursor.getString(_cursorIndexOfSchedule);
        _result.setScheduleJson(_tmpSchedule);
        final String _tmpAction;
        _tmpAction = _cursor.getString(_cursorIndexOfAction);
        _result.setActionJson(_tmpAction);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Device2> getAll() {
    final String _sql = "SELECT * FROM user_routine";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    this.db.assertNotSuspendingTransaction();
    final Cursor _cursor = androidx.room.util.DBUtil.query(db, _statement, false, null);
    try {
      final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfIco = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "ico");
      final int _cursorIndexOfFav = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "fav");
      final int _cursorIndexOfSchedule = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "schedule");
      final int _cursorIndexOfAction = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "action");
      // Presized from getCount. An empty table yields an empty list, not null.
      final List<Device2> _result = new ArrayList<Device2>(_cursor.getCount());
      // Each row is mapped exactly as in findById, with fav read back as nonzero meaning true.
      while (_cursor.moveToNext()) {
        final Device2 _item;
        _item = new Device2();
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _item.setName(_tmpName);
        final String _tmpIco;
        _tmpIco = _cursor.getString(_cursorIndexOfIco);
        _item.setIco(_tmpIco);
        final boolean _tmpFav;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfFav);
        _tmpFav = _tmp != 0;
        _item.setFav(_tmpFav);
        final String _tmpSchedule;
        _tmpSchedule = _cursor.getString(_cursorIndexOfSchedule);
        _item.setScheduleJson(_tmpSchedule);
        final String _tmpAction;
        _tmpAction = _cursor.getString(_cursorIndexOfAction);
        _item.setActionJson(_tmpAction);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
