/*
 * Builds and checks the SQLite schema behind the app's Room database and hands out the DAO objects
 * that read and write it. Room drives the open: createOpenHelper wires a RoomOpenHelper delegate
 * whose callbacks create tables on a new file, drop them on a destructive migration, turn on
 * foreign keys at each open and compare the live schema against the expected one. The invalidation
 * tracker gets the same table names so observers learn of writes, and clearAllTables empties them
 * in one transaction. Each DAO getter caches its instance in a volatile field shared by every
 * caller of this database object.
 */
package com.galvoza.db;

import androidx.room.RoomOpenHelper;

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
import pending.store.PendingRequestDao;
import pending.store.RoomPendingRequestDao;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Room database implementation for ten tables. The schema is created in one callback and checked
 * in another, and each DAO is built lazily. Any change to a table has to be made in the create
 * SQL, the drop list, the check in onValidateSchema, the table list in createInvalidationTracker and the delete list
 * in clearAllTables, all together.
 */
public final class AppDatabase_Impl extends AppDatabase {
  /**
   * Cached by getPendingRequestDao. It is volatile so that a DAO built under the lock by one
   * thread is seen fully built by threads that read the field without locking.
   */
  private volatile PendingRequestDao pendingRequestDao;

  /**
   * Set once by roomDao and null until its first call. The same volatile rule applies to each DAO
   * field below.
   */
  private volatile BridgeDao userRoomDao;

  private volatile UserThingDao userThingDao;

  private volatile ThingStateDao thingStateDao;

  private volatile UserRoutineDao userRoutineDao;

  private volatile ThingGroupDao thingGroupDao;

  private volatile MeshDao meshDao;

  /**
   * Cached by groupThingDao, which fills it with a ThingGroupMappingDaoImpl.
   */
  private volatile UserMeshDao thingGroupMappingDao;

