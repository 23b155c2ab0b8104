/*
 * Provides Room-style data access for the thing_group_mapping table, where each row pairs a
 * groupId with a udid, plus one read that joins those pairs to user_things. The constructor builds
 * the insert, delete and clear statements once against the shared RoomDatabase, and the methods
 * reuse them. insert, insertAll, replaceMesh and deleteAll each run their statement inside
 * beginTransaction, setTransactionSuccessful and endTransaction. getThingsByMeshId runs one query
 * and turns each cursor row into a Device. Every method first calls
 * assertNotSuspendingTransaction, so none of them may be called from inside a suspending
 * transaction.
 */
package app.db.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import com.galvoza.db.dbModels.ThingGroupMapping;
import com.galvoza.db.dbModels.Device;

import java.util.ArrayList;
import java.util.List;

import androidx.sqlite.db.SupportSQLiteStatement;

public final class ThingGroupMappingDaoImpl implements UserMeshDao {
  /**
   * The one database that every adapter and shared statement below is bound to; all transactions
   * and queries in this class go through it.
   */
  private final RoomDatabase __db;

  /**
   * Feeds insert and insertAll. Because the statement is INSERT OR ABORT, a row that breaks a
   * table constraint makes the insert throw instead of replacing the existing row.
   */
  private final EntityInsertionAdapter<ThingGroupMapping> __insertionAdapterOfMeshUdidMappings;

  private final EntityDeletionOrUpdateAdapter<ThingGroupMapping> __deletionAdapterOfMeshUdidMappings;

