package app.db.dao;

import android.database.Cursor;

import androidx.room.b_2;
import androidx.room.c_2;
import androidx.room.j_2;
import androidx.room.m_2;
import androidx.room.p_2;

import com.galvoza.db.dbModels.Device2;

import java.util.ArrayList;
import java.util.List;

import y0.f_2;

public final class UserRoutineDaoImpl implements UserRoutineDao {
  private final j_2 db;

  private final c_2<Device2> insertionAdapter;

  private final b_2<Device2> deletionAdapter;

  private final b_2<Device2> updateAdapter;

  private final p_2 deleteAllStatement;

  public UserRoutineDaoImpl(j_2 __db) {
    this.db = __db;
    this.insertionAdapter = new c_2<Device2>(__db) {
      @Override
      public String d() {
        // fav is stored as 1 or 0 and cannot be NULL; the other columns bind NULL when the value
        // is null.
        return "INSERT OR ABORT INTO `user_routine` (`id`,`name`,`ico`,`fav`,`schedule`,`action`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void g(f_2 statement, Device2 entity) {
        if (entity.getId() == null) {
          statement.J(1);
        } else {
          statement.k(1, entity.getId());
        }
        if (entity.getName() == null) {
          statement.J(2);
        } else {
          statement.k(2, entity.getName());
        }
        if (entity.getIco() == null) {
          statement.J(3);
        } else {
          statement.k(3, entity.getIco());
        }
        final int _tmp;
        // true binds 1 and false binds 0, which is what the readers below turn back into a
        // boolean.
        _tmp = entity.isFav() ? 1 : 0;
        statement.t(4, _tmp);
        if (entity.getSchedule() == null) {
          statement.J(5);
        } else {
          statement.k(5, entity.getSchedule());
        }
        if (entity.getAction() == null) {
          statement.J(6);
        } else {
          statement.k(6, entity.getAction());
        }
      }
    };
    this.deletionAdapter = new b_2<Device2>(__db) {
      @Override
      public String d() {
        return "DELETE FROM `user_routine` WHERE `id` = ?";
      }

      @Override
      public void g(f_2 statement, Device2 entity) {
        if (entity.getId() == null) {
          statement.J(1);
        } else {
          statement.k(1, entity.getId());
        }
      }
    };
    this.updateAdapter = new b_2<Device2>(__db) {
      @Override
      public String d() {
        // The same id is set and matched, so an update never moves a row to a new key.
        return "UPDATE OR ABORT `user_routine` SET `id` = ?,`name` = ?,`ico` = ?,`fav` = ?,`schedule` = ?,`action` = ? WHERE `id` = ?";
      }

      @Override
      public void g(f_2 statement, Device2 entity) {
        if (entity.getId() == null) {
          statement.J(1);
        } else {
          statement.k(1, entity.getId());
        }
        if (entity.getName() == null) {
          statement.J(2);
        } else {
          statement.k(2, entity.getName());
        }
        if (entity.getIco() == null) {
          statement.J(3);
        } else {
          statement.k(3, entity.getIco());
        }
        final int _tmp;
        _tmp = entity.isFav() ? 1 : 0;
        statement.t(4, _tmp);
        if (entity.getSchedule() == null) {
          statement.J(5);
        } else {
          statement.k(5, entity.getSchedule());
        }
        if (entity.getAction() == null) {
          statement.J(6);
        } else {
          statement.k(6, entity.getAction());
        }
        // Parameter 7 is the WHERE id, bound after the six SET values.
        if (entity.getId() == null) {
          statement.J(7);
        } else {
          statement.k(7, entity.getId());
        }
      }
    };
    this.deleteAllStatement = new p_2(__db) {
      @Override
      public String d() {
        return "DELETE FROM user_routine";
      }
    };
  }

  @Override
  public void insertAll(final List<Device2> routines) {
    this.db.b();
    this.db.c();
    try {
      this.insertionAdapter.h(routines);
      this.db.s();
    } finally {
      this.db.h();
    }
  }