  @Override
  protected androidx.sqlite.db.SupportSQLiteOpenHelper createOpenHelper(androidx.room.DatabaseConfiguration config) {
    // The number passed to Delegate is the schema version Room records in the file. The two
    // strings at the end of this call are compared by RoomOpenHelper with the hash stored in
    // room_master_table. The first must stay identical to the value inserted in createAllTables,
    // or an existing database will not open.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(36) {
      // Runs on a new database file, and after dropAllTables on a destructive migration. IF NOT
      // EXISTS means a repeated run leaves existing tables and their rows untouched.
      @Override
      public void createAllTables(final androidx.sqlite.db.SupportSQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `ThingMessages` (`udid` TEXT NOT NULL, `jsonObject` TEXT, PRIMARY KEY(`udid`))");
        // Because of AUTOINCREMENT, requestId values from deleted rows are not handed out again.
        // Ids keep rising even after the table is emptied by a DELETE.
        db.execSQL("CREATE TABLE IF NOT EXISTS `PendingRequest` (`requestId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `requestName` TEXT, `requestData` TEXT, `scope` TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `user_room` (`id` TEXT NOT NULL, `name` TEXT, `space` TEXT, `type` TEXT, PRIMARY KEY(`id`))");
        // Every INTEGER column here is NOT NULL, and every TEXT column except udid may hold null.
        // onValidateSchema expects exactly these 28 columns with the same types and nullability.
        db.execSQL("CREATE TABLE IF NOT EXISTS `user_things` (`udid` TEXT NOT NULL, `hardware_id` TEXT, `password` TEXT, `f_ver` TEXT, `f_lib_ver` TEXT, `f_cc_ver` TEXT, `ota` INTEGER NOT NULL, `is_virtual` INTEGER NOT NULL, `is_bridge` INTEGER NOT NULL, `room_id` TEXT, `model_id` TEXT, `type` INTEGER NOT NULL, `ssid` TEXT, `model` TEXT, `name` TEXT, `uat` TEXT, `config` TEXT, `config_ver` TEXT, `is_primary_user` INTEGER NOT NULL, `admin_user` INTEGER NOT NULL, `user_wifi_ssid` TEXT, `user_config` TEXT, `group_topic_supported` INTEGER NOT NULL, `group_broadcast_supported` INTEGER NOT NULL, `createdTs` INTEGER NOT NULL, `mesh_id` TEXT, `mesh_supported` INTEGER NOT NULL, `is_ap_hidden` INTEGER NOT NULL, PRIMARY KEY(`udid`))");
        // thing_state shares its key with user_things. ON DELETE CASCADE removes a thing's state
        // row when the thing is deleted, but only while foreign keys are switched on (see onOpen
        // below).
        db.execSQL("CREATE TABLE IF NOT EXISTS `thing_state` (`udid` TEXT NOT NULL, `settings` TEXT, `data` TEXT, `raw` TEXT, `alerts` TEXT, `last_state_ts` TEXT, `connected` INTEGER NOT NULL, `last_conn_state_ts` TEXT, PRIMARY KEY(`udid`), FOREIGN KEY(`udid`) REFERENCES `user_things`(`udid`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // fav is the only NOT NULL column besides the id. The other routine fields are nullable
        // TEXT.
        db.execSQL("CREATE TABLE IF NOT EXISTS `user_routine` (`id` TEXT NOT NULL, `name` TEXT, `ico` TEXT, `fav` INTEGER NOT NULL, `schedule` TEXT, `action` TEXT, PRIMARY KEY(`id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `user_group` (`id` TEXT NOT NULL, `name` TEXT, `model_id` TEXT, `type` INTEGER NOT NULL, `room_id` TEXT, `config` TEXT, `mesh_id` TEXT, PRIMARY KEY(`id`))");
        // A mapping row is keyed on the pair, so a thing can belong to many groups but only once
        // to each. Deleting either the group or the thing removes the row through the cascades,
        // which fire only with foreign keys on.
        db.execSQL("CREATE TABLE IF NOT EXISTS `thing_group_mapping` (`groupId` TEXT NOT NULL, `udid` TEXT NOT NULL, PRIMARY KEY(`groupId`, `udid`), FOREIGN KEY(`groupId`) REFERENCES `user_group`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`udid`) REFERENCES `user_things`(`udid`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Indexes on each foreign-key column let cascades and lookups by udid or groupId find
        // mapping rows without scanning the table. Their names must match the Index entries in
        // onValidateSchema.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_thing_group_mapping_udid` ON `thing_group_mapping` (`udid`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_thing_group_mapping_groupId` ON `thing_group_mapping` (`groupId`)");
        // group_state has no foreign key to user_group, so its rows are not removed when a group
        // is deleted.
        db.execSQL("CREATE TABLE IF NOT EXISTS `group_state` (`groupId` TEXT NOT NULL, `settings` TEXT, `ts` TEXT, PRIMARY KEY(`groupId`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `user_mesh` (`mesh_id` TEXT NOT NULL, `password` TEXT, `name` TEXT, `room_id` TEXT, `home_id` TEXT, `bridges` TEXT, PRIMARY KEY(`mesh_id`))");
        // This is Room's own bookkeeping table. It appears in neither the drop list, the tracker
        // list nor clearAllTables.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The fixed id keeps a single row, so INSERT OR REPLACE overwrites the stored hash instead
        // of adding a second one.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a1e20dd5905a3afb936afcf0002449d2')");
      }

      // Used for a destructive migration. It removes the ten app tables but leaves
      // room_master_table, whose row createAllTables then replaces.
      @Override
      public void dropAllTables(final androidx.sqlite.db.SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `ThingMessages`");
        db.execSQL("DROP TABLE IF EXISTS `PendingRequest`");
        db.execSQL("DROP TABLE IF EXISTS `user_room`");
        db.execSQL("DROP TABLE IF EXISTS `user_things`");
        db.execSQL("DROP TABLE IF EXISTS `thing_state`");
        db.execSQL("DROP TABLE IF EXISTS `user_routine`");
        db.execSQL("DROP TABLE IF EXISTS `user_group`");
        db.execSQL("DROP TABLE IF EXISTS `thing_group_mapping`");
        db.execSQL("DROP TABLE IF EXISTS `group_state`");
        db.execSQL("DROP TABLE IF EXISTS `user_mesh`");
        // Registered callbacks are told in list order, after the tables are gone. The null check
        // skips notification when no list was set.
        if (AppDatabase_Impl.this.mCallbacks != null) {
          int _size = AppDatabase_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            AppDatabase_Impl.this.mCallbacks.get(_i).onDestructiveMigration(db);
          }
        }
      }

      // Runs after createAllTables on a new file and passes the database to each registered
      // callback in order.
      @Override
      public void onCreate(final androidx.sqlite.db.SupportSQLiteDatabase db) {
        if (AppDatabase_Impl.this.mCallbacks != null) {
          int _size = AppDatabase_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            AppDatabase_Impl.this.mCallbacks.get(_i).onCreate(db);
          }
        }
      }

      // Runs each time the database is opened, not just when it is created.
      @Override
      public void onOpen(final androidx.sqlite.db.SupportSQLiteDatabase db) {
        // Stored first so that the invalidation tracker and the callbacks below can reach the open
        // connection through this object.
        AppDatabase_Impl.this.mDatabase = db;
        db.execSQL("PRAGMA foreign_keys = ON");
        // Sets up change tracking on this connection for the tables listed in
        // createInvalidationTracker.
        AppDatabase_Impl.this.internalInitInvalidationTracker(db);
        if (AppDatabase_Impl.this.mCallbacks != null) {
          int _size = AppDatabase_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            AppDatabase_Impl.this.mCallbacks.get(_i).onOpen(db);
          }
        }
      }

      // Runs before Room applies migrations and removes any triggers Room keeps to sync full-text
      // tables.
      @Override
      public void onPreMigrate(final androidx.sqlite.db.SupportSQLiteDatabase db) {
        androidx.room.util.DBUtil.dropFtsSyncTriggers(db);
      }

