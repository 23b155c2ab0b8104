package app.db.dao;

import android.database.Cursor;

import androidx.room.b_2;
import androidx.room.c_2;
import androidx.room.j_2;
import androidx.room.m_2;
import androidx.room.p_2;

import com.galvoza.db.dbModels.Device;
import com.galvoza.db.dbModels.Room;

import java.util.ArrayList;
import java.util.List;

import y0.f_2;

/**
 * Room DAO over the user_room table; each write runs inside its own transaction that is committed
 * only if the adapter call returns without throwing.
 */
public final class UserRoomDaoImpl implements BridgeDao {
  private final j_2 db;

  private final c_2<Room> insertionAdapter;

  private final b_2<Room> deletionAdapter;

  private final b_2<Room> updateAdapter;

  private final p_2 deleteThingsStatement;

  private final p_2 deleteAllStatement;

  public UserRoomDaoImpl(j_2 __db) {
    this.db = __db;
    this.insertionAdapter = new c_2<Room>(__db) {
      @Override
      public String d() {
        // OR ABORT makes a duplicate id fail the statement and roll back the surrounding
        // transaction instead of replacing the row.
        return "INSERT OR ABORT INTO `user_room` (`id`,`name`,`space`,`type`) VALUES (?,?,?,?)";
      }

      @Override
      public void g(f_2 statement, Room entity) {
        // Every nullable column binds SQL NULL explicitly so a reused statement never keeps a
        // value from the previous entity.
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
        if (entity.getSpace() == null) {
          statement.J(3);
        } else {
          statement.k(3, entity.getSpace());
        }
        if (entity.getType() == null) {
          statement.J(4);
        } else {
          statement.k(4, entity.getType());
        }
      }
    };
    this.deletionAdapter = new b_2<Room>(__db) {
      @Override
      public String d() {
        return "DELETE FROM `user_room` WHERE `id` = ?";
      }

      @Override
      public void g(f_2 statement, Room entity) {
        if (entity.getId() == null) {
          statement.J(1);
        } else {
          statement.k(1, entity.getId());
        }
      }
    };
    this.updateAdapter = new b_2<Room>(__db) {
      @Override
      public String d() {
        // The id is both set and matched, so the row keeps its key; a room with a null id matches
        // no row because NULL never equals NULL.
        return "UPDATE OR ABORT `user_room` SET `id` = ?,`name` = ?,`space` = ?,`type` = ? WHERE `id` = ?";
      }

      @Override
      public void g(f_2 statement, Room entity) {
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
        if (entity.getSpace() == null) {
          statement.J(3);
        } else {
          statement.k(3, entity.getSpace());
        }
        if (entity.getType() == null) {
          statement.J(4);
        } else {
          statement.k(4, entity.getType());
        }
        // Parameter 5 is the WHERE id, bound after the four SET values in the order the
        // placeholders appear.
        if (entity.getId() == null) {
          statement.J(5);
        } else {
          statement.k(5, entity.getId());
        }
      }
    };
    this.deleteThingsStatement = new p_2(__db) {
      @Override
      public String d() {
        // Removes the devices of one room; kept as a prepared statement but no method in this
        // class runs it.
        return "DELETE FROM user_things WHERE room_id =?";
      }
    };
    this.deleteAllStatement = new p_2(__db) {
      @Override
      public String d() {
        return "DELETE FROM user_room";
      }
    };
  }

  // Removes the given room by its id.
  @Override
  public void insertBridge(final Room sb) {
    // The main-thread check runs before the transaction begins, so a disallowed call fails without
    // opening one.
    this.db.b();
    this.db.c();
    try {
      this.deletionAdapter.h(sb);
      this.db.s();
    } finally {
      this.db.h();
    }
  }

  @Override
  public void updateBridge(final Room sb) {
    this.db.b();
    this.db.c();
    try {
      this.updateAdapter.h(sb);
      this.db.s();
    } finally {
      this.db.h();
    }
  }