  @Override
  public void delete(final Device2 scene) {
    this.db.b();
    this.db.c();
    try {
      this.deletionAdapter.h(scene);
      this.db.s();
    } finally {
      this.db.h();
    }
  }

  @Override
  public void deleteAll() {
    this.db.b();
    // The pooled statement is taken before beginning the transaction and released in finally after
    // it ends.
    final f_2 _stmt = this.deleteAllStatement.a();
    this.db.c();
    try {
      _stmt.m();
      this.db.s();
    } finally {
      this.db.h();
      this.deleteAllStatement.f(_stmt);
    }
  }

  @Override
  public void insert(final Device2 routine) {
    this.db.b();
    this.db.c();
    try {
      this.insertionAdapter.i(routine);
      this.db.s();
    } finally {
      this.db.h();
    }
  }

  @Override
  public void update(final Device2 routine) {
    this.db.b();
    this.db.c();
    try {
      this.updateAdapter.h(routine);
      this.db.s();
    } finally {
      this.db.h();
    }
  }

  @Override
  public Device2 findById(final String id) {
    final String _sql = "SELECT * FROM user_routine WHERE id=?";
    final m_2 _statement = m_2.I(_sql, 1);
    int _argIndex = 1;
    if (id == null) {
      _statement.J(_argIndex);
    } else {
      _statement.k(_argIndex, id);
    }
    this.db.b();
    final Cursor _cursor = x0.c_2.b(db, _statement, false, null);
    try {
      final int _cursorIndexOfId = x0.b_2.b(_cursor, "id");
      final int _cursorIndexOfName = x0.b_2.b(_cursor, "name");
      final int _cursorIndexOfIco = x0.b_2.b(_cursor, "ico");
      final int _cursorIndexOfFav = x0.b_2.b(_cursor, "fav");
      final int _cursorIndexOfSchedule = x0.b_2.b(_cursor, "schedule");
      final int _cursorIndexOfAction = x0.b_2.b(_cursor, "action");
      final Device2 _result;
      if(_cursor.moveToFirst()) {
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
        _tmp = _cursor.getInt(_cursorIndexOfFav);
        // Any non-zero stored fav reads as true, mirroring the 1 or 0 written on insert.
        _tmpFav = _tmp != 0;
        _result.setFav(_tmpFav);
        final String _tmpSchedule;
        _tmpSchedule = _cursor.getString(_cursorIndexOfSchedule);
        _result.setSchedule(_tmpSchedule);
        final String _tmpAction;
        _tmpAction = _cursor.getString(_cursorIndexOfAction);
        _result.setAction(_tmpAction);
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
  public List<Device2> getAll() {
    final String _sql = "SELECT * FROM user_routine";
    final m_2 _statement = m_2.I(_sql, 0);
    this.db.b();
    final Cursor _cursor = x0.c_2.b(db, _statement, false, null);
    try {
      final int _cursorIndexOfId = x0.b_2.b(_cursor, "id");
      final int _cursorIndexOfName = x0.b_2.b(_cursor, "name");
      final int _cursorIndexOfIco = x0.b_2.b(_cursor, "ico");
      final int _cursorIndexOfFav = x0.b_2.b(_cursor, "fav");
      final int _cursorIndexOfSchedule = x0.b_2.b(_cursor, "schedule");
      final int _cursorIndexOfAction = x0.b_2.b(_cursor, "action");
      final List<Device2> _result = new ArrayList<Device2>(_cursor.getCount());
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
        _item.setSchedule(_tmpSchedule);
        final String _tmpAction;
        _tmpAction = _cursor.getString(_cursorIndexOfAction);
        _item.setAction(_tmpAction);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Cursor and statement are released on every path, including a read failure.
      _cursor.close();
      _statement.Z();
    }
  }
}