      // Builds the expected shape of each table, reads the actual shape from the file and compares
      // them one table at a time. It returns at the first mismatch, so a failure names only that
      // table, and Room then refuses to open the database. Only the ten app tables are checked.
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(final androidx.sqlite.db.SupportSQLiteDatabase db) {
        // The map capacity equals the column count, 2 here. It only sizes the map and limits
        // nothing.
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsThingMessages = new HashMap<String, androidx.room.util.TableInfo.Column>(2);
        // Column arguments are name, declared type, not-null flag, position in the primary key (0
        // when not part of it) and where the definition came from. Here udid is NOT NULL and the
        // first and only key column, matching PRIMARY KEY(`udid`).
        _columnsThingMessages.put("udid", new androidx.room.util.TableInfo.Column("udid", "TEXT", true, 1, null, 1));
        _columnsThingMessages.put("jsonObject", new androidx.room.util.TableInfo.Column("jsonObject", "TEXT", false, 0, null, 1));
        final HashSet<androidx.room.util.TableInfo.ForeignKey> _foreignKeysThingMessages = new HashSet<androidx.room.util.TableInfo.ForeignKey>(0);
        final HashSet<androidx.room.util.TableInfo.Index> _indicesThingMessages = new HashSet<androidx.room.util.TableInfo.Index>(0);
        final androidx.room.util.TableInfo _infoThingMessages = new androidx.room.util.TableInfo("ThingMessages", _columnsThingMessages, _foreignKeysThingMessages, _indicesThingMessages);
        // Reads the table as it exists on disk, which reflects whatever a migration produced.
        final androidx.room.util.TableInfo _existingThingMessages = androidx.room.util.TableInfo.read(db, "ThingMessages");
        // Equality covers the table name, its columns and its foreign keys. Drift in any of them,
        // such as a dropped NOT NULL, fails the check.
        if (!_infoThingMessages.equals(_existingThingMessages)) {
          // The message pairs the table with a class name and prints both descriptions. This is
          // what shows up when a migration leaves the table in the wrong shape.
          return new RoomOpenHelper.ValidationResult(false, "ThingMessages(com.galvoza.db.ThingMessages).\n"
                  + " Expected:\n" + _infoThingMessages + "\n"
                  + " Found:\n" + _existingThingMessages);
        }
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsPendingRequest = new HashMap<String, androidx.room.util.TableInfo.Column>(4);
        _columnsPendingRequest.put("requestId", new androidx.room.util.TableInfo.Column("requestId", "INTEGER", true, 1, null, 1));
        _columnsPendingRequest.put("requestName", new androidx.room.util.TableInfo.Column("requestName", "TEXT", false, 0, null, 1));
        _columnsPendingRequest.put("requestData", new androidx.room.util.TableInfo.Column("requestData", "TEXT", false, 0, null, 1));
        _columnsPendingRequest.put("scope", new androidx.room.util.TableInfo.Column("scope", "TEXT", false, 0, null, 1));
        final HashSet<androidx.room.util.TableInfo.ForeignKey> _foreignKeysPendingRequest = new HashSet<androidx.room.util.TableInfo.ForeignKey>(0);
        final HashSet<androidx.room.util.TableInfo.Index> _indicesPendingRequest = new HashSet<androidx.room.util.TableInfo.Index>(0);
        final androidx.room.util.TableInfo _infoPendingRequest = new androidx.room.util.TableInfo("PendingRequest", _columnsPendingRequest, _foreignKeysPendingRequest, _indicesPendingRequest);
        final androidx.room.util.TableInfo _existingPendingRequest = androidx.room.util.TableInfo.read(db, "PendingRequest");
        if (!_infoPendingRequest.equals(_existingPendingRequest)) {
          return new RoomOpenHelper.ValidationResult(false, "PendingRequest(com.galvoza.db.PendingRequest).\n"
                  + " Expected:\n" + _infoPendingRequest + "\n"
                  + " Found:\n" + _existingPendingRequest);
        }
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsUserRoom = new HashMap<String, androidx.room.util.TableInfo.Column>(4);
        _columnsUserRoom.put("id", new androidx.room.util.TableInfo.Column("id", "TEXT", true, 1, null, 1));
        _columnsUserRoom.put("name", new androidx.room.util.TableInfo.Column("name", "TEXT", false, 0, null, 1));
        _columnsUserRoom.put("space", new androidx.room.util.TableInfo.Column("space", "TEXT", false, 0, null, 1));
        _columnsUserRoom.put("type", new androidx.room.util.TableInfo.Column("type", "TEXT", false, 0, null, 1));
        final HashSet<androidx.room.util.TableInfo.ForeignKey> _foreignKeysUserRoom = new HashSet<androidx.room.util.TableInfo.ForeignKey>(0);
        final HashSet<androidx.room.util.TableInfo.Index> _indicesUserRoom = new HashSet<androidx.room.util.TableInfo.Index>(0);
        final androidx.room.util.TableInfo _infoUserRoom = new androidx.room.util.TableInfo("user_room", _columnsUserRoom, _foreignKeysUserRoom, _indicesUserRoom);
        final androidx.room.util.TableInfo _existingUserRoom = androidx.room.util.TableInfo.read(db, "user_room");
        if (!_infoUserRoom.equals(_existingUserRoom)) {
          return new RoomOpenHelper.ValidationResult(false, "user_room(com.galvoza.db.dbModels.UserRoom).\n"
                  + " Expected:\n" + _infoUserRoom + "\n"
                  + " Found:\n" + _existingUserRoom);
        }
        // user_things has 28 columns. A column added to its CREATE statement needs a matching put
        // here too, or validation fails on every new file.
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsUserThings = new HashMap<String, androidx.room.util.TableInfo.Column>(28);
        _columnsUserThings.put("udid", new androidx.room.util.TableInfo.Column("udid", "TEXT", true, 1, null, 1));
        _columnsUserThings.put("hardware_id", new androidx.room.util.TableInfo.Column("hardware_id", "TEXT", false, 0, null, 1));
        _columnsUserThings.put("password", new androidx.room.util.TableInfo.Column("password", "TEXT", false, 0, null, 1));
        _columnsUserThings.put("f_ver", new androidx.room.util.TableInfo.Column("f_ver", "TEXT", false, 0, null, 1));
        _columnsUserThings.put("f_lib_ver", new androidx.room.util.TableInfo.Column("f_lib_ver", "TEXT", false, 0, null, 1));
        _columnsUserThings.put("f_cc_ver", new androidx.room.util.TableInfo.Column("f_cc_ver", "TEXT", false, 0, null, 1));
        // INTEGER columns carry true for not-null, matching NOT NULL in the CREATE statement. A
        // mismatch in this flag alone fails validation.
        _columnsUserThings.put("ota", new androidx.room.util.TableInfo.Column("ota", "INTEGER", true, 0, null, 1));
        _columnsUserThings.put("is_virtual", new androidx.room.util.TableInfo.Column("is_virtual", "INTEGER", true, 0, null, 1));
        _columnsUserThings.put("is_bridge", new androidx.room.util.TableInfo.Column("is_bridge", "INTEGER", true, 0, null, 1));
        _columnsUserThings.put("room_id", new androidx.room.util.TableInfo.Column("room_id", "TEXT", false, 0, null, 1));
        _columnsUserThings.put("model_id", new androidx.room.util.TableInfo.Column("model_id", "TEXT", false, 0, null, 1));
        _columnsUserThings.put("type", new androidx.room.util.TableInfo.Column("type", "INTEGER", true, 0, null, 1));
        _columnsUserThings.put("ssid", new androidx.room.util.TableInfo.Column("ssid", "TEXT", false, 0, null, 1));
        _columnsUserThings.put("model", new androidx.room.util.TableInfo.Column("model", "TEXT", false, 0, null, 1));
        _columnsUserThings.put("name", new androidx.room.util.TableInfo.Column("name", "TEXT", false, 0, null, 1));
        _columnsUserThings.put("uat", new androidx.room.util.TableInfo.Column("uat", "TEXT", false, 0, null, 1));
        _columnsUserThings.put("config", new androidx.room.util.TableInfo.Column("config", "TEXT", false, 0, null, 1));
        _columnsUserThings.put("config_ver", new androidx.room.util.TableInfo.Column("config_ver", "TEXT", false, 0, null, 1));
        _columnsUserThings.put("is_primary_user", new androidx.room.util.TableInfo.Column("is_primary_user", "INTEGER", true, 0, null, 1));
        _columnsUserThings.put("admin_user", new androidx.room.util.TableInfo.Column("admin_user", "INTEGER", true, 0, null, 1));
        _columnsUserThings.put("user_wifi_ssid", new androidx.room.util.TableInfo.Column("user_wifi_ssid", "TEXT", false, 0, null, 1));
        _columnsUserThings.put("user_config", new androidx.room.util.TableInfo.Column("user_config", "TEXT", false, 0, null, 1));
        _columnsUserThings.put("group_topic_supported", new androidx.room.util.TableInfo.Column("group_topic_supported", "INTEGER", true, 0, null, 1));
        _columnsUserThings.put("group_broadcast_supported", new androidx.room.util.TableInfo.Column("group_broadcast_supported", "INTEGER", true, 0, null, 1));
        _columnsUserThings.put("createdTs", new androidx.room.util.TableInfo.Column("createdTs", "INTEGER", true, 0, null, 1));
        _columnsUserThings.put("mesh_id", new androidx.room.util.TableInfo.Column("mesh_id", "TEXT", false, 0, null, 1));
        _columnsUserThings.put("mesh_supported", new androidx.room.util.TableInfo.Column("mesh_supported", "INTEGER", true, 0, null, 1));
        _columnsUserThings.put("is_ap_hidden", new androidx.room.util.TableInfo.Column("is_ap_hidden", "INTEGER", true, 0, null, 1));
        final HashSet<androidx.room.util.TableInfo.ForeignKey> _foreignKeysUserThings = new HashSet<androidx.room.util.TableInfo.ForeignKey>(0);
        final HashSet<androidx.room.util.TableInfo.Index> _indicesUserThings = new HashSet<androidx.room.util.TableInfo.Index>(0);
        final androidx.room.util.TableInfo _infoUserThings = new androidx.room.util.TableInfo("user_things", _columnsUserThings, _foreignKeysUserThings, _indicesUserThings);
        final androidx.room.util.TableInfo _existingUserThings = androidx.room.util.TableInfo.read(db, "user_things");
        if (!_infoUserThings.equals(_existingUserThings)) {
          return new RoomOpenHelper.ValidationResult(false, "user_things(com.galvoza.db.dbModels.SmartThing).\n"
                  + " Expected:\n" + _infoUserThings + "\n"
                  + " Found:\n" + _existingUserThings);
        }
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsThingState = new HashMap<String, androidx.room.util.TableInfo.Column>(8);
        _columnsThingState.put("udid", new androidx.room.util.TableInfo.Column("udid", "TEXT", true, 1, null, 1));
        _columnsThingState.put("settings", new androidx.room.util.TableInfo.Column("settings", "TEXT", false, 0, null, 1));
        _columnsThingState.put("data", new androidx.room.util.TableInfo.Column("data", "TEXT", false, 0, null, 1));
        _columnsThingState.put("raw", new androidx.room.util.TableInfo.Column("raw", "TEXT", false, 0, null, 1));
        _columnsThingState.put("alerts", new androidx.room.util.TableInfo.Column("alerts", "TEXT", false, 0, null, 1));
        _columnsThingState.put("last_state_ts", new androidx.room.util.TableInfo.Column("last_state_ts", "TEXT", false, 0, null, 1));
        _columnsThingState.put("connected", new androidx.room.util.TableInfo.Column("connected", "INTEGER", true, 0, null, 1));
        _columnsThingState.put("last_conn_state_ts", new androidx.room.util.TableInfo.Column("last_conn_state_ts", "TEXT", false, 0, null, 1));
        final HashSet<androidx.room.util.TableInfo.ForeignKey> _foreignKeysThingState = new HashSet<androidx.room.util.TableInfo.ForeignKey>(1);
        // Arguments are parent table, delete action, update action, child columns and parent
        // columns. So this reads udid references user_things(udid) ON DELETE CASCADE ON UPDATE NO
        // ACTION, as created.
        _foreignKeysThingState.add(new androidx.room.util.TableInfo.ForeignKey("user_things", "CASCADE", "NO ACTION", Arrays.asList("udid"), Arrays.asList("udid")));
        final HashSet<androidx.room.util.TableInfo.Index> _indicesThingState = new HashSet<androidx.room.util.TableInfo.Index>(0);
        final androidx.room.util.TableInfo _infoThingState = new androidx.room.util.TableInfo("thing_state", _columnsThingState, _foreignKeysThingState, _indicesThingState);
        final androidx.room.util.TableInfo _existingThingState = androidx.room.util.TableInfo.read(db, "thing_state");
        if (!_infoThingState.equals(_existingThingState)) {
          return new RoomOpenHelper.ValidationResult(false, "thing_state(com.galvoza.db.dbModels.ThingState).\n"
                  + " Expected:\n" + _infoThingState + "\n"
                  + " Found:\n" + _existingThingState);
        }
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsUserRoutine = new HashMap<String, androidx.room.util.TableInfo.Column>(6);
        _columnsUserRoutine.put("id", new androidx.room.util.TableInfo.Column("id", "TEXT", true, 1, null, 1));
        _columnsUserRoutine.put("name", new androidx.room.util.TableInfo.Column("name", "TEXT", false, 0, null, 1));
        _columnsUserRoutine.put("ico", new androidx.room.util.TableInfo.Column("ico", "TEXT", false, 0, null, 1));
        _columnsUserRoutine.put("fav", new androidx.room.util.TableInfo.Column("fav", "INTEGER", true, 0, null, 1));
        _columnsUserRoutine.put("schedule", new androidx.room.util.TableInfo.Column("schedule", "TEXT", false, 0, null, 1));
        _columnsUserRoutine.put("action", new androidx.room.util.TableInfo.Column("action", "TEXT", false, 0, null, 1));
        final HashSet<androidx.room.util.TableInfo.ForeignKey> _foreignKeysUserRoutine = new HashSet<androidx.room.util.TableInfo.ForeignKey>(0);
        final HashSet<androidx.room.util.TableInfo.Index> _indicesUserRoutine = new HashSet<androidx.room.util.TableInfo.Index>(0);
        final androidx.room.util.TableInfo _infoUserRoutine = new androidx.room.util.TableInfo("user_routine", _columnsUserRoutine, _foreignKeysUserRoutine, _indicesUserRoutine);
        final androidx.room.util.TableInfo _existingUserRoutine = androidx.room.util.TableInfo.read(db, "user_routine");
        if (!_infoUserRoutine.equals(_existingUserRoutine)) {
          return new RoomOpenHelper.ValidationResult(false, "user_routine(com.galvoza.db.dbModels.UserRoutine).\n"
                  + " Expected:\n" + _infoUserRoutine + "\n"
                  + " Found:\n" + _existingUserRoutine);
        }
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsUserGroup = new HashMap<String, androidx.room.util.TableInfo.Column>(7);
        _columnsUserGroup.put("id", new androidx.room.util.TableInfo.Column("id", "TEXT", true, 1, null, 1));
        _columnsUserGroup.put("name", new androidx.room.util.TableInfo.Column("name", "TEXT", false, 0, null, 1));
        _columnsUserGroup.put("model_id", new androidx.room.util.TableInfo.Column("model_id", "TEXT", false, 0, null, 1));
        _columnsUserGroup.put("type", new androidx.room.util.TableInfo.Column("type", "INTEGER", true, 0, null, 1));
        _columnsUserGroup.put("room_id", new androidx.room.util.TableInfo.Column("room_id", "TEXT", false, 0, null, 1));
        _columnsUserGroup.put("config", new androidx.room.util.TableInfo.Column("config", "TEXT", false, 0, null, 1));
        _columnsUserGroup.put("mesh_id", new androidx.room.util.TableInfo.Column("mesh_id", "TEXT", false, 0, null, 1));
        final HashSet<androidx.room.util.TableInfo.ForeignKey> _foreignKeysUserGroup = new HashSet<androidx.room.util.TableInfo.ForeignKey>(0);
        final HashSet<androidx.room.util.TableInfo.Index> _indicesUserGroup = new HashSet<androidx.room.util.TableInfo.Index>(0);
        final androidx.room.util.TableInfo _infoUserGroup = new androidx.room.util.TableInfo("user_group", _columnsUserGroup, _foreignKeysUserGroup, _indicesUserGroup);
        final androidx.room.util.TableInfo _existingUserGroup = androidx.room.util.TableInfo.read(db, "user_group");
        if (!_infoUserGroup.equals(_existingUserGroup)) {
          return new RoomOpenHelper.ValidationResult(false, "user_group(com.galvoza.db.dbModels.UserGroup).\n"
                  + " Expected:\n" + _infoUserGroup + "\n"
                  + " Found:\n" + _existingUserGroup);
        }
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsThingGroupMapping = new HashMap<String, androidx.room.util.TableInfo.Column>(2);
        _columnsThingGroupMapping.put("groupId", new androidx.room.util.TableInfo.Column("groupId", "TEXT", true, 1, null, 1));
        // Key positions 1 and 2 give the order of the composite key, groupId then udid, as in
        // PRIMARY KEY(`groupId`, `udid`). Swapping them would fail validation.
        _columnsThingGroupMapping.put("udid", new androidx.room.util.TableInfo.Column("udid", "TEXT", true, 2, null, 1));
        final HashSet<androidx.room.util.TableInfo.ForeignKey> _foreignKeysThingGroupMapping = new HashSet<androidx.room.util.TableInfo.ForeignKey>(2);
        // There are two foreign keys, one per parent table. Each has the same CASCADE delete and
        // NO ACTION update as the CREATE statement.
        _foreignKeysThingGroupMapping.add(new androidx.room.util.TableInfo.ForeignKey("user_group", "CASCADE", "NO ACTION", Arrays.asList("groupId"), Arrays.asList("id")));
        _foreignKeysThingGroupMapping.add(new androidx.room.util.TableInfo.ForeignKey("user_things", "CASCADE", "NO ACTION", Arrays.asList("udid"), Arrays.asList("udid")));
        final HashSet<androidx.room.util.TableInfo.Index> _indicesThingGroupMapping = new HashSet<androidx.room.util.TableInfo.Index>(2);
        // The false flag marks the index as not unique, matching CREATE INDEX without UNIQUE.
        _indicesThingGroupMapping.add(new androidx.room.util.TableInfo.Index("index_thing_group_mapping_udid", false, Arrays.asList("udid")));
        _indicesThingGroupMapping.add(new androidx.room.util.TableInfo.Index("index_thing_group_mapping_groupId", false, Arrays.asList("groupId")));
        final androidx.room.util.TableInfo _infoThingGroupMapping = new androidx.room.util.TableInfo("thing_group_mapping", _columnsThingGroupMapping, _foreignKeysThingGroupMapping, _indicesThingGroupMapping);
        final androidx.room.util.TableInfo _existingThingGroupMapping = androidx.room.util.TableInfo.read(db, "thing_group_mapping");
        if (!_infoThingGroupMapping.equals(_existingThingGroupMapping)) {
          return new RoomOpenHelper.ValidationResult(false, "thing_group_mapping(com.galvoza.db.dbModels.ThingGroupMapping).\n"
                  + " Expected:\n" + _infoThingGroupMapping + "\n"
                  + " Found:\n" + _existingThingGroupMapping);
        }
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsGroupState = new HashMap<String, androidx.room.util.TableInfo.Column>(3);
        _columnsGroupState.put("groupId", new androidx.room.util.TableInfo.Column("groupId", "TEXT", true, 1, null, 1));
        _columnsGroupState.put("settings", new androidx.room.util.TableInfo.Column("settings", "TEXT", false, 0, null, 1));
        _columnsGroupState.put("ts", new androidx.room.util.TableInfo.Column("ts", "TEXT", false, 0, null, 1));
        final HashSet<androidx.room.util.TableInfo.ForeignKey> _foreignKeysGroupState = new HashSet<androidx.room.util.TableInfo.ForeignKey>(0);
        final HashSet<androidx.room.util.TableInfo.Index> _indicesGroupState = new HashSet<androidx.room.util.TableInfo.Index>(0);
        final androidx.room.util.TableInfo _infoGroupState = new androidx.room.util.TableInfo("group_state", _columnsGroupState, _foreignKeysGroupState, _indicesGroupState);
        final androidx.room.util.TableInfo _existingGroupState = androidx.room.util.TableInfo.read(db, "group_state");
        if (!_infoGroupState.equals(_existingGroupState)) {
          return new RoomOpenHelper.ValidationResult(false, "group_state(com.galvoza.db.dbModels.GroupState).\n"
                  + " Expected:\n" + _infoGroupState + "\n"
                  + " Found:\n" + _existingGroupState);
        }
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsUserMesh = new HashMap<String, androidx.room.util.TableInfo.Column>(6);
        _columnsUserMesh.put("mesh_id", new androidx.room.util.TableInfo.Column("mesh_id", "TEXT", true, 1, null, 1));
        _columnsUserMesh.put("password", new androidx.room.util.TableInfo.Column("password", "TEXT", false, 0, null, 1));
        _columnsUserMesh.put("name", new androidx.room.util.TableInfo.Column("name", "TEXT", false, 0, null, 1));
        _columnsUserMesh.put("room_id", new androidx.room.util.TableInfo.Column("room_id", "TEXT", false, 0, null, 1));
        _columnsUserMesh.put("home_id", new androidx.room.util.TableInfo.Column("home_id", "TEXT", false, 0, null, 1));
        _columnsUserMesh.put("bridges", new androidx.room.util.TableInfo.Column("bridges", "TEXT", false, 0, null, 1));
        final HashSet<androidx.room.util.TableInfo.ForeignKey> _foreignKeysUserMesh = new HashSet<androidx.room.util.TableInfo.ForeignKey>(0);
        final HashSet<androidx.room.util.TableInfo.Index> _indicesUserMesh = new HashSet<androidx.room.util.TableInfo.Index>(0);
        final androidx.room.util.TableInfo _infoUserMesh = new androidx.room.util.TableInfo("user_mesh", _columnsUserMesh, _foreignKeysUserMesh, _indicesUserMesh);
        final androidx.room.util.TableInfo _existingUserMesh = androidx.room.util.TableInfo.read(db, "user_mesh");
        if (!_infoUserMesh.equals(_existingUserMesh)) {
          return new RoomOpenHelper.ValidationResult(false, "user_mesh(com.galvoza.db.dbModels.UserMesh).\n"
                  + " Expected:\n" + _infoUserMesh + "\n"
                  + " Found:\n" + _existingUserMesh);
        }
        // Reached only when all ten tables matched.
        return new RoomOpenHelper.ValidationResult(true, null);
      }

