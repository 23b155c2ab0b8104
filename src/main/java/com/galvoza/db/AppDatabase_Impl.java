package com.galvoza.db;

import androidx.room.l_2;

import app.db.dao.BridgeDao;
import app.db.dao.MeshDao;
import app.db.dao.MeshDaoImpl;
import app.db.dao.ThingGroupDao;
import app.db.dao.ThingGroupMappingDaoImpl;
import app.db.dao.ThingStateDao;
import app.db.dao.ThingStateDaoImpl;
import app.db.dao.UserGroupDaoImpl;
import app.db.dao.UserMeshDao;
import app.db.dao.UserRoomDaoImpl;
import app.db.dao.UserRoutineDao;
import app.db.dao.UserRoutineDaoImpl;
import app.db.dao.UserThingDao;
import app.db.dao.UserThingDaoImpl;
import requests.PendingRequestDao;
import requests.PendingRequestDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Room database implementation for ten tables. The schema is created in one callback and checked
 * in another, and each DAO is built lazily. Any change to a table has to be made in the create
 * SQL, the drop list, the check in g, the table list in f and the delete list in d, all together.
 */
public final class AppDatabase_Impl extends AppDatabase {
  /**
   * Each DAO field is volatile so the double-checked locking in its getter publishes a fully built
   * instance. Without it, another thread could see a non-null reference to an object that is not
   * yet initialised.
   */
  private volatile PendingRequestDao thingMessagesDao;

  private volatile BridgeDao userRoomDao;

  private volatile UserThingDao userRoutineDao;

  private volatile ThingStateDao userGroupDao;

  private volatile UserRoutineDao userMeshDao;

  private volatile ThingGroupDao groupStateDao;

  private volatile MeshDao pendingRequestDao;

  private volatile UserMeshDao thingGroupMappingDao;