  /**
   * Used by replaceMesh. Its placeholders take udid first and groupId second, which is the reverse
   * of the groupId-first order the entity adapters bind.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteByUdidAndGroup;

  /**
   * A delete with no WHERE clause, used by deleteAll to empty the whole table.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public ThingGroupMappingDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMeshUdidMappings = new EntityInsertionAdapter<ThingGroupMapping>(__db) {
      @Override
      public String createQuery() {
        // The column order here fixes the bind indexes in bind() below: groupId is parameter 1 and
        // udid is parameter 2.
        return "INSERT OR ABORT INTO `thing_group_mapping` (`groupId`,`udid`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, ThingGroupMapping value) {
        // Each null field takes the bindNull branch instead of bindString, so a missing groupId or udid is never
        // passed to bindString as a Java null.
        if (value.getGroupId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.getGroupId());
        }
        if (value.getUdid() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.getUdid());
        }
      }
    };
    // Deletes the row matching both columns, binding groupId at 1 and udid at 2, the same order as
    // the insert adapter.
    this.__deletionAdapterOfMeshUdidMappings = new EntityDeletionOrUpdateAdapter<ThingGroupMapping>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `thing_group_mapping` WHERE `groupId` = ? AND `udid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, ThingGroupMapping value) {
        if (value.getGroupId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.getGroupId());
        }
        if (value.getUdid() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.getUdid());
        }
      }
    };
    this.__preparedStmtOfDeleteByUdidAndGroup = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The udid placeholder comes first, so replaceMesh must bind udid at index 1 and groupId
        // at index 2 to match.
        final String _query = "DELETE FROM thing_group_mapping WHERE udid =? and groupId =?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM thing_group_mapping";
        return _query;
      }
    };
  }

  /**
   * One mapping per call, run between beginTransaction() and setTransactionSuccessful(), with endTransaction() always reached through finally even
   * when the insert throws.
   */
  @Override
  public void insert(final ThingGroupMapping meshUdidMappings) {
    // The check runs before beginTransaction, so a call made from a suspending transaction fails
    // before any write begins.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // If this insert throws, setTransactionSuccessful is skipped and endTransaction rolls the
      // transaction back instead of committing it.
      __insertionAdapterOfMeshUdidMappings.insert(meshUdidMappings);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Returns the user_things rows whose udid is mapped to meshId. No match gives an empty list,
   * never null. A null meshId takes the bindNull branch, and since "groupId = NULL" matches nothing in
   * SQL, that also gives an empty list.
   */
  @Override
  public List<Device> getThingsByMeshId(final String meshId) {
    // The subquery gathers every udid mapped to the given groupId. Because the outer query uses
    // IN, each user_things row comes back at most once, even if the same udid and groupId pair is
    // stored twice in the mapping table.
    final String _sql = "SELECT * FROM user_things WHERE udid IN (SELECT udid FROM thing_group_mapping WHERE groupId=?)";
    // Takes a pooled query with one bind slot. The finally block below gives it back with
    // release() once the rows are read.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (meshId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, meshId);
    }
    __db.assertNotSuspendingTransaction();
    // The query runs without a transaction of its own, and the returned cursor must be closed in
    // the finally block.
    final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
    try {
      // All column indexes are resolved once, before the loop. getColumnIndexOrThrow throws if
      // user_things has no such column, so dropping or renaming any of these columns makes the
      // whole call fail instead of skipping that field.
      final int _cursorIndexOfUdid = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "udid");
      final int _cursorIndexOfHardwareId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "hardware_id");
      final int _cursorIndexOfPassword = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "password");
      final int _cursorIndexOfFirmwareVersion = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "f_ver");
      final int _cursorIndexOfFirmwareLibraryVersion = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "f_lib_ver");
      final int _cursorIndexOfCloudProtocolVersion = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "f_cc_ver");
      final int _cursorIndexOfOverTheAirUpdate = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "ota");
      final int _cursorIndexOfIsVirtual = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "is_virtual");
      final int _cursorIndexOfIsBridge = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "is_bridge");
      final int _cursorIndexOfRoomId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "room_id");
      final int _cursorIndexOfModelId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "model_id");
      final int _cursorIndexOfType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfWifiSsid = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "ssid");
      final int _cursorIndexOfModel = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "model");
      final int _cursorIndexOfName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfUat = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "uat");
      final int _cursorIndexOfConfigJson = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "config");
      final int _cursorIndexOfConfigVersion = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "config_ver");
      final int _cursorIndexOfIsPrimaryUser = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "is_primary_user");
      final int _cursorIndexOfIsAdmin = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "admin_user");
      final int _cursorIndexOfUserId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "user_wifi_ssid");
      final int _cursorIndexOfUserConfig = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "user_config");
      final int _cursorIndexOfGroupTopicSupport = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "group_topic_supported");
      final int _cursorIndexOfBroadcastSupport = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "group_broadcast_supported");
      final int _cursorIndexOfTimestamp = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "createdTs");
      final int _cursorIndexOfMeshId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "mesh_id");
      final int _cursorIndexOfMeshSupported = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "mesh_supported");
      final int _cursorIndexOfIsApHidden = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "is_ap_hidden");
      // The list is sized from the row count so it does not grow while it fills. A cursor with no
      // rows gives an empty list.
      final List<Device> _result = new ArrayList<Device>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfUdid);
        // udid is passed to the Device constructor; every other field is set afterwards.
        final Device _item = new Device(_tmpId);
        final String _tmpHardwareId;
        _tmpHardwareId = _cursor.getString(_cursorIndexOfHardwareId);
        _item.hardwareId = _tmpHardwareId;
        final String _tmpPassword;
        _tmpPassword = _cursor.getString(_cursorIndexOfPassword);
        _item.password = _tmpPassword;
        final String _tmpFirmwareVersion;
        _tmpFirmwareVersion = _cursor.getString(_cursorIndexOfFirmwareVersion);
        _item.firmware = _tmpFirmwareVersion;
        final String _tmpFirmwareLibraryVersion;
        _tmpFirmwareLibraryVersion = _cursor.getString(_cursorIndexOfFirmwareLibraryVersion);
        _item.firmwareLibVersion = _tmpFirmwareLibraryVersion;
        final String _tmpCloudProtocolVersion;
        _tmpCloudProtocolVersion = _cursor.getString(_cursorIndexOfCloudProtocolVersion);
        _item.ccVersion = _tmpCloudProtocolVersion;
        final boolean _tmpOverTheAirUpdate;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfOverTheAirUpdate);
        // Booleans are stored as integers and any non-zero value reads as true. For example, 0
        // gives false, while 1 or 2 give true. The same rule applies to every boolean column
        // below.
        _tmpOverTheAirUpdate = _tmp != 0;
        _item.ota = _tmpOverTheAirUpdate;
        final boolean _tmpIsVirtual;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsVirtual);
        _tmpIsVirtual = _tmp_1 != 0;
        _item.virtual = _tmpIsVirtual;
        final boolean _tmpIsBridge;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsBridge);
        _tmpIsBridge = _tmp_2 != 0;
        _item.bridge = _tmpIsBridge;
        final String _tmpRoomId;
        _tmpRoomId = _cursor.getString(_cursorIndexOfRoomId);
        _item.roomId = _tmpRoomId;
        final String _tmpModelId;
        _tmpModelId = _cursor.getString(_cursorIndexOfModelId);
        _item.modelId = _tmpModelId;
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        _item.type = _tmpType;
        final String _tmpWifiSsid;
        _tmpWifiSsid = _cursor.getString(_cursorIndexOfWifiSsid);
        _item.ssid = _tmpWifiSsid;
        final String _tmpModel;
        _tmpModel = _cursor.getString(_cursorIndexOfModel);
        _item.modelName = _tmpModel;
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
        final boolean _tmpIsPrimaryUser;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfIsPrimaryUser);
        _tmpIsPrimaryUser = _tmp_3 != 0;
        _item.primaryUser = _tmpIsPrimaryUser;
        final boolean _tmpIsAdmin;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfIsAdmin);
        _tmpIsAdmin = _tmp_4 != 0;
        _item.admin = _tmpIsAdmin;
        // The user_wifi_ssid column goes into internetSsid, despite the local variable name
        // _tmpUserId.
        final String _tmpUserId;
        _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
        _item.internetSsid = _tmpUserId;
        final String _tmpUserConfig;
        _tmpUserConfig = _cursor.getString(_cursorIndexOfUserConfig);
        _item.userConfigJson = _tmpUserConfig;
        final boolean _tmpGroupTopicSupport;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfGroupTopicSupport);
        _tmpGroupTopicSupport = _tmp_5 != 0;
        _item.groupTopicSupported = _tmpGroupTopicSupport;
        final boolean _tmpBroadcastSupport;
        final int _tmp_6;
        _tmp_6 = _cursor.getInt(_cursorIndexOfBroadcastSupport);
        _tmpBroadcastSupport = _tmp_6 != 0;
        _item.groupUdpBroadcastSupported = _tmpBroadcastSupport;
        final long _tmpTimestamp;
        // createdTs is read as a long, unlike the text columns around it, and it goes straight
        // into timestamp.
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
        final boolean _tmpIsApHidden;
        final int _tmp_8;
        _tmp_8 = _cursor.getInt(_cursorIndexOfIsApHidden);
        _tmpIsApHidden = _tmp_8 != 0;
        _item.apHidden = _tmpIsApHidden;
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released even if a column lookup or a read
      // throws, so the query is still returned to the pool.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * The whole list is inserted under one beginTransaction()/setTransactionSuccessful()/endTransaction() sequence. If one row aborts, the exception
   * passes through finally before setTransactionSuccessful() is reached.
   */
  @Override
  public void insertAll(final List<ThingGroupMapping> meshUdidMappingList) {
    // The guard runs once for the whole list, not once per element.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The adapter runs the insert once for each element inside the single transaction. An empty
      // list runs no insert and still commits.
      __insertionAdapterOfMeshUdidMappings.insert(meshUdidMappingList);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Removes only the mapping row that pairs this udid with this groupId and inserts nothing. Zero
   * matching rows is not an error: the delete simply removes nothing and the transaction still
   * commits.
   */
  @Override
  public void replaceMesh(final String udid, final String groupId) {
    __db.assertNotSuspendingTransaction();
    // The shared statement is taken and bound before the transaction begins, and it is handed back
    // only through the release() call in the finally block below.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByUdidAndGroup.acquire();
    int _argIndex = 1;
    if (udid == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, udid);
    }
    // A null udid or groupId binds NULL, and a comparison with NULL matches no row in SQL, so
    // either null makes this call delete nothing.
    _argIndex = 2;
    if (groupId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, groupId);
    }
    __db.beginTransaction();
    try {
      // The delete runs after both arguments are bound, and the statement is handed back through
      // release() in finally whether or not it succeeds.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByUdidAndGroup.release(_stmt);
    }
  }

  /**
   * Clears every row in thing_group_mapping, with the statement returned through release() afterwards.
   */
  @Override
  public void deleteAll() {
    // A single statement removes every row, so there is no per-row loop. An already empty table
    // simply commits with nothing deleted.
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }
}
