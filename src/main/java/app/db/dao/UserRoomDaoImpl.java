/*
 * Implements BridgeDao over a RoomDatabase for the user_room table. Each write method wraps one
 * prebuilt adapter or shared statement in its own transaction, which commits only if the statement
 * returns without throwing. Each read method takes a pooled query, maps cursor columns by name
 * into model objects and releases the cursor and query in a finally block. getAll and getById
 * build Room objects from user_room. getDevices instead reads user_things rows by room_id and
 * fills one Device per row. The constructor creates every adapter and statement against the same
 * database instance, and every method first asserts that it is not inside a suspending
 * transaction.
 */
package app.db.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import com.galvoza.db.dbModels.Device;
import com.galvoza.db.dbModels.Room;

import java.util.ArrayList;
import java.util.List;

import androidx.sqlite.db.SupportSQLiteStatement;

public final class UserRoomDaoImpl implements BridgeDao {
  /**
   * Database whose transactions and query helpers every method below uses; all adapters and shared
   * statements are bound to this same instance.
   */
  private final RoomDatabase db;

  /**
   * Compiled when first acquired and reused after that; insert binds one entity per execution, and
   * for a list it binds and executes the same statement once per element.
   */
  private final EntityInsertionAdapter<Room> insertionAdapter;

  /**
   * Matches rows by id alone, so the other fields of the passed Room play no part in what gets
   * deleted.
   */
  private final EntityDeletionOrUpdateAdapter<Room> deletionAdapter;

  /**
   * Rewrites all four columns of the row whose id equals the entity's id.
   */
  private final EntityDeletionOrUpdateAdapter<Room> updateAdapter;

  private final SharedSQLiteStatement deleteThingsStatement;

  /**
   * Empties user_room with one statement; each call acquires it and releases it, so it is reused
   * across calls.
   */
  private final SharedSQLiteStatement deleteAllStatement;