  @Override
  protected y0.c_2 g(androidx.room.a_2 config) {
    final l_2 _openCallback = new l_2(config, new l_2.a_2(36) {
      @Override
      public void a(final y0.b_2 db) {
        db.j("CREATE TABLE IF NOT EXISTS `ThingMessages` (`udid` TEXT NOT NULL, `jsonObject` TEXT, PRIMARY KEY(`udid`))");
        db.j("CREATE TABLE IF NOT EXISTS `PendingRequest` (`requestId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `requestName` TEXT, `requestData` TEXT, `scope` TEXT)");
        db.j("CREATE TABLE IF NOT EXISTS `user_room` (`id` TEXT NOT NULL, `name` TEXT, `space` TEXT, `type` TEXT, PRIMARY KEY(`id`))");
        db.j("CREATE TABLE IF NOT EXISTS `user_things` (`udid` TEXT NOT NULL, `hardware_id` TEXT, `password` TEXT, `f_ver` TEXT, `f_lib_ver` TEXT, `f_cc_ver` TEXT, `ota` INTEGER NOT NULL, `is_virtual` INTEGER NOT NULL, `is_bridge` INTEGER NOT NULL, `room_id` TEXT, `model_id` TEXT, `type` INTEGER NOT NULL, `ssid` TEXT, `model` TEXT, `name` TEXT, `uat` TEXT, `config` TEXT, `config_ver` TEXT, `is_primary_user` INTEGER NOT NULL, `admin_user` INTEGER NOT NULL, `user_wifi_ssid` TEXT, `user_config` TEXT, `group_topic_supported` INTEGER NOT NULL, `group_broadcast_supported` INTEGER NOT NULL, `createdTs` INTEGER NOT NULL, `mesh_id` TEXT, `mesh_supported` INTEGER NOT NULL, `is_ap_hidden` INTEGER NOT NULL, PRIMARY KEY(`udid`))");
        // thing_state shares its key with user_things. ON DELETE CASCADE removes a thing's state
        // row when the thing is deleted, but only while foreign keys are switched on (see d
        // below).
        db.j("CREATE TABLE IF NOT EXISTS `thing_state` (`udid` TEXT NOT NULL, `settings` TEXT, `data` TEXT, `raw` TEXT, `alerts` TEXT, `last_state_ts` TEXT, `connected` INTEGER NOT NULL, `last_conn_state_ts` TEXT, PRIMARY KEY(`udid`), FOREIGN KEY(`udid`) REFERENCES `user_things`(`udid`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        db.j("CREATE TABLE IF NOT EXISTS `user_routine` (`id` TEXT NOT NULL, `name` TEXT, `ico` TEXT, `fav` INTEGER NOT NULL, `schedule` TEXT, `action` TEXT, PRIMARY KEY(`id`))");
        db.j("CREATE TABLE IF NOT EXISTS `user_group` (`id` TEXT NOT NULL, `name` TEXT, `model_id` TEXT, `type` INTEGER NOT NULL, `room_id` TEXT, `config` TEXT, `mesh_id` TEXT, PRIMARY KEY(`id`))");
        // Join table with a composite key (groupId, udid), so a thing can be in a group at most
        // once. A duplicate insert hits the primary key constraint. Rows cascade away when either
        // the group or the thing is deleted.
        db.j("CREATE TABLE IF NOT EXISTS `thing_group_mapping` (`groupId` TEXT NOT NULL, `udid` TEXT NOT NULL, PRIMARY KEY(`groupId`, `udid`), FOREIGN KEY(`groupId`) REFERENCES `user_group`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`udid`) REFERENCES `user_things`(`udid`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // SQLite does not index foreign key child columns on its own. These two indices keep the
        // cascade lookups and the per-column queries from scanning the whole table.
        db.j("CREATE INDEX IF NOT EXISTS `index_thing_group_mapping_udid` ON `thing_group_mapping` (`udid`)");
        db.j("CREATE INDEX IF NOT EXISTS `index_thing_group_mapping_groupId` ON `thing_group_mapping` (`groupId`)");
        db.j("CREATE TABLE IF NOT EXISTS `group_state` (`groupId` TEXT NOT NULL, `settings` TEXT, `ts` TEXT, PRIMARY KEY(`groupId`))");
        db.j("CREATE TABLE IF NOT EXISTS `user_mesh` (`mesh_id` TEXT NOT NULL, `password` TEXT, `name` TEXT, `room_id` TEXT, `home_id` TEXT, `bridges` TEXT, PRIMARY KEY(`mesh_id`))");
        // room_master_table holds the identity hash of the schema, stored in row 42. The literal
        // inserted here is the same string passed as the first hash at the end of this callback;
        // the two must stay identical or the stored schema will not match on the next open.
        db.j("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.j("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a1e20dd5905a3afb936afcf0002449d2')");
      }

      @Override
      public void b(final y0.b_2 db) {
        db.j("DROP TABLE IF EXISTS `ThingMessages`");
        db.j("DROP TABLE IF EXISTS `PendingRequest`");
        db.j("DROP TABLE IF EXISTS `user_room`");
        db.j("DROP TABLE IF EXISTS `user_things`");
        db.j("DROP TABLE IF EXISTS `thing_state`");
        db.j("DROP TABLE IF EXISTS `user_routine`");
        db.j("DROP TABLE IF EXISTS `user_group`");
        db.j("DROP TABLE IF EXISTS `thing_group_mapping`");
        db.j("DROP TABLE IF EXISTS `group_state`");
        db.j("DROP TABLE IF EXISTS `user_mesh`");
        if (AppDatabase_Impl.this.h != null) {
          int _size = AppDatabase_Impl.this.h.size();
          for (int _i = 0; _i < _size; _i++) {
            AppDatabase_Impl.this.h.get(_i).b(db);
          }
        }
      }

      @Override
      protected void c(final y0.b_2 db) {
        if (AppDatabase_Impl.this.h != null) {
          int _size = AppDatabase_Impl.this.h.size();
          for (int _i = 0; _i < _size; _i++) {
            AppDatabase_Impl.this.h.get(_i).a(db);
          }
        }
      }

      @Override
      public void d(final y0.b_2 db) {
        AppDatabase_Impl.this.a = db;
        db.j("PRAGMA foreign_keys = ON");
        AppDatabase_Impl.this.n(db);
        if (AppDatabase_Impl.this.h != null) {
          int _size = AppDatabase_Impl.this.h.size();
          for (int _i = 0; _i < _size; _i++) {
            AppDatabase_Impl.this.h.get(_i).c(db);
          }
        }
      }

      @Override
      public void f(final y0.b_2 db) {
        x0.c_2.a(db);
      }

      @Override
      protected l_2.b_2 g(final y0.b_2 db) {
        // Each column entry holds the name, the SQL type, whether it is NOT NULL, and its position
        // in the primary key (0 if not part of it). The last two values must agree with the CREATE
        // statement; for example, udid is TEXT NOT NULL and the sole key column, so it gets true
        // and 1.
        final HashMap<String, x0.e_2.a_2> _columnsThingMessages = new HashMap<String, x0.e_2.a_2>(2);
        _columnsThingMessages.put("udid", new x0.e_2.a_2("udid", "TEXT", true, 1, null, 1));
        _columnsThingMessages.put("jsonObject", new x0.e_2.a_2("jsonObject", "TEXT", false, 0, null, 1));
        final HashSet<x0.e_2.b_2> _foreignKeysThingMessages = new HashSet<x0.e_2.b_2>(0);
        final HashSet<x0.e_2.d_2> _indicesThingMessages = new HashSet<x0.e_2.d_2>(0);
        final x0.e_2 _infoThingMessages = new x0.e_2("ThingMessages", _columnsThingMessages, _foreignKeysThingMessages, _indicesThingMessages);
        final x0.e_2 _existingThingMessages = x0.e_2.a(db, "ThingMessages");
        if (!_infoThingMessages.equals(_existingThingMessages)) {
          // The class named in this message is only used in the error text. The comparison itself
          // relies solely on the table name and the column, foreign key and index sets.
          return new l_2.b_2(false, "ThingMessages(com.galvoza.db.ThingMessages).\n"
                  + " Expected:\n" + _infoThingMessages + "\n"
                  + " Found:\n" + _existingThingMessages);
        }
        final HashMap<String, x0.e_2.a_2> _columnsPendingRequest = new HashMap<String, x0.e_2.a_2>(4);
        _columnsPendingRequest.put("requestId", new x0.e_2.a_2("requestId", "INTEGER", true, 1, null, 1));
        _columnsPendingRequest.put("requestName", new x0.e_2.a_2("requestName", "TEXT", false, 0, null, 1));
        _columnsPendingRequest.put("requestData", new x0.e_2.a_2("requestData", "TEXT", false, 0, null, 1));
        _columnsPendingRequest.put("scope", new x0.e_2.a_2("scope", "TEXT", false, 0, null, 1));
        final HashSet<x0.e_2.b_2> _foreignKeysPendingRequest = new HashSet<x0.e_2.b_2>(0);
        final HashSet<x0.e_2.d_2> _indicesPendingRequest = new HashSet<x0.e_2.d_2>(0);
        final x0.e_2 _infoPendingRequest = new x0.e_2("PendingRequest", _columnsPendingRequest, _foreignKeysPendingRequest, _indicesPendingRequest);
        final x0.e_2 _existingPendingRequest = x0.e_2.a(db, "PendingRequest");
        if (!_infoPendingRequest.equals(_existingPendingRequest)) {
          return new l_2.b_2(false, "PendingRequest(com.galvoza.db.PendingRequest).\n"
                  + " Expected:\n" + _infoPendingRequest + "\n"
                  + " Found:\n" + _existingPendingRequest);
        }
        final HashMap<String, x0.e_2.a_2> _columnsUserRoom = new HashMap<String, x0.e_2.a_2>(4);
        _columnsUserRoom.put("id", new x0.e_2.a_2("id", "TEXT", true, 1, null, 1));
        _columnsUserRoom.put("name", new x0.e_2.a_2("name", "TEXT", false, 0, null, 1));
        _columnsUserRoom.put("space", new x0.e_2.a_2("space", "TEXT", false, 0, null, 1));
        _columnsUserRoom.put("type", new x0.e_2.a_2("type", "TEXT", false, 0, null, 1));
        final HashSet<x0.e_2.b_2> _foreignKeysUserRoom = new HashSet<x0.e_2.b_2>(0);
        final HashSet<x0.e_2.d_2> _indicesUserRoom = new HashSet<x0.e_2.d_2>(0);
        final x0.e_2 _infoUserRoom = new x0.e_2("user_room", _columnsUserRoom, _foreignKeysUserRoom, _indicesUserRoom);
        final x0.e_2 _existingUserRoom = x0.e_2.a(db, "user_room");
        if (!_infoUserRoom.equals(_existingUserRoom)) {
          return new l_2.b_2(false, "user_room(com.galvoza.db.dbModels.UserRoom).\n"
                  + " Expected:\n" + _infoUserRoom + "\n"
                  + " Found:\n" + _existingUserRoom);
        }
        // The initial capacity 28 is the number of user_things columns. This size is a hint only,
        // so adding a column does not break anything if it is not updated.
        final HashMap<String, x0.e_2.a_2> _columnsUserThings = new HashMap<String, x0.e_2.a_2>(28);
        _columnsUserThings.put("udid", new x0.e_2.a_2("udid", "TEXT", true, 1, null, 1));
        _columnsUserThings.put("hardware_id", new x0.e_2.a_2("hardware_id", "TEXT", false, 0, null, 1));
        _columnsUserThings.put("password", new x0.e_2.a_2("password", "TEXT", false, 0, null, 1));
        _columnsUserThings.put("f_ver", new x0.e_2.a_2("f_ver", "TEXT", false, 0, null, 1));
        _columnsUserThings.put("f_lib_ver", new x0.e_2.a_2("f_lib_ver", "TEXT", false, 0, null, 1));
        _columnsUserThings.put("f_cc_ver", new x0.e_2.a_2("f_cc_ver", "TEXT", false, 0, null, 1));
        // INTEGER columns declared NOT NULL, such as ota and the is_ flags, are marked true here.
        // Leaving one of them false would make the check fail against a table created by the
        // statement above.
        _columnsUserThings.put("ota", new x0.e_2.a_2("ota", "INTEGER", true, 0, null, 1));
        _columnsUserThings.put("is_virtual", new x0.e_2.a_2("is_virtual", "INTEGER", true, 0, null, 1));
        _columnsUserThings.put("is_bridge", new x0.e_2.a_2("is_bridge", "INTEGER", true, 0, null, 1));
        _columnsUserThings.put("room_id", new x0.e_2.a_2("room_id", "TEXT", false, 0, null, 1));
        _columnsUserThings.put("model_id", new x0.e_2.a_2("model_id", "TEXT", false, 0, null, 1));
        _columnsUserThings.put("type", new x0.e_2.a_2("type", "INTEGER", true, 0, null, 1));
        _columnsUserThings.put("ssid", new x0.e_2.a_2("ssid", "TEXT", false, 0, null, 1));
        _columnsUserThings.put("model", new x0.e_2.a_2("model", "TEXT", false, 0, null, 1));
        _columnsUserThings.put("name", new x0.e_2.a_2("name", "TEXT", false, 0, null, 1));
        _columnsUserThings.put("uat", new x0.e_2.a_2("uat", "TEXT", false, 0, null, 1));
        _columnsUserThings.put("config", new x0.e_2.a_2("config", "TEXT", false, 0, null, 1));
        _columnsUserThings.put("config_ver", new x0.e_2.a_2("config_ver", "TEXT", false, 0, null, 1));
        _columnsUserThings.put("is_primary_user", new x0.e_2.a_2("is_primary_user", "INTEGER", true, 0, null, 1));
        _columnsUserThings.put("admin_user", new x0.e_2.a_2("admin_user", "INTEGER", true, 0, null, 1));
        _columnsUserThings.put("user_wifi_ssid", new x0.e_2.a_2("user_wifi_ssid", "TEXT", false, 0, null, 1));
        _columnsUserThings.put("user_config", new x0.e_2.a_2("user_config", "TEXT", false, 0, null, 1));
        _columnsUserThings.put("group_topic_supported", new x0.e_2.a_2("group_topic_supported", "INTEGER", true, 0, null, 1));
        _columnsUserThings.put("group_broadcast_supported", new x0.e_2.a_2("group_broadcast_supported", "INTEGER", true, 0, null, 1));
        _columnsUserThings.put("createdTs", new x0.e_2.a_2("createdTs", "INTEGER", true, 0, null, 1));
        _columnsUserThings.put("mesh_id", new x0.e_2.a_2("mesh_id", "TEXT", false, 0, null, 1));
        _columnsUserThings.put("mesh_supported", new x0.e_2.a_2("mesh_supported", "INTEGER", true, 0, null, 1));
        _columnsUserThings.put("is_ap_hidden", new x0.e_2.a_2("is_ap_hidden", "INTEGER", true, 0, null, 1));
        final HashSet<x0.e_2.b_2> _foreignKeysUserThings = new HashSet<x0.e_2.b_2>(0);
        final HashSet<x0.e_2.d_2> _indicesUserThings = new HashSet<x0.e_2.d_2>(0);
        final x0.e_2 _infoUserThings = new x0.e_2("user_things", _columnsUserThings, _foreignKeysUserThings, _indicesUserThings);
        final x0.e_2 _existingUserThings = x0.e_2.a(db, "user_things");
        if (!_infoUserThings.equals(_existingUserThings)) {
          return new l_2.b_2(false, "user_things(com.galvoza.db.dbModels.SmartThing).\n"
                  + " Expected:\n" + _infoUserThings + "\n"
                  + " Found:\n" + _existingUserThings);
        }
        final HashMap<String, x0.e_2.a_2> _columnsThingState = new HashMap<String, x0.e_2.a_2>(8);
        _columnsThingState.put("udid", new x0.e_2.a_2("udid", "TEXT", true, 1, null, 1));
        _columnsThingState.put("settings", new x0.e_2.a_2("settings", "TEXT", false, 0, null, 1));
        _columnsThingState.put("data", new x0.e_2.a_2("data", "TEXT", false, 0, null, 1));
        _columnsThingState.put("raw", new x0.e_2.a_2("raw", "TEXT", false, 0, null, 1));
        _columnsThingState.put("alerts", new x0.e_2.a_2("alerts", "TEXT", false, 0, null, 1));
        _columnsThingState.put("last_state_ts", new x0.e_2.a_2("last_state_ts", "TEXT", false, 0, null, 1));
        _columnsThingState.put("connected", new x0.e_2.a_2("connected", "INTEGER", true, 0, null, 1));
        _columnsThingState.put("last_conn_state_ts", new x0.e_2.a_2("last_conn_state_ts", "TEXT", false, 0, null, 1));
        final HashSet<x0.e_2.b_2> _foreignKeysThingState = new HashSet<x0.e_2.b_2>(1);
        // The arguments give the parent table, the ON DELETE action, the ON UPDATE action, the
        // child columns and the parent columns. They must mirror the FOREIGN KEY clause in the
        // thing_state create statement, or the check fails.
        _foreignKeysThingState.add(new x0.e_2.b_2("user_things", "CASCADE", "NO ACTION", Arrays.asList("udid"), Arrays.asList("udid")));
        final HashSet<x0.e_2.d_2> _indicesThingState = new HashSet<x0.e_2.d_2>(0);
        final x0.e_2 _infoThingState = new x0.e_2("thing_state", _columnsThingState, _foreignKeysThingState, _indicesThingState);
        final x0.e_2 _existingThingState = x0.e_2.a(db, "thing_state");
        if (!_infoThingState.equals(_existingThingState)) {
          return new l_2.b_2(false, "thing_state(com.galvoza.db.dbModels.ThingState).\n"
                  + " Expected:\n" + _infoThingState + "\n"
                  + " Found:\n" + _existingThingState);
        }
        final HashMap<String, x0.e_2.a_2> _columnsUserRoutine = new HashMap<String, x0.e_2.a_2>(6);
        _columnsUserRoutine.put("id", new x0.e_2.a_2("id", "TEXT", true, 1, null, 1));
        _columnsUserRoutine.put("name", new x0.e_2.a_2("name", "TEXT", false, 0, null, 1));
        _columnsUserRoutine.put("ico", new x0.e_2.a_2("ico", "TEXT", false, 0, null, 1));
        _columnsUserRoutine.put("fav", new x0.e_2.a_2("fav", "INTEGER", true, 0, null, 1));
        _columnsUserRoutine.put("schedule", new x0.e_2.a_2("schedule", "TEXT", false, 0, null, 1));
        _columnsUserRoutine.put("action", new x0.e_2.a_2("action", "TEXT", false, 0, null, 1));
        final HashSet<x0.e_2.b_2> _foreignKeysUserRoutine = new HashSet<x0.e_2.b_2>(0);
        final HashSet<x0.e_2.d_2> _indicesUserRoutine = new HashSet<x0.e_2.d_2>(0);
        final x0.e_2 _infoUserRoutine = new x0.e_2("user_routine", _columnsUserRoutine, _foreignKeysUserRoutine, _indicesUserRoutine);
        final x0.e_2 _existingUserRoutine = x0.e_2.a(db, "user_routine");
        if (!_infoUserRoutine.equals(_existingUserRoutine)) {
          return new l_2.b_2(false, "user_routine(com.galvoza.db.dbModels.UserRoutine).\n"
                  + " Expected:\n" + _infoUserRoutine + "\n"
                  + " Found:\n" + _existingUserRoutine);
        }
        final HashMap<String, x0.e_2.a_2> _columnsUserGroup = new HashMap<String, x0.e_2.a_2>(7);
        _columnsUserGroup.put("id", new x0.e_2.a_2("id", "TEXT", true, 1, null, 1));
        _columnsUserGroup.put("name", new x0.e_2.a_2("name", "TEXT", false, 0, null, 1));
        _columnsUserGroup.put("model_id", new x0.e_2.a_2("model_id", "TEXT", false, 0, null, 1));
        _columnsUserGroup.put("type", new x0.e_2.a_2("type", "INTEGER", true, 0, null, 1));
        _columnsUserGroup.put("room_id", new x0.e_2.a_2("room_id", "TEXT", false, 0, null, 1));
        _columnsUserGroup.put("config", new x0.e_2.a_2("config", "TEXT", false, 0, null, 1));
        _columnsUserGroup.put("mesh_id", new x0.e_2.a_2("mesh_id", "TEXT", false, 0, null, 1));
        final HashSet<x0.e_2.b_2> _foreignKeysUserGroup = new HashSet<x0.e_2.b_2>(0);
        final HashSet<x0.e_2.d_2> _indicesUserGroup = new HashSet<x0.e_2.d_2>(0);
        final x0.e_2 _infoUserGroup = new x0.e_2("user_group", _columnsUserGroup, _foreignKeysUserGroup, _indicesUserGroup);
        final x0.e_2 _existingUserGroup = x0.e_2.a(db, "user_group");
        if (!_infoUserGroup.equals(_existingUserGroup)) {
          return new l_2.b_2(false, "user_group(com.galvoza.db.dbModels.UserGroup).\n"
                  + " Expected:\n" + _infoUserGroup + "\n"
                  + " Found:\n" + _existingUserGroup);
        }
        final HashMap<String, x0.e_2.a_2> _columnsThingGroupMapping = new HashMap<String, x0.e_2.a_2>(2);
        _columnsThingGroupMapping.put("groupId", new x0.e_2.a_2("groupId", "TEXT", true, 1, null, 1));
        // udid is the second key column (position 2) and groupId the first. This follows the
        // PRIMARY KEY(`groupId`, `udid`) order, so swapping them in the create SQL means swapping
        // these positions too.
        _columnsThingGroupMapping.put("udid", new x0.e_2.a_2("udid", "TEXT", true, 2, null, 1));
        final HashSet<x0.e_2.b_2> _foreignKeysThingGroupMapping = new HashSet<x0.e_2.b_2>(2);
        _foreignKeysThingGroupMapping.add(new x0.e_2.b_2("user_group", "CASCADE", "NO ACTION", Arrays.asList("groupId"), Arrays.asList("id")));
        _foreignKeysThingGroupMapping.add(new x0.e_2.b_2("user_things", "CASCADE", "NO ACTION", Arrays.asList("udid"), Arrays.asList("udid")));
        // Both indices are non-unique single-column indices. Their names must match the CREATE
        // INDEX statements exactly, because the comparison includes index names.
        final HashSet<x0.e_2.d_2> _indicesThingGroupMapping = new HashSet<x0.e_2.d_2>(2);
        _indicesThingGroupMapping.add(new x0.e_2.d_2("index_thing_group_mapping_udid", false, Arrays.asList("udid")));
        _indicesThingGroupMapping.add(new x0.e_2.d_2("index_thing_group_mapping_groupId", false, Arrays.asList("groupId")));
        final x0.e_2 _infoThingGroupMapping = new x0.e_2("thing_group_mapping", _columnsThingGroupMapping, _foreignKeysThingGroupMapping, _indicesThingGroupMapping);
        final x0.e_2 _existingThingGroupMapping = x0.e_2.a(db, "thing_group_mapping");
        if (!_infoThingGroupMapping.equals(_existingThingGroupMapping)) {
          return new l_2.b_2(false, "thing_group_mapping(com.galvoza.db.dbModels.ThingGroupMapping).\n"
                  + " Expected:\n" + _infoThingGroupMapping + "\n"
                  + " Found:\n" + _existingThingGroupMapping);
        }
        final HashMap<String, x0.e_2.a_2> _columnsGroupState = new HashMap<String, x0.e_2.a_2>(3);
        _columnsGroupState.put("groupId", new x0.e_2.a_2("groupId", "TEXT", true, 1, null, 1));
        _columnsGroupState.put("settings", new x0.e_2.a_2("settings", "TEXT", false, 0, null, 1));
        _columnsGroupState.put("ts", new x0.e_2.a_2("ts", "TEXT", false, 0, null, 1));
        final HashSet<x0.e_2.b_2> _foreignKeysGroupState = new HashSet<x0.e_2.b_2>(0);
        final HashSet<x0.e_2.d_2> _indicesGroupState = new HashSet<x0.e_2.d_2>(0);
        final x0.e_2 _infoGroupState = new x0.e_2("group_state", _columnsGroupState, _foreignKeysGroupState, _indicesGroupState);
        final x0.e_2 _existingGroupState = x0.e_2.a(db, "group_state");
        if (!_infoGroupState.equals(_existingGroupState)) {
          return new l_2.b_2(false, "group_state(com.galvoza.db.dbModels.GroupState).\n"
                  + " Expected:\n" + _infoGroupState + "\n"
                  + " Found:\n" + _existingGroupState);
        }
        final HashMap<String, x0.e_2.a_2> _columnsUserMesh = new HashMap<String, x0.e_2.a_2>(6);
        _columnsUserMesh.put("mesh_id", new x0.e_2.a_2("mesh_id", "TEXT", true, 1, null, 1));
        _columnsUserMesh.put("password", new x0.e_2.a_2("password", "TEXT", false, 0, null, 1));
        _columnsUserMesh.put("name", new x0.e_2.a_2("name", "TEXT", false, 0, null, 1));
        _columnsUserMesh.put("room_id", new x0.e_2.a_2("room_id", "TEXT", false, 0, null, 1));
        _columnsUserMesh.put("home_id", new x0.e_2.a_2("home_id", "TEXT", false, 0, null, 1));
        _columnsUserMesh.put("bridges", new x0.e_2.a_2("bridges", "TEXT", false, 0, null, 1));
        final HashSet<x0.e_2.b_2> _foreignKeysUserMesh = new HashSet<x0.e_2.b_2>(0);
        final HashSet<x0.e_2.d_2> _indicesUserMesh = new HashSet<x0.e_2.d_2>(0);
        final x0.e_2 _infoUserMesh = new x0.e_2("user_mesh", _columnsUserMesh, _foreignKeysUserMesh, _indicesUserMesh);
        final x0.e_2 _existingUserMesh = x0.e_2.a(db, "user_mesh");
        if (!_infoUserMesh.equals(_existingUserMesh)) {
          return new l_2.b_2(false, "user_mesh(com.galvoza.db.dbModels.UserMesh).\n"
                  + " Expected:\n" + _infoUserMesh + "\n"
                  + " Found:\n" + _existingUserMesh);
        }
        // Reached only if every one of the ten tables matched.
        return new l_2.b_2(true, null);
      }

      @Override
      public void e(final y0.b_2 db) {
      }
    }, "a1e20dd5905a3afb936afcf0002449d2", "b426b77f372121cca288cf042085ec78");
    // Wraps the open callback in a helper configuration, using the name and context values taken
    // from config. The helper factory in config builds the actual helper.
    final y0.c_2.b_2 _sqliteConfig = y0.c_2.b_2.a(config.b)
        .c(config.c)
        .b(_openCallback)
        .a();
    final y0.c_2 _helper = config.a.a(_sqliteConfig);
    return _helper;
  }

  @Override
  protected androidx.room.g_2 f() {
    // No shadow tables and no views are declared, so both maps stay empty.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Lists every table that the change tracker watches. A table left out of this list would not
    // trigger observers when its rows change.
    return new androidx.room.g_2(this, _shadowTablesMap, _viewTables, "ThingMessages","PendingRequest","user_room","user_things","thing_state","user_routine","user_group","thing_group_mapping","group_state","user_mesh");
  }

  @Override
  public void d() {
    super.a();
    final y0.b_2 _db = super.j().b();
    try {
      super.c();
      // Defers foreign key checks until commit, so the tables can be deleted in list order even
      // though user_things is cleared before its child tables thing_state and thing_group_mapping.
      // The deferral lasts only for this transaction.
      _db.j("PRAGMA defer_foreign_keys = TRUE");
      _db.j("DELETE FROM `ThingMessages`");
      _db.j("DELETE FROM `PendingRequest`");
      _db.j("DELETE FROM `user_room`");
      _db.j("DELETE FROM `user_things`");
      _db.j("DELETE FROM `thing_state`");
      _db.j("DELETE FROM `user_routine`");
      _db.j("DELETE FROM `user_group`");
      _db.j("DELETE FROM `thing_group_mapping`");
      _db.j("DELETE FROM `group_state`");
      _db.j("DELETE FROM `user_mesh`");
      // Marks the transaction successful. If any DELETE throws, this is skipped and the finally
      // block ends the transaction without committing.
      super.s();
    } finally {
      // Ends the transaction before the checkpoint and VACUUM run. VACUUM cannot run inside an
      // open transaction.
      super.h();
      // Writes WAL pages back into the main file so the following VACUUM can shrink the file. The
      // cursor returned by the query is closed at once.
      _db.z("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM runs only when _db.M() is false.
      if (!_db.M()) {
        _db.j("VACUUM");
      }
    }
  }

  @Override
  public MeshDao getThingDao() {
    if (pendingRequestDao != null) {
      return pendingRequestDao;
    } else {
      synchronized(this) {
        if(pendingRequestDao == null) {
          pendingRequestDao = new MeshDaoImpl(this);
        }
        return pendingRequestDao;
      }
    }
  }

  @Override
  public PendingRequestDao getPendingRequestDao() {
    if (thingMessagesDao != null) {
      return thingMessagesDao;
    } else {
      synchronized(this) {
        if(thingMessagesDao == null) {
          thingMessagesDao = new PendingRequestDaoImpl(this);
        }
        return thingMessagesDao;
      }
    }
  }

  @Override
  public BridgeDao getGroupDao() {
    if (userRoomDao != null) {
      return userRoomDao;
    } else {
      synchronized(this) {
        if(userRoomDao == null) {
          userRoomDao = new UserRoomDaoImpl(this);
        }
        return userRoomDao;
      }
    }
  }

  @Override
  public UserThingDao getAccountDao() {
    if (userRoutineDao != null) {
      return userRoutineDao;
    } else {
      synchronized(this) {
        if(userRoutineDao == null) {
          userRoutineDao = new UserThingDaoImpl(this);
        }
        return userRoutineDao;
      }
    }
  }

  @Override
  public ThingStateDao getEntityDao() {
    if (userGroupDao != null) {
      return userGroupDao;
    } else {
      synchronized(this) {
        if(userGroupDao == null) {
          userGroupDao = new ThingStateDaoImpl(this);
        }
        return userGroupDao;
      }
    }
  }

  @Override
  public UserRoutineDao getSceneDao() {
    if (userMeshDao != null) {
      return userMeshDao;
    } else {
      synchronized(this) {
        if(userMeshDao == null) {
          userMeshDao = new UserRoutineDaoImpl(this);
        }
        return userMeshDao;
      }
    }
  }

  @Override
  public ThingGroupDao getDeviceDao() {
    if (groupStateDao != null) {
      return groupStateDao;
    } else {
      synchronized(this) {
        if(groupStateDao == null) {
          groupStateDao = new UserGroupDaoImpl(this);
        }
        return groupStateDao;
      }
    }
  }

  @Override
  public UserMeshDao getComponentDao() {
    if (thingGroupMappingDao != null) {
      return thingGroupMappingDao;
    } else {
      synchronized(this) {
        if(thingGroupMappingDao == null) {
          thingGroupMappingDao = new ThingGroupMappingDaoImpl(this);
        }
        return thingGroupMappingDao;
      }
    }
  }
}
