/*
 * Copies Device objects to and from the 28 columns of user_things. The constructor only prepares
 * statement holders kept in fields shared by all calls: an insert binding 28 positions, an update
 * binding those 28 plus the udid key, and reusable DELETE statements for one udid and for the
 * whole table. Each write runs its statement between beginTransaction and endTransaction and
 * commits only if no exception skipped setTransactionSuccessful. Each read binds its argument to a
 * pooled query, resolves column indices once, builds one Device per row, and closes the cursor and
 * releases the query in finally.
 */
package app.db.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.galvoza.db.dbModels.Device;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of UserThingDao: each write runs in its own transaction, and each read maps every
 * column of user_things back onto a Device by name.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class UserThingDaoImpl implements UserThingDao {
  // Handle shared by every method: writes open and close transactions on it, reads query through
  // it, and each method checks it against suspending transactions before touching the database.
  private final RoomDatabase __db;

  // Shared by insertAll and insertAndReturnId, so both write with INSERT OR ABORT and the same
  // 28-column binding, and a conflicting row throws in either.
  private final EntityInsertionAdapter<Device> __insertionAdapterOfThing;

  private final EntityDeletionOrUpdateAdapter<Device> __deletionAdapterOfThing;

  // Used only by update; its statement sets all 28 columns and then matches the row by udid, so it
  // needs one bind more than the insert.
  private final EntityDeletionOrUpdateAdapter<Device> __updateAdapterOfThing;

  // Compiled once and reused: acquire returns the cached statement when it is free and a new one
  // otherwise, and release must follow every acquire so the cached slot frees up again.
  private final SharedSQLiteStatement __preparedStmtOfDeleteByUdid;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // Only builds the statement holders; no SQL runs here, since each holder asks createQuery for
  // its text when its statement is first needed.
  public UserThingDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    // Insert holder: createQuery supplies the SQL and bind copies one Device into it;
    // EntityInsertionAdapter calls bind once for each Device it inserts.
    this.__insertionAdapterOfThing = new EntityInsertionAdapter<Device>(__db) {
      @Override
      public String createQuery() {
        // Column order here fixes placeholder positions: the nth listed column takes index n in
        // bind, so adding a column means adding it to this list and binding it at the matching
        // index; for example, is_ap_hidden is listed 28th and bound at 28.
        return "INSERT OR ABORT INTO `user_things` (`udid`,`hardware_id`,`password`,`f_ver`,`f_lib_ver`,`f_cc_ver`,`ota`,`is_virtual`,`is_bridge`,`room_id`,`model_id`,`type`,`ssid`,`model`,`name`,`uat`,`config`,`config_ver`,`is_primary_user`,`admin_user`,`user_wifi_ssid`,`user_config`,`group_topic_supported`,`group_broadcast_supported`,`createdTs`,`mesh_id`,`mesh_supported`,`is_ap_hidden`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Device value) {
        // bindString rejects a null value, so each nullable String column takes this branch and
        // binds SQL NULL instead; udid, the row key, is handled the same way.
        if (value.udid == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.udid);
        }
        if (value.hardwareId == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.hardwareId);
        }
        if (value.password == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.password);
        }
        // firmware is stored as f_ver; several other fields also use different column names:
        // firmwareLibVersion as f_lib_ver, ccVersion as f_cc_ver, modelName as model, configJson
        // as config, internetSsid as user_wifi_ssid, userConfigJson as user_config, timestamp as
        // createdTs.
        if (value.firmware == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.firmware);
        }
        if (value.firmwareLibVersion == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.firmwareLibVersion);
        }
        if (value.ccVersion == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.ccVersion);
        }
        final int _tmp;
        // Booleans are stored as integers: true binds 1 and false binds 0; the read methods turn
        // any nonzero value back into true.
        _tmp = value.ota ? 1 : 0;
        stmt.bindLong(7, _tmp);
        final int _tmp_1;
        _tmp_1 = value.virtual ? 1 : 0;
        stmt.bindLong(8, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.bridge ? 1 : 0;
        stmt.bindLong(9, _tmp_2);
        if (value.roomId == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.roomId);
        }
        if (value.modelId == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.modelId);
        }
        // type is bound as a whole number with no null branch, unlike the String columns around
        // it.
        stmt.bindLong(12, value.type);
        if (value.ssid == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.ssid);
        }
        if (value.modelName == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.modelName);
        }
        if (value.name == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.name);
        }
        if (value.uat == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.uat);
        }
        if (value.configJson == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.configJson);
        }
        if (value.configVersion == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.configVersion);
        }
        // primaryUser goes to is_primary_user and admin to admin_user, both written as 1 or 0.
        final int _tmp_3;
        _tmp_3 = value.primaryUser ? 1 : 0;
        stmt.bindLong(19, _tmp_3);
        final int _tmp_4;
        _tmp_4 = value.admin ? 1 : 0;
        stmt.bindLong(20, _tmp_4);
        if (value.internetSsid == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindString(21, value.internetSsid);
        }
        if (value.userConfigJson == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindString(22, value.userConfigJson);
        }
        // groupTopicSupported and groupUdpBroadcastSupported are written as 1 or 0 to
        // group_topic_supported and group_broadcast_supported.
        final int _tmp_5;
        _tmp_5 = value.groupTopicSupported ? 1 : 0;
        stmt.bindLong(23, _tmp_5);
        final int _tmp_6;
        _tmp_6 = value.groupUdpBroadcastSupported ? 1 : 0;
        stmt.bindLong(24, _tmp_6);
        // timestamp is written to createdTs with bindLong, matching the getLong used when it is
        // read back.
        stmt.bindLong(25, value.timestamp);
        if (value.meshId == null) {
          stmt.bindNull(26);
        } else {
          // meshId lands in mesh_id, the column getByMeshId filters on; a null meshId stores NULL,
          // which that lookup never matches.
          stmt.bindString(26, value.meshId);
        }
        final int _tmp_7;
        _tmp_7 = value.meshSupported ? 1 : 0;
        stmt.bindLong(27, _tmp_7);
        final int _tmp_8;
        _tmp_8 = value.apHidden ? 1 : 0;
        stmt.bindLong(28, _tmp_8);
      }
    };
    this.__deletionAdapterOfThing = new EntityDeletionOrUpdateAdapter<Device>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `user_things` WHERE `udid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Device value) {
        if (value.udid == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.udid);
        }
      }
    };
    // Update holder: handle calls bind for the Device and then executes the UPDATE whose text
    // createQuery supplies.
    this.__updateAdapterOfThing = new EntityDeletionOrUpdateAdapter<Device>(__db) {
      @Override
      public String createQuery() {
        // 29 placeholders: the first 28 set columns in the same order as the insert, and the 29th
        // is the WHERE key, so the SET list, the key and the bind positions must stay in step.
        return "UPDATE OR ABORT `user_things` SET `udid` = ?,`hardware_id` = ?,`password` = ?,`f_ver` = ?,`f_lib_ver` = ?,`f_cc_ver` = ?,`ota` = ?,`is_virtual` = ?,`is_bridge` = ?,`room_id` = ?,`model_id` = ?,`type` = ?,`ssid` = ?,`model` = ?,`name` = ?,`uat` = ?,`config` = ?,`config_ver` = ?,`is_primary_user` = ?,`admin_user` = ?,`user_wifi_ssid` = ?,`user_config` = ?,`group_topic_supported` = ?,`group_broadcast_supported` = ?,`createdTs` = ?,`mesh_id` = ?,`mesh_supported` = ?,`is_ap_hidden` = ? WHERE `udid` = ?";
      }

      // Binds positions 1 to 28 exactly as the insert adapter does; a column added to one bind
      // method has to be added to the other and to both SQL lists.
      @Override
      public void bind(SupportSQLiteStatement stmt, Device value) {
        // udid at position 1 and the key at 29 come from the same field, so the matched row keeps
        // its udid; this update cannot move a Device to another udid.
        if (value.udid == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.udid);
        }
        if (value.hardwareId == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.hardwareId);
        }
        if (value.password == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.password);
        }
        if (value.firmware == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.firmware);
        }
        if (value.firmwareLibVersion == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.firmwareLibVersion);
        }
        if (value.ccVersion == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.ccVersion);
        }
        final int _tmp;
        _tmp = value.ota ? 1 : 0;
        stmt.bindLong(7, _tmp);
        final int _tmp_1;
        _tmp_1 = value.virtual ? 1 : 0;
        stmt.bindLong(8, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.bridge ? 1 : 0;
        stmt.bindLong(9, _tmp_2);
        if (value.roomId == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.roomId);
        }
        if (value.modelId == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.modelId);
        }
        stmt.bindLong(12, value.type);
        if (value.ssid == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.ssid);
        }
        if (value.modelName == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.modelName);
        }
        if (value.name == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.name);
        }
        if (value.uat == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.uat);
        }
        if (value.configJson == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.configJson);
        }
        if (value.configVersion == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.configVersion);
        }
        final int _tmp_3;
        _tmp_3 = value.primaryUser ? 1 : 0;
        stmt.bindLong(19, _tmp_3);
        final int _tmp_4;
        _tmp_4 = value.admin ? 1 : 0;
        stmt.bindLong(20, _tmp_4);
        if (value.internetSsid == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindString(21, value.internetSsid);
        }
        if (value.userConfigJson == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindString(22, value.userConfigJson);
        }
        final int _tmp_5;
        _tmp_5 = value.groupTopicSupported ? 1 : 0;
        stmt.bindLong(23, _tmp_5);
        final int _tmp_6;
        _tmp_6 = value.groupUdpBroadcastSupported ? 1 : 0;
        stmt.bindLong(24, _tmp_6);
        // Same createdTs binding as the insert, so an update overwrites the stored timestamp with
        // whatever the Device holds.
        stmt.bindLong(25, value.timestamp);
        if (value.meshId == null) {
          stmt.bindNull(26);
        } else {
          stmt.bindString(26, value.meshId);
        }
        final int _tmp_7;
        _tmp_7 = value.meshSupported ? 1 : 0;
        stmt.bindLong(27, _tmp_7);
        final int _tmp_8;
        _tmp_8 = value.apHidden ? 1 : 0;
        stmt.bindLong(28, _tmp_8);
        // key for the WHERE clause
        if (value.udid == null) {
          // A null udid binds NULL to the key, and udid = NULL is never true in SQL, so the
          // statement changes no row.
          stmt.bindNull(29);
        } else {
          stmt.bindString(29, value.udid);
        }
      }
    };
    // Holds the DELETE by udid; its single placeholder is rebound by deleteByUdid after each
    // acquire.
    this.__preparedStmtOfDeleteByUdid = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM user_things WHERE udid =?";
        return _query;
      }
    };
    // Holds the table-wide DELETE used by deleteAll; with no placeholders, nothing is bound
    // between uses.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM user_things";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(List<Device> thingList) {
    // Throws if this thread is inside a suspending transaction, before any transaction is opened
    // here.
    __db.assertNotSuspendingTransaction();
    // If the caller already holds a transaction, this one nests inside it and its rows persist
    // only when the outer one commits.
    __db.beginTransaction();
    try {
      // Inserts the devices one at a time through the same compiled statement; the first conflict
      // throws, setTransactionSuccessful is skipped, and endTransaction rolls back the rows
      // already inserted. Example: of 3 devices where the 2nd conflicts with a stored row, none of
      // the 3 stay; an empty list inserts nothing and commits.
      __insertionAdapterOfThing.insert(thingList);
      __db.setTransactionSuccessful();
    } finally {
      // Runs in finally, so the transaction is closed on both paths; it commits only when
      // setTransactionSuccessful was reached.
      __db.endTransaction();
    }
  }

  @Override
  public void update(Device thing) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle binds all 29 positions and runs the UPDATE; OR ABORT makes a constraint conflict
      // throw, which skips setTransactionSuccessful and rolls the change back. handle returns the
      // changed-row count, but update returns void, so that count does not reach callers.
      __updateAdapterOfThing.handle(thing);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Device> getAll() {
    final String _sql = "SELECT * FROM user_things";
    // Pooled query with 0 bind arguments; it goes back to the pool through release in finally.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // false requests the cursor without copying it into memory and null passes no cancellation
    // signal; the cursor stays open until finally closes it.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Indices are resolved once by name, before any row is read, so the position of a column in
      // SELECT * does not matter. A column missing from the table throws here; for instance,
      // without is_ap_hidden getAll fails instead of returning Devices with apHidden left unset.
      final int _cursorIndexOfUdid = CursorUtil.getColumnIndexOrThrow(_cursor, "udid");
      final int _cursorIndexOfHardwareId = CursorUtil.getColumnIndexOrThrow(_cursor, "hardware_id");
      final int _cursorIndexOfPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "password");
      final int _cursorIndexOfFirmware = CursorUtil.getColumnIndexOrThrow(_cursor, "f_ver");
      final int _cursorIndexOfFirmwareLibVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "f_lib_ver");
      final int _cursorIndexOfCcVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "f_cc_ver");
      final int _cursorIndexOfOta = CursorUtil.getColumnIndexOrThrow(_cursor, "ota");
      final int _cursorIndexOfVirtual = CursorUtil.getColumnIndexOrThrow(_cursor, "is_virtual");
      final int _cursorIndexOfBridge = CursorUtil.getColumnIndexOrThrow(_cursor, "is_bridge");
      final int _cursorIndexOfRoomId = CursorUtil.getColumnIndexOrThrow(_cursor, "room_id");
      final int _cursorIndexOfModelId = CursorUtil.getColumnIndexOrThrow(_cursor, "model_id");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfSsid = CursorUtil.getColumnIndexOrThrow(_cursor, "ssid");
      final int _cursorIndexOfModelName = CursorUtil.getColumnIndexOrThrow(_cursor, "model");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfUat = CursorUtil.getColumnIndexOrThrow(_cursor, "uat");
      final int _cursorIndexOfConfigJson = CursorUtil.getColumnIndexOrThrow(_cursor, "config");
      final int _cursorIndexOfConfigVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "config_ver");
      final int _cursorIndexOfPrimaryUser = CursorUtil.getColumnIndexOrThrow(_cursor, "is_primary_user");
      final int _cursorIndexOfAdmin = CursorUtil.getColumnIndexOrThrow(_cursor, "admin_user");
      final int _cursorIndexOfInternetSsid = CursorUtil.getColumnIndexOrThrow(_cursor, "user_wifi_ssid");
      final int _cursorIndexOfUserConfigJson = CursorUtil.getColumnIndexOrThrow(_cursor, "user_config");
      final int _cursorIndexOfGroupTopicSupported = CursorUtil.getColumnIndexOrThrow(_cursor, "group_topic_supported");
      final int _cursorIndexOfGroupUdpBroadcastSupported = CursorUtil.getColumnIndexOrThrow(_cursor, "group_broadcast_supported");
      // createdTs maps to timestamp and mesh_id to meshId; a lookup name that differs from the
      // column the insert writes would throw here.
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "createdTs");
      final int _cursorIndexOfMeshId = CursorUtil.getColumnIndexOrThrow(_cursor, "mesh_id");
      final int _cursorIndexOfMeshSupported = CursorUtil.getColumnIndexOrThrow(_cursor, "mesh_supported");
      final int _cursorIndexOfApHidden = CursorUtil.getColumnIndexOrThrow(_cursor, "is_ap_hidden");
      // Presized to the row count; a table with no rows yields an empty list, never null.
      final List<Device> _result = new ArrayList<Device>(_cursor.getCount());
      // moveToNext starts before the first row, so the loop reads each row once and ends after the
      // last; rows come in whatever order SQLite returns, as the query has no ORDER BY.
      while (_cursor.moveToNext()) {
        final Device _item;
        final String _tmpUdid;
        _tmpUdid = _cursor.getString(_cursorIndexOfUdid);
        // Device is built from udid, and every other field is assigned afterwards.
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
        _tmp = _cursor.getInt(_cursorIndexOfOta);
        // Example: a stored 1 reads as true, 0 as false, and any other nonzero value such as 2
        // also reads as true.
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
        _tmpModelName = _cursor.getString(_cursorIndexOfModelName);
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
        // createdTs is read with getLong, the counterpart of the bindLong used on write, so the
        // full 64-bit value comes back.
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
        // Added only after all 28 columns are copied; if a read throws midway, the partial list is
        // dropped and finally still closes the cursor.
        _result.add(_item);
      }
      return _result;
    } finally {
      // Close first, then release: release hands the query back to a shared pool where another
      // call may rebind it.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public long insertAndReturnId(final Device thing) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Runs the same INSERT OR ABORT as insertAll and returns the SQLite rowid of the new row; a
      // conflict throws instead of returning a value.
      long _result = __insertionAdapterOfThing.insertAndReturnId(thing);
      __db.setTransactionSuccessful();
      // Returning inside try still runs finally, so endTransaction commits after
      // setTransactionSuccessful before the value reaches the caller.
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteByUdid(final String udid) {
    // Checked before the shared statement is acquired, so a failed check holds no statement.
    __db.assertNotSuspendingTransaction();
    // Acquired and bound before the transaction opens; release in finally hands the statement back
    // for the next call even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByUdid.acquire();
    // A null udid binds NULL; udid = NULL never matches, so no row is deleted.
    if (udid == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, udid);
    }
    __db.beginTransaction();
    try {
      // The count of removed rows is not returned; an unknown udid removes nothing and the
      // transaction still commits.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Release follows endTransaction, both in finally, so the statement returns to its shared
      // slot on success and on failure.
      __preparedStmtOfDeleteByUdid.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // Removes every row of user_things in one statement with nothing to bind; on an empty table
      // it changes nothing and still commits.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public Device getByUdid(String udid) {
    final String _sql = "SELECT * FROM user_things WHERE udid=?";
    // One bind argument, so the pooled query is acquired with a count of 1; release in finally
    // returns it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // A null udid binds NULL; udid = NULL matches no row, so the method then returns null.
    if (udid == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, udid);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Same name-to-index lookups as getAll; they run even when the query finds no row, so a
      // missing column still throws.
      final int _cursorIndexOfUdid = CursorUtil.getColumnIndexOrThrow(_cursor, "udid");
      final int _cursorIndexOfHardwareId = CursorUtil.getColumnIndexOrThrow(_cursor, "hardware_id");
      final int _cursorIndexOfPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "password");
      final int _cursorIndexOfFirmware = CursorUtil.getColumnIndexOrThrow(_cursor, "f_ver");
      final int _cursorIndexOfFirmwareLibVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "f_lib_ver");
      final int _cursorIndexOfCcVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "f_cc_ver");
      final int _cursorIndexOfOta = CursorUtil.getColumnIndexOrThrow(_cursor, "ota");
      final int _cursorIndexOfVirtual = CursorUtil.getColumnIndexOrThrow(_cursor, "is_virtual");
      final int _cursorIndexOfBridge = CursorUtil.getColumnIndexOrThrow(_cursor, "is_bridge");
      final int _cursorIndexOfRoomId = CursorUtil.getColumnIndexOrThrow(_cursor, "room_id");
      final int _cursorIndexOfModelId = CursorUtil.getColumnIndexOrThrow(_cursor, "model_id");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfSsid = CursorUtil.getColumnIndexOrThrow(_cursor, "ssid");
      final int _cursorIndexOfModelName = CursorUtil.getColumnIndexOrThrow(_cursor, "model");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfUat = CursorUtil.getColumnIndexOrThrow(_cursor, "uat");
      final int _cursorIndexOfConfigJson = CursorUtil.getColumnIndexOrThrow(_cursor, "config");
      final int _cursorIndexOfConfigVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "config_ver");
      final int _cursorIndexOfPrimaryUser = CursorUtil.getColumnIndexOrThrow(_cursor, "is_primary_user");
      final int _cursorIndexOfAdmin = CursorUtil.getColumnIndexOrThrow(_cursor, "admin_user");
      final int _cursorIndexOfInternetSsid = CursorUtil.getColumnIndexOrThrow(_cursor, "user_wifi_ssid");
      final int _cursorIndexOfUserConfigJson = CursorUtil.getColumnIndexOrThrow(_cursor, "user_config");
      final int _cursorIndexOfGroupTopicSupported = CursorUtil.getColumnIndexOrThrow(_cursor, "group_topic_supported");
      final int _cursorIndexOfGroupUdpBroadcastSupported = CursorUtil.getColumnIndexOrThrow(_cursor, "group_broadcast_supported");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "createdTs");
      final int _cursorIndexOfMeshId = CursorUtil.getColumnIndexOrThrow(_cursor, "mesh_id");
      final int _cursorIndexOfMeshSupported = CursorUtil.getColumnIndexOrThrow(_cursor, "mesh_supported");
      final int _cursorIndexOfApHidden = CursorUtil.getColumnIndexOrThrow(_cursor, "is_ap_hidden");
      // Declared final and assigned on both branches, so the method has exactly one result: a
      // filled Device or null.
      final Device _result;
      // moveToFirst is false when the query found no row, and the method then returns null, so
      // callers must check before use. Only the first row is mapped; any further rows with the
      // same udid are ignored. Example: getByUdid with an unstored udid gives null, not an empty
      // Device.
      if(_cursor.moveToFirst()) {
        final String _tmpUdid;
        _tmpUdid = _cursor.getString(_cursorIndexOfUdid);
        // Built from udid like the list reads; the other 27 columns are copied below in the same
        // order as the index lookups.
        _result = new Device(_tmpUdid);
        final String _tmpHardwareId;
        _tmpHardwareId = _cursor.getString(_cursorIndexOfHardwareId);
        _result.hardwareId = _tmpHardwareId;
        final String _tmpPassword;
        _tmpPassword = _cursor.getString(_cursorIndexOfPassword);
        _result.password = _tmpPassword;
        final String _tmpFirmware;
        _tmpFirmware = _cursor.getString(_cursorIndexOfFirmware);
        _result.firmware = _tmpFirmware;
        final String _tmpFirmwareLibVersion;
        _tmpFirmwareLibVersion = _cursor.getString(_cursorIndexOfFirmwareLibVersion);
        _result.firmwareLibVersion = _tmpFirmwareLibVersion;
        final String _tmpCcVersion;
        _tmpCcVersion = _cursor.getString(_cursorIndexOfCcVersion);
        _result.ccVersion = _tmpCcVersion;
        final boolean _tmpOta;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfOta);
        _tmpOta = _tmp != 0;
        _result.ota = _tmpOta;
        final boolean _tmpVirtual;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfVirtual);
        _tmpVirtual = _tmp_1 != 0;
        _result.virtual = _tmpVirtual;
        final boolean _tmpBridge;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfBridge);
        _tmpBridge = _tmp_2 != 0;
        _result.bridge = _tmpBridge;
        final String _tmpRoomId;
        _tmpRoomId = _cursor.getString(_cursorIndexOfRoomId);
        _result.roomId = _tmpRoomId;
        final String _tmpModelId;
        _tmpModelId = _cursor.getString(_cursorIndexOfModelId);
        _result.modelId = _tmpModelId;
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        _result.type = _tmpType;
        final String _tmpSsid;
        _tmpSsid = _cursor.getString(_cursorIndexOfSsid);
        _result.ssid = _tmpSsid;
        final String _tmpModelName;
        _tmpModelName = _cursor.getString(_cursorIndexOfModelName);
        _result.modelName = _tmpModelName;
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _result.name = _tmpName;
        final String _tmpUat;
        _tmpUat = _cursor.getString(_cursorIndexOfUat);
        _result.uat = _tmpUat;
        final String _tmpConfigJson;
        _tmpConfigJson = _cursor.getString(_cursorIndexOfConfigJson);
        _result.configJson = _tmpConfigJson;
        final String _tmpConfigVersion;
        _tmpConfigVersion = _cursor.getString(_cursorIndexOfConfigVersion);
        _result.configVersion = _tmpConfigVersion;
        final boolean _tmpPrimaryUser;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfPrimaryUser);
        _tmpPrimaryUser = _tmp_3 != 0;
        _result.primaryUser = _tmpPrimaryUser;
        final boolean _tmpAdmin;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfAdmin);
        _tmpAdmin = _tmp_4 != 0;
        _result.admin = _tmpAdmin;
        final String _tmpInternetSsid;
        _tmpInternetSsid = _cursor.getString(_cursorIndexOfInternetSsid);
        _result.internetSsid = _tmpInternetSsid;
        final String _tmpUserConfigJson;
        _tmpUserConfigJson = _cursor.getString(_cursorIndexOfUserConfigJson);
        _result.userConfigJson = _tmpUserConfigJson;
        final boolean _tmpGroupTopicSupported;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfGroupTopicSupported);
        _tmpGroupTopicSupported = _tmp_5 != 0;
        _result.groupTopicSupported = _tmpGroupTopicSupported;
        final boolean _tmpGroupUdpBroadcastSupported;
        final int _tmp_6;
        _tmp_6 = _cursor.getInt(_cursorIndexOfGroupUdpBroadcastSupported);
        _tmpGroupUdpBroadcastSupported = _tmp_6 != 0;
        _result.groupUdpBroadcastSupported = _tmpGroupUdpBroadcastSupported;
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        _result.timestamp = _tmpTimestamp;
        final String _tmpMeshId;
        _tmpMeshId = _cursor.getString(_cursorIndexOfMeshId);
        _result.meshId = _tmpMeshId;
        final boolean _tmpMeshSupported;
        final int _tmp_7;
        _tmp_7 = _cursor.getInt(_cursorIndexOfMeshSupported);
        _tmpMeshSupported = _tmp_7 != 0;
        _result.meshSupported = _tmpMeshSupported;
        final boolean _tmpApHidden;
        final int _tmp_8;
        _tmp_8 = _cursor.getInt(_cursorIndexOfApHidden);
        _tmpApHidden = _tmp_8 != 0;
        _result.apHidden = _tmpApHidden;
      } else {
        _result = null;
      }
      // Returned from inside try, so finally closes the cursor and releases the query before the
      // caller gets the Device.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Device> getByMeshId(String mesh_id) {
    final String _sql = "SELECT * FROM user_things WHERE mesh_id=?";
    // One bind argument, for the mesh_id placeholder.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // A null mesh_id binds NULL and mesh_id = NULL is never true, so the method returns an empty
    // list rather than the devices that have no mesh_id. Example: a device stored with a NULL
    // mesh_id is not found by getByMeshId(null).
    if (mesh_id == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, mesh_id);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // The WHERE clause filters rows but keeps every column, so the same 28 lookups succeed here
      // as in getAll.
      final int _cursorIndexOfUdid = CursorUtil.getColumnIndexOrThrow(_cursor, "udid");
      final int _cursorIndexOfHardwareId = CursorUtil.getColumnIndexOrThrow(_cursor, "hardware_id");
      final int _cursorIndexOfPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "password");
      final int _cursorIndexOfFirmware = CursorUtil.getColumnIndexOrThrow(_cursor, "f_ver");
      final int _cursorIndexOfFirmwareLibVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "f_lib_ver");
      final int _cursorIndexOfCcVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "f_cc_ver");
      final int _cursorIndexOfOta = CursorUtil.getColumnIndexOrThrow(_cursor, "ota");
      final int _cursorIndexOfVirtual = CursorUtil.getColumnIndexOrThrow(_cursor, "is_virtual");
      final int _cursorIndexOfBridge = CursorUtil.getColumnIndexOrThrow(_cursor, "is_bridge");
      final int _cursorIndexOfRoomId = CursorUtil.getColumnIndexOrThrow(_cursor, "room_id");
      final int _cursorIndexOfModelId = CursorUtil.getColumnIndexOrThrow(_cursor, "model_id");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfSsid = CursorUtil.getColumnIndexOrThrow(_cursor, "ssid");
      final int _cursorIndexOfModelName = CursorUtil.getColumnIndexOrThrow(_cursor, "model");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfUat = CursorUtil.getColumnIndexOrThrow(_cursor, "uat");
      final int _cursorIndexOfConfigJson = CursorUtil.getColumnIndexOrThrow(_cursor, "config");
      final int _cursorIndexOfConfigVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "config_ver");
      final int _cursorIndexOfPrimaryUser = CursorUtil.getColumnIndexOrThrow(_cursor, "is_primary_user");
      final int _cursorIndexOfAdmin = CursorUtil.getColumnIndexOrThrow(_cursor, "admin_user");
      final int _cursorIndexOfInternetSsid = CursorUtil.getColumnIndexOrThrow(_cursor, "user_wifi_ssid");
      final int _cursorIndexOfUserConfigJson = CursorUtil.getColumnIndexOrThrow(_cursor, "user_config");
      final int _cursorIndexOfGroupTopicSupported = CursorUtil.getColumnIndexOrThrow(_cursor, "group_topic_supported");
      final int _cursorIndexOfGroupUdpBroadcastSupported = CursorUtil.getColumnIndexOrThrow(_cursor, "group_broadcast_supported");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "createdTs");
      final int _cursorIndexOfMeshId = CursorUtil.getColumnIndexOrThrow(_cursor, "mesh_id");
      final int _cursorIndexOfMeshSupported = CursorUtil.getColumnIndexOrThrow(_cursor, "mesh_supported");
      final int _cursorIndexOfApHidden = CursorUtil.getColumnIndexOrThrow(_cursor, "is_ap_hidden");
      // Presized from getCount; no matching device gives an empty list, not null.
      final List<Device> _result = new ArrayList<Device>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Device _item;
        final String _tmpUdid;
        _tmpUdid = _cursor.getString(_cursorIndexOfUdid);
        // Each row gets a fresh Device seeded with its udid, so no instance is shared between
        // rows.
        _item = new Device(_tmpUdid);
        final String _tmpHardwareId;
        _tmpHardwareId = _cursor.getString(_cursorIndexOfHardwareId);
        _item.hardwareId = _tmpHardwareId;
        final String _tmpPassword;
        _tmpPassword = _cursor.getString(_cursorIndexOfPassword);
        _item.password = _tmpPassword;
        final String _tmpFirmware;
        _tmpFirmware = _cursor.getString(_cursorIndexOfFirmware);
        // Reads use the renamed columns listed with the insert binding, so renaming a column means
        // changing the insert list, the update list and the lookups in all three read methods
        // together.
        _item.firmware = _tmpFirmware;
        final String _tmpFirmwareLibVersion;
        _tmpFirmwareLibVersion = _cursor.getString(_cursorIndexOfFirmwareLibVersion);
        _item.firmwareLibVersion = _tmpFirmwareLibVersion;
        final String _tmpCcVersion;
        _tmpCcVersion = _cursor.getString(_cursorIndexOfCcVersion);
        _item.ccVersion = _tmpCcVersion;
        final boolean _tmpOta;
        final int _tmp;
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
        _tmpModelName = _cursor.getString(_cursorIndexOfModelName);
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
        // Each Device is added after its 28 columns are copied, so no half-filled object ever sits
        // in the list.
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // Released after the cursor is closed, as in the other reads, so the pooled query is reused
      // only once its cursor is gone.
      _statement.release();
    }
  }
}