      @Override
      public void onPostMigrate(final androidx.sqlite.db.SupportSQLiteDatabase db) {
      }
    }, "a1e20dd5905a3afb936afcf0002449d2", "b426b77f372121cca288cf042085ec78");
    // The SQLite helper takes the context and file name from Room's configuration and the
    // RoomOpenHelper as its callback. Every delegate method above is reached through it.
    final androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration _sqliteConfig = androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name)
        .callback(_openCallback)
        .build();
    // The factory comes from the configuration, so the concrete SQLite helper is chosen where the
    // database is built, not here.
    final androidx.sqlite.db.SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  /**
   * Room notifies observers of a table only when its name is listed here. A table left out of this
   * list could change without its observers hearing about it.
   */
  @Override
  protected androidx.room.InvalidationTracker createInvalidationTracker() {
    // The schema declares no full-text shadow tables and no views, so both maps are empty.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new androidx.room.InvalidationTracker(this, _shadowTablesMap, _viewTables, "ThingMessages","PendingRequest","user_room","user_things","thing_state","user_routine","user_group","thing_group_mapping","group_state","user_mesh");
  }

  /**
   * Empties every app table inside one transaction, then checkpoints and compacts the file.
   * room_master_table is left alone, so the stored identity hash survives.
   */
  @Override
  public void clearAllTables() {
    // Room's check throws when this is called on the main thread.
    super.assertNotMainThread();
    final androidx.sqlite.db.SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Starts the transaction through Room, so the deletes below commit or roll back together.
      super.beginTransaction();
      // Foreign-key checks wait until commit, so deleting user_things before its child tables
      // cannot fail partway. Child rows may already be gone through the cascades when their own
      // DELETEs run, which then find fewer or no rows.
      _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      _db.execSQL("DELETE FROM `ThingMessages`");
      _db.execSQL("DELETE FROM `PendingRequest`");
      _db.execSQL("DELETE FROM `user_room`");
      _db.execSQL("DELETE FROM `user_things`");
      _db.execSQL("DELETE FROM `thing_state`");
      _db.execSQL("DELETE FROM `user_routine`");
      _db.execSQL("DELETE FROM `user_group`");
      _db.execSQL("DELETE FROM `thing_group_mapping`");
      _db.execSQL("DELETE FROM `group_state`");
      _db.execSQL("DELETE FROM `user_mesh`");
      // Marks the work to be committed. If any DELETE throws, this line is skipped and
      // endTransaction rolls everything back.
      super.setTransactionSuccessful();
    } finally {
      // Runs whether or not the deletes succeeded, ending the transaction opened above.
      super.endTransaction();
      // A full WAL checkpoint writes logged changes back into the main file. The cursor is closed
      // at once because only the side effect is wanted. This also runs after a failed delete.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM runs only when _db.inTransaction() is false.
      if (!_db.inTransaction()) {
        // SQLite rejects VACUUM inside a transaction. That is the case when this method was called
        // within an outer transaction, since endTransaction above then closes only the inner
        // level. VACUUM rebuilds the file to return the space freed by the deletes.
        _db.execSQL("VACUUM");
      }
    }
  }

  /**
   * Uses double-checked lazy creation. The unlocked read returns the cached DAO on every call
   * after the first. The second null check inside the lock stops two threads that both saw null
   * from building two instances.
   */
  @Override
  public MeshDao meshConfigDao() {
    if (meshDao != null) {
      return meshDao;
    } else {
      // Locks on the database object itself, so all eight DAO getters share one lock.
      synchronized(this) {
        if(meshDao == null) {
          meshDao = new MeshDaoImpl(this);
        }
        return meshDao;
      }
    }
  }

  /**
   * Same pattern as meshConfigDao, building a RoomPendingRequestDao on this database on first use.
   */
  @Override
  public PendingRequestDao getPendingRequestDao() {
    if (pendingRequestDao != null) {
      return pendingRequestDao;
    } else {
      synchronized(this) {
        if(pendingRequestDao == null) {
          pendingRequestDao = new RoomPendingRequestDao(this);
        }
        return pendingRequestDao;
      }
    }
  }

  /**
   * Builds a UserRoomDaoImpl on first use and returns it as BridgeDao, cached in userRoomDao.
   */
  @Override
  public BridgeDao roomDao() {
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

  /**
   * Builds a UserThingDaoImpl on first use and returns the cached one after that.
   */
  @Override
  public UserThingDao thingDao() {
    if (userThingDao != null) {
      return userThingDao;
    } else {
      synchronized(this) {
        if(userThingDao == null) {
          userThingDao = new UserThingDaoImpl(this);
        }
        return userThingDao;
      }
    }
  }

  /**
   * Builds a ThingStateDaoImpl on first use and returns the cached one after that.
   */
  @Override
  public ThingStateDao deviceStateDao() {
    if (thingStateDao != null) {
      return thingStateDao;
    } else {
      synchronized(this) {
        if(thingStateDao == null) {
          thingStateDao = new ThingStateDaoImpl(this);
        }
        return thingStateDao;
      }
    }
  }

  /**
   * Builds a UserRoutineDaoImpl on first use, cached in userRoutineDao.
   */
  @Override
  public UserRoutineDao automationDao() {
    if (userRoutineDao != null) {
      return userRoutineDao;
    } else {
      synchronized(this) {
        if(userRoutineDao == null) {
          userRoutineDao = new UserRoutineDaoImpl(this);
        }
        return userRoutineDao;
      }
    }
  }

  /**
   * Builds a UserGroupDaoImpl on first use and returns it as ThingGroupDao, cached in
   * thingGroupDao.
   */
  @Override
  public ThingGroupDao groupDao() {
    if (thingGroupDao != null) {
      return thingGroupDao;
    } else {
      synchronized(this) {
        if(thingGroupDao == null) {
          thingGroupDao = new UserGroupDaoImpl(this);
        }
        return thingGroupDao;
      }
    }
  }

  /**
   * Builds a ThingGroupMappingDaoImpl on first use and returns it as UserMeshDao, cached in
   * thingGroupMappingDao.
   */
  @Override
  public UserMeshDao groupThingDao() {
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