  @Override
  public Room getBridge(final String serial) {
    final String _sql = "SELECT * FROM user_room WHERE id=?";
    final m_2 _statement = m_2.I(_sql, 1);
    int _argIndex = 1;
    if (serial == null) {
      _statement.J(_argIndex);
    } else {
      _statement.k(_argIndex, serial);
    }
    this.db.b();
    final Cursor _cursor = x0.c_2.b(db, _statement, false, null);
    try {
      final int _cursorIndexOfId = x0.b_2.b(_cursor, "id");
      final int _cursorIndexOfName = x0.b_2.b(_cursor, "name");
      final int _cursorIndexOfSpace = x0.b_2.b(_cursor, "space");
      final int _cursorIndexOfType = x0.b_2.b(_cursor, "type");
      Room _result = null;
      // Only the first row is read; id is the key so at most one row is expected.
      if(_cursor.moveToFirst()) {
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        // Id and name go through the constructor, space and type through setters, matching how
        // Room is built.
        _result = new Room(_tmpId,_tmpName);
        final String _tmpSpace;
        _tmpSpace = _cursor.getString(_cursorIndexOfSpace);
        _result.setSpace(_tmpSpace);
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        _result.setType(_tmpType);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.Z();
    }
  }

  @Override
  public List<Device> getDevices(final String roomId) {
    final String _sql = "SELECT * FROM user_things WHERE room_id =?";
    final m_2 _statement = m_2.I(_sql, 1);
    int _argIndex = 1;
    if (roomId == null) {
      _statement.J(_argIndex);
    } else {
      _statement.k(_argIndex, roomId);
    }
    this.db.b();
    final Cursor _cursor = x0.c_2.b(db, _statement, false, null);
    try {
      final int _cursorIndexOfUdid = x0.b_2.b(_cursor, "udid");
      final int _cursorIndexOfHardwareId = x0.b_2.b(_cursor, "hardware_id");
      final int _cursorIndexOfPassword = x0.b_2.b(_cursor, "password");
      final int _cursorIndexOfFirmware = x0.b_2.b(_cursor, "f_ver");
      final int _cursorIndexOfFirmwareLibVersion = x0.b_2.b(_cursor, "f_lib_ver");
      final int _cursorIndexOfCcVersion = x0.b_2.b(_cursor, "f_cc_ver");
      final int _cursorIndexOfOta = x0.b_2.b(_cursor, "ota");
      final int _cursorIndexOfVirtual = x0.b_2.b(_cursor, "is_virtual");
      final int _cursorIndexOfBridge = x0.b_2.b(_cursor, "is_bridge");
      final int _cursorIndexOfRoomId = x0.b_2.b(_cursor, "room_id");
      final int _cursorIndexOfModelId = x0.b_2.b(_cursor, "model_id");
      final int _cursorIndexOfType = x0.b_2.b(_cursor, "type");
      final int _cursorIndexOfSsid = x0.b_2.b(_cursor, "ssid");
      final int _cursorIndexOfModel = x0.b_2.b(_cursor, "model");
      final int _cursorIndexOfName = x0.b_2.b(_cursor, "name");
      final int _cursorIndexOfUat = x0.b_2.b(_cursor, "uat");
      final int _cursorIndexOfConfigJson = x0.b_2.b(_cursor, "config");
      final int _cursorIndexOfConfigVersion = x0.b_2.b(_cursor, "config_ver");
      final int _cursorIndexOfPrimaryUser = x0.b_2.b(_cursor, "is_primary_user");
      final int _cursorIndexOfAdmin = x0.b_2.b(_cursor, "admin_user");
      final int _cursorIndexOfInternetSsid = x0.b_2.b(_cursor, "user_wifi_ssid");
      final int _cursorIndexOfUserConfigJson = x0.b_2.b(_cursor, "user_config");
      final int _cursorIndexOfGroupTopicSupported = x0.b_2.b(_cursor, "group_topic_supported");
      final int _cursorIndexOfGroupUdpBroadcastSupported = x0.b_2.b(_cursor, "group_broadcast_supported");
      final int _cursorIndexOfTimestamp = x0.b_2.b(_cursor, "createdTs");
      final int _cursorIndexOfMeshId = x0.b_2.b(_cursor, "mesh_id");
      final int _cursorIndexOfMeshSupported = x0.b_2.b(_cursor, "mesh_supported");
      final int _cursorIndexOfApHidden = x0.b_2.b(_cursor, "is_ap_hidden");
      // getCount only sizes the list; rows are still read one by one with moveToNext.
      final List<Device> _result = new ArrayList<Device>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Device _item;
        final String _tmpUdid;
        _tmpUdid = _cursor.getString(_cursorIndexOfUdid);
        _item = new Device(_tmpUdid);
        final String _tmpHardwareId;
        _tmpHardwareId = _cursor.getString(_cursorIndexOfHardwareId);
        _item.hardwareId = _tmpHardwareId;
        final String _tmpPassword;
        _tmpPassword = _cursor.getString(_cursorIndexOfPassword);
        _item.password = _tmpPassword;
        final String _tmpFirmware;
        _tmpFirmware = _cursor.getString(_cursorIndexOfFirmware);
        _item.firmware = _tmpFirmware;
        final String _tmpFirmwareLibVersion;
        _tmpFirmwareLibVersion = _cursor.getString(_cursorIndexOfFirmwareLibVersion);
        _item.firmwareLibVersion = _tmpFirmwareLibVersion;
        final String _tmpCcVersion;
        _tmpCcVersion = _cursor.getString(_cursorIndexOfCcVersion);
        _item.ccVersion = _tmpCcVersion;
        final boolean _tmpOta;
        final int _tmp;
        // SQLite has no boolean type, so flags are stored as integers and any non-zero value reads
        // as true.
        _tmp = _cursor.getInt(_cursorIndexOfOta);
        _tmpOta = _tmp != 0;
        _item.ota = _tmpOta;
        final boolean _tmpVirtual;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfVirtual);
        _tmpVirtual = _tmp_1 != 0;
        _item.virtual = _tmpVirtual;
        final boolean _tmpBridge;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfBridge);
        _tmpBridge = _tmp_2 != 0;
        _item.bridge = _tmpBridge;
        final String _tmpRoomId;
        _tmpRoomId = _cursor.getString(_cursorIndexOfRoomId);
        _item.roomId = _tmpRoomId;
        final String _tmpModelId;
        _tmpModelId = _cursor.getString(_cursorIndexOfModelId);
        _item.modelId = _tmpModelId;
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        _item.type = _tmpType;
        final String _tmpSsid;
        _tmpSsid = _cursor.getString(_cursorIndexOfSsid);
        _item.ssid = _tmpSsid;
        final String _tmpModelName;
        _tmpModelName = _cursor.getString(_cursorIndexOfModel);
        _item.modelName = _tmpModelName;
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _item.name = _tmpName;
        final String _tmpUat;
        _tmpUat = _cursor.getString(_cursorIndexOfUat);
        _item.uat = _tmpUat;
        final String _tmpConfigJson;
        _tmpConfigJson = _cursor.getString(_cursorIndexOfConfigJson);
        _item.configJson = _tmpConfigJson;
        final String _tmpConfigVersion;
        _tmpConfigVersion = _cursor.getString(_cursorIndexOfConfigVersion);
        _item.configVersion = _tmpConfigVersion;
        final boolean _tmpPrimaryUser;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfPrimaryUser);
        _tmpPrimaryUser = _tmp_3 != 0;
        _item.primaryUser = _tmpPrimaryUser;
        final boolean _tmpAdmin;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfAdmin);
        _tmpAdmin = _tmp_4 != 0;
        _item.admin = _tmpAdmin;
        final String _tmpInternetSsid;
        _tmpInternetSsid = _cursor.getString(_cursorIndexOfInternetSsid);
        _item.internetSsid = _tmpInternetSsid;
        final String _tmpUserConfigJson;
        _tmpUserConfigJson = _cursor.getString(_cursorIndexOfUserConfigJson);
        _item.userConfigJson = _tmpUserConfigJson;
        final boolean _tmpGroupTopicSupported;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfGroupTopicSupported);
        _tmpGroupTopicSupported = _tmp_5 != 0;
        _item.groupTopicSupported = _tmpGroupTopicSupported;
        final boolean _tmpGroupUdpBroadcastSupported;
        final int _tmp_6;
        _tmp_6 = _cursor.getInt(_cursorIndexOfGroupUdpBroadcastSupported);
        _tmpGroupUdpBroadcastSupported = _tmp_6 != 0;
        _item.groupUdpBroadcastSupported = _tmpGroupUdpBroadcastSupported;
        final long _tmpTimestamp;
        // createdTs is read as a long; a NULL in that column yields 0.
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        _item.timestamp = _tmpTimestamp;
        final String _tmpMeshId;
        _tmpMeshId = _cursor.getString(_cursorIndexOfMeshId);
        _item.meshId = _tmpMeshId;
        final boolean _tmpMeshSupported;
        final int _tmp_7;
        _tmp_7 = _cursor.getInt(_cursorIndexOfMeshSupported);
        _tmpMeshSupported = _tmp_7 != 0;
        _item.meshSupported = _tmpMeshSupported;
        final boolean _tmpApHidden;
        final int _tmp_8;
        _tmp_8 = _cursor.getInt(_cursorIndexOfApHidden);
        _tmpApHidden = _tmp_8 != 0;
        _item.apHidden = _tmpApHidden;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.Z();
    }
  }

  // Inserts the given room, aborting on conflict.
  @Override
  public void deleteBridge(final Room sb) {
    this.db.b();
    this.db.c();
    try {
      this.insertionAdapter.i(sb);
      this.db.s();
    } finally {
      this.db.h();
    }
  }

  @Override
  public void insertBridges(final List<Room> bridges) {
    this.db.b();
    this.db.c();
    try {
      this.insertionAdapter.h(bridges);
      this.db.s();
    } finally {
      this.db.h();
    }
  }

  @Override
  public void clearBridges() {
    this.db.b();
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
  public List<Room> getAll() {
    final String _sql = "SELECT * FROM user_room";
    final m_2 _statement = m_2.I(_sql, 0);
    this.db.b();
    final Cursor _cursor = x0.c_2.b(db, _statement, false, null);
    try {
      final int _cursorIndexOfId = x0.b_2.b(_cursor, "id");
      final int _cursorIndexOfName = x0.b_2.b(_cursor, "name");
      final int _cursorIndexOfSpace = x0.b_2.b(_cursor, "space");
      final int _cursorIndexOfType = x0.b_2.b(_cursor, "type");
      final List<Room> _result = new ArrayList<Room>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Room _item;
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _item = new Room(_tmpId,_tmpName);
        final String _tmpSpace;
        _tmpSpace = _cursor.getString(_cursorIndexOfSpace);
        _item.setSpace(_tmpSpace);
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        _item.setType(_tmpType);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.Z();
    }
  }
}