  public UserRoomDaoImpl(RoomDatabase __db) {
    this.db = __db;
    this.insertionAdapter = new EntityInsertionAdapter<Room>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint conflict throw and roll back this statement instead of
        // replacing the existing row; placeholders are filled in the listed column order by bind
        // below.
        return "INSERT OR ABORT INTO `user_room` (`id`,`name`,`space`,`type`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, Room entity) {
        // Placeholders are 1-based. Each null getter is bound as SQL NULL explicitly instead of
        // being passed to bindString.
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
        if (entity.getSpace() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getSpace());
        }
        if (entity.getType() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getType());
        }
      }
    };
    this.deletionAdapter = new EntityDeletionOrUpdateAdapter<Room>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `user_room` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, Room entity) {
        // A null id binds NULL, and id = NULL is never true in SQL, so deleting a Room with no id
        // removes nothing.
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getId());
        }
      }
    };
    this.updateAdapter = new EntityDeletionOrUpdateAdapter<Room>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `user_room` SET `id` = ?,`name` = ?,`space` = ?,`type` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, Room entity) {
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
        if (entity.getSpace() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getSpace());
        }
        if (entity.getType() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getType());
        }
        // Placeholder 5 is the WHERE id, taken from the same getter as placeholder 1. The row is
        // therefore found by its current id and that id is written back unchanged. For example, id
        // "r1" gives SET id='r1', ... WHERE id='r1'. A null id matches no row.
        if (entity.getId() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getId());
        }
      }
    };
    this.deleteThingsStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM user_things WHERE room_id =?";
      }
    };
    this.deleteAllStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM user_room";
      }
    };
  }

  // Removes the given room by its id.
  @Override
  public void delete(final Room sb) {
    // Room check that this blocking call is not made from inside a suspending transaction on
    // another context; it throws before any SQL runs.
    this.db.assertNotSuspendingTransaction();
    this.db.beginTransaction();
    try {
      // handle binds the id and runs the DELETE. It returns the number of rows affected, which is
      // ignored here. If it throws, setTransactionSuccessful is skipped and endTransaction rolls
      // back.
      this.deletionAdapter.handle(sb);
      this.db.setTransactionSuccessful();
    } finally {
      this.db.endTransaction();
    }
  }

  @Override
  public void update(final Room sb) {
    this.db.assertNotSuspendingTransaction();
    this.db.beginTransaction();
    try {
      // Zero rows change when no row has this id, and the method gives the caller no signal of
      // that.
      this.updateAdapter.handle(sb);
      this.db.setTransactionSuccessful();
    } finally {
      this.db.endTransaction();
    }
  }

  @Override
  public Room getById(final String serial) {
    final String _sql = "SELECT * FROM user_room WHERE id=?";
    // The query comes from a shared pool sized for one argument. It must be handed back with
    // release in the finally block, or the pool loses it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null serial binds NULL. Since id=NULL matches no row, the method then returns null.
    if (serial == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, serial);
    }
    this.db.assertNotSuspendingTransaction();
    // false asks DBUtil not to copy the result into memory first, and null passes no cancellation
    // signal. The cursor stays open over the database until it is closed below.
    final Cursor _cursor = androidx.room.util.DBUtil.query(db, _statement, false, null);
    try {
      // Indexes are looked up by name, so the mapping does not depend on the column order of
      // SELECT *. A missing column throws IllegalArgumentException before any row is read.
      final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfSpace = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "space");
      final int _cursorIndexOfType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      Room _result = null;
      // Only the first row is read, even if several share the id. If nothing matched, _result
      // stays null and is returned as is.
      if(_cursor.moveToFirst()) {
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        // Room takes id and name in its constructor, while space and type go through setters. A
        // NULL column arrives as a null string.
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
      // Both steps run even when mapping throws: the cursor is closed and then the pooled query is
      // returned.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Device> getDevices(final String roomId) {
    // Reads user_things rather than user_room, returning every row whose room_id equals the
    // argument, in the order SQLite returns them.
    final String _sql = "SELECT * FROM user_things WHERE room_id =?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null roomId binds NULL, which matches no row, so the result is an empty list.
    if (roomId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, roomId);
    }
    this.db.assertNotSuspendingTransaction();
    final Cursor _cursor = androidx.room.util.DBUtil.query(db, _statement, false, null);
    try {
      // Several columns fill Device fields with different names. For example, model fills
      // modelName, f_ver fills firmware, user_wifi_ssid fills internetSsid and createdTs fills
      // timestamp.
      final int _cursorIndexOfUdid = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "udid");
      final int _cursorIndexOfHardwareId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "hardware_id");
      final int _cursorIndexOfPassword = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "password");
      final int _cursorIndexOfFirmware = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "f_ver");
      final int _cursorIndexOfFirmwareLibVersion = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "f_lib_ver");
      final int _cursorIndexOfCcVersion = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "f_cc_ver");
      final int _cursorIndexOfOta = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "ota");
      final int _cursorIndexOfVirtual = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "is_virtual");
      final int _cursorIndexOfBridge = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "is_bridge");
      final int _cursorIndexOfRoomId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "room_id");
      final int _cursorIndexOfModelId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "model_id");
      final int _cursorIndexOfType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfSsid = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "ssid");
      final int _cursorIndexOfModel = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "model");
      final int _cursorIndexOfName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfUat = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "uat");
      final int _cursorIndexOfConfigJson = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "config");
      final int _cursorIndexOfConfigVersion = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "config_ver");
      final int _cursorIndexOfPrimaryUser = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "is_primary_user");
      final int _cursorIndexOfAdmin = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "admin_user");
      final int _cursorIndexOfInternetSsid = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "user_wifi_ssid");
      final int _cursorIndexOfUserConfigJson = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "user_config");
      final int _cursorIndexOfGroupTopicSupported = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "group_topic_supported");
      final int _cursorIndexOfGroupUdpBroadcastSupported = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "group_broadcast_supported");
      final int _cursorIndexOfTimestamp = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "createdTs");
      final int _cursorIndexOfMeshId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "mesh_id");
      final int _cursorIndexOfMeshSupported = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "mesh_supported");
      final int _cursorIndexOfApHidden = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "is_ap_hidden");
      // The list is presized from getCount. With no matching rows it comes back empty, never null.
      final List<Device> _result = new ArrayList<Device>(_cursor.getCount());
      // The cursor starts before the first row, so moveToNext visits each row once and returns
      // false after the last one.
      while(_cursor.moveToNext()) {
        final Device _item;
        final String _tmpUdid;
        _tmpUdid = _cursor.getString(_cursorIndexOfUdid);
        // Device is constructed from udid alone. Every other column is assigned straight to a
        // field on the new object.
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
        // SQLite has no boolean type, so these flags are read as integers and any nonzero value
        // means true. For example, 0 gives false, 1 or 2 gives true, and NULL reads as 0, which
        // gives false.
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
        // In user_things, type is read as an int, unlike the text type column of user_room.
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
        // createdTs is read as a long, and a NULL value reads as 0.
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
      _statement.release();
    }
  }

  // Inserts the given room, aborting on conflict.
  @Override
  public void insert(final Room sb) {
    this.db.assertNotSuspendingTransaction();
    this.db.beginTransaction();
    try {
      // Runs the INSERT OR ABORT for one entity. A constraint violation throws before
      // setTransactionSuccessful, so endTransaction rolls back and nothing is written.
      this.insertionAdapter.insert(sb);
      this.db.setTransactionSuccessful();
    } finally {
      this.db.endTransaction();
    }
  }

  @Override
  public void insertAll(final List<Room> bridges) {
    this.db.assertNotSuspendingTransaction();
    this.db.beginTransaction();
    try {
      // The whole list goes in one transaction. If the third of three rooms conflicts, the
      // exception also rolls back the first two. An empty list commits a transaction that writes
      // nothing.
      this.insertionAdapter.insert(bridges);
      this.db.setTransactionSuccessful();
    } finally {
      this.db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    this.db.assertNotSuspendingTransaction();
    // The shared statement is acquired before the transaction opens and released only after it
    // ends, so it is returned even if the DELETE throws.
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
  public List<Room> getAll() {
    final String _sql = "SELECT * FROM user_room";
    // Zero arguments, because the query has no placeholders to bind.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    this.db.assertNotSuspendingTransaction();
    final Cursor _cursor = androidx.room.util.DBUtil.query(db, _statement, false, null);
    try {
      final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfSpace = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "space");
      final int _cursorIndexOfType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      // Each row becomes a Room built from id and name, with space and type set afterwards, the
      // same mapping getById uses. An empty table gives an empty list.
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
      _statement.release();
    }
  }
}
