/*
 * Persists two record kinds through AndroidX Room: DeviceSummary rows in user_group and
 * SettingsRecord rows in group_state, whose key column is groupId. The constructor creates eight
 * adapters and statements once, and writes reuse them. Each write runs in a transaction that
 * commits only if the write returns normally. Reads map cursor rows back into new objects by
 * column name. Groups can be looked up by id, by room_id, or by a device udid through the
 * thing_group_mapping table, which this class reads but never writes. Every public method except
 * the constructor asserts that it is off the main thread before touching the database.
 */
package app.db.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import com.galvoza.db.dbModels.DeviceSummary;
import com.galvoza.db.dbModels.SettingsRecord;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class UserGroupDaoImpl implements ThingGroupDao {
    /**
     * Source of the transactions and the main-thread check used by all fifteen methods.
     */
    private final RoomDatabase database;

    /**
     * Inserts DeviceSummary rows into user_group. With OR ABORT, a conflicting row throws instead
     * of replacing the stored one.
     */
    private final EntityInsertionAdapter<DeviceSummary> userGroupInsertionAdapter;

    /**
     * Inserts SettingsRecord rows into group_state, taking the key from the public thingId field
     * rather than from a getter.
     */
    private final EntityInsertionAdapter<SettingsRecord> groupStateInsertionAdapter;

    /**
     * Deletes by groupId only; the settings and timestamp of the passed record play no part.
     */
    private final EntityDeletionOrUpdateAdapter<SettingsRecord> groupStateDeletionAdapter;

    /**
     * Rewrites all seven user_group columns for the row that matches the entity's id.
     */
    private final EntityDeletionOrUpdateAdapter<DeviceSummary> userGroupUpdateAdapter;

    /**
     * Rewrites group_state for the row whose groupId equals the record's thingId.
     */
    private final EntityDeletionOrUpdateAdapter<SettingsRecord> groupStateUpdateAdapter;

    /**
     * Deletes one group by id; only deleteGroup uses it.
     */
    private final SharedSQLiteStatement deleteUserGroupStatement;

    /**
     * Empties user_group; only deleteAllGroups uses it.
     */
    private final SharedSQLiteStatement clearUserGroupsStatement;

    /**
     * Empties group_state; only deleteAllGroupStates uses it.
     */
    private final SharedSQLiteStatement clearGroupStatesStatement;

    /**
     * Creates every adapter and statement once. Their SQL is compiled only when first acquired,
     * and later calls reuse it.
     */
    public UserGroupDaoImpl(RoomDatabase database) {
        this.database = database;
        userGroupInsertionAdapter = new EntityInsertionAdapter<DeviceSummary>(database) {
            @Override
            public String createQuery() {
                // The column list fixes the bind order: 1 id, 2 name, 3 model_id, 4 type, 5
                // room_id, 6 config, 7 mesh_id.
                return "INSERT OR ABORT INTO `user_group` (`id`,`name`,`model_id`,`type`,`room_id`,`config`,`mesh_id`) VALUES (?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, DeviceSummary entity) {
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
                if (entity.getModelId() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, entity.getModelId());
                }
                // Unlike the text columns, type is bound directly with bindLong, and the queries
                // below read it back with getInt.
                statement.bindLong(4, entity.getType());
                if (entity.getRoomId() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, entity.getRoomId());
                }
                // config holds whatever string getConfigJson returns. This class stores and
                // returns it without parsing.
                if (entity.getConfigJson() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, entity.getConfigJson());
                }
                // mesh_id is stored per group as text, but no query in this class filters on it.
                if (entity.getMeshId() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, entity.getMeshId());
                }
            }
        };
        groupStateInsertionAdapter = new EntityInsertionAdapter<SettingsRecord>(database) {
            @Override
            public String createQuery() {
                // group_state has three columns. ts holds text exactly as getTimestampText returns
                // it.
                return "INSERT OR ABORT INTO `group_state` (`groupId`,`settings`,`ts`) VALUES (?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, SettingsRecord entity) {
                // thingId supplies the groupId column here, and also in the delete and update
                // adapters below.
                if (entity.thingId == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, entity.thingId);
                }
                if (entity.getSettingsJson() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.getSettingsJson());
                }
                if (entity.getTimestampText() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, entity.getTimestampText());
                }
            }
        };
        groupStateDeletionAdapter = new EntityDeletionOrUpdateAdapter<SettingsRecord>(database) {
            @Override
            public String createQuery() {
                // Binds one slot from thingId. A null thingId binds NULL, which matches no row, so
                // nothing is deleted.
                return "DELETE FROM `group_state` WHERE `groupId` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, SettingsRecord entity) {
                if (entity.thingId == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, entity.thingId);
                }
            }
        };
        userGroupUpdateAdapter = new EntityDeletionOrUpdateAdapter<DeviceSummary>(database) {
            @Override
            public String createQuery() {
                // Eight slots: the seven SET values, then the id again as the key. Both come from
                // the same entity, so an update can change the other fields but cannot move a row
                // to a different id.
                return "UPDATE OR ABORT `user_group` SET `id` = ?,`name` = ?,`model_id` = ?,`type` = ?,`room_id` = ?,`config` = ?,`mesh_id` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, DeviceSummary entity) {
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
                if (entity.getModelId() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, entity.getModelId());
                }
                statement.bindLong(4, entity.getType());
                if (entity.getRoomId() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, entity.getRoomId());
                }
                if (entity.getConfigJson() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, entity.getConfigJson());
                }
                if (entity.getMeshId() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, entity.getMeshId());
                }
                // key for the WHERE clause
                if (entity.getId() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, entity.getId());
                }
            }
        };
        groupStateUpdateAdapter = new EntityDeletionOrUpdateAdapter<SettingsRecord>(database) {
            @Override
            public String createQuery() {
                // Four slots: the three SET values, then thingId as the key. A record whose
                // groupId has no row changes nothing and raises no error.
                return "UPDATE OR ABORT `group_state` SET `groupId` = ?,`settings` = ?,`ts` = ? WHERE `groupId` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, SettingsRecord entity) {
                if (entity.thingId == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, entity.thingId);
                }
                if (entity.getSettingsJson() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.getSettingsJson());
                }
                if (entity.getTimestampText() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, entity.getTimestampText());
                }
                // key for the WHERE clause
                if (entity.thingId == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, entity.thingId);
                }
            }
        };
        deleteUserGroupStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // id=? with NULL matches nothing, so deleteGroup(null) removes nothing but still
                // opens and commits a transaction.
                return "DELETE FROM user_group WHERE id=?";
            }
        };
        clearUserGroupsStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // This statement targets user_group alone; group_state is cleared by its own
                // statement below.
                return "DELETE FROM user_group";
            }
        };
        clearGroupStatesStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // This statement targets group_state alone.
                return "DELETE FROM group_state";
            }
        };
    }

    @Override
    public void deleteAllGroups() {
        database.assertNotMainThread();
        SupportSQLiteStatement _stmt = clearUserGroupsStatement.acquire();
        database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            clearUserGroupsStatement.release(_stmt);
        }
    }

    @Override
    public void insertGroup(DeviceSummary obj) {
        database.assertNotMainThread();
        database.beginTransaction();
        try {
            // A conflicting row makes insert throw, which skips setTransactionSuccessful so that
            // endTransaction rolls back.
            userGroupInsertionAdapter.insert(obj);
            // Reached only if insert returned normally.
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void updateGroupState(SettingsRecord obj) {
        database.assertNotMainThread();
        database.beginTransaction();
        try {
            // handle returns the changed-row count, which is discarded here, so callers cannot
            // tell an update of a missing state from a real one.
            groupStateUpdateAdapter.handle(obj);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public SettingsRecord getGroupState(String id) {
        // One argument slot. The pooled query is released in finally along with the cursor.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * from group_state WHERE groupId=?", 1);
        if (id == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, id);
        }
        database.assertNotMainThread();
        SettingsRecord _result = null;
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
            final int _cursorIndexOfThingId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
            final int _cursorIndexOfSettingsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "settings");
            final int _cursorIndexOfTimestampText = CursorUtil.getColumnIndexOrThrow(_cursor, "ts");
            // Only the first matching row is used. For example, getGroupState("g1") with no
            // group_state row for g1 returns null rather than an empty record.
            if (_cursor.moveToFirst()) {
                _result = new SettingsRecord();
                // thingId is assigned directly because the record exposes it as a field.
                _result.thingId = _cursor.getString(_cursorIndexOfThingId);
                _result.setSettingsJson(_cursor.getString(_cursorIndexOfSettingsJson));
                _result.setTimestampText(_cursor.getString(_cursorIndexOfTimestampText));
            }
        } finally {
            _cursor.close();
            _statement.release();
        }
        return _result;
    }

    @Override
    public void insertGroups(List<DeviceSummary> objList) {
        database.assertNotMainThread();
        database.beginTransaction();
        try {
            // The whole list shares one transaction. With three groups where the third conflicts,
            // the first two inserts are rolled back too and nothing is stored.
            userGroupInsertionAdapter.insert(objList);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void updateGroup(DeviceSummary obj) {
        database.assertNotMainThread();
        database.beginTransaction();
        try {
            // Matches on the entity's id. A DeviceSummary whose id has no row leaves the table
            // unchanged.
            userGroupUpdateAdapter.handle(obj);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public DeviceSummary getGroup(String id) {
        // A NULL id matches no row, so getGroup(null) returns null.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM user_group WHERE id=?", 1);
        if (id == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, id);
        }
        database.assertNotMainThread();
        DeviceSummary _result = null;
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
            // Columns are found by name, so their order in the table does not matter. A renamed or
            // dropped column throws IllegalArgumentException here.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfModelId = CursorUtil.getColumnIndexOrThrow(_cursor, "model_id");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfRoomId = CursorUtil.getColumnIndexOrThrow(_cursor, "room_id");
            final int _cursorIndexOfConfigJson = CursorUtil.getColumnIndexOrThrow(_cursor, "config");
            final int _cursorIndexOfMeshId = CursorUtil.getColumnIndexOrThrow(_cursor, "mesh_id");
            // A missing row gives null; otherwise only the first match is mapped.
            if (_cursor.moveToFirst()) {
                _result = new DeviceSummary();
                _result.setId(_cursor.getString(_cursorIndexOfId));
                _result.setName(_cursor.getString(_cursorIndexOfName));
                _result.setModelId(_cursor.getString(_cursorIndexOfModelId));
                _result.setType(_cursor.getInt(_cursorIndexOfType));
                _result.setRoomId(_cursor.getString(_cursorIndexOfRoomId));
                _result.setConfigJson(_cursor.getString(_cursorIndexOfConfigJson));
                _result.setMeshId(_cursor.getString(_cursorIndexOfMeshId));
            }
        } finally {
            _cursor.close();
            _statement.release();
        }
        return _result;
    }

    @Override
    public List<DeviceSummary> getAll() {
        // There is no WHERE clause and no ORDER BY, so the rows come back in whatever order SQLite
        // yields them.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM user_group", 0);
        database.assertNotMainThread();
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfModelId = CursorUtil.getColumnIndexOrThrow(_cursor, "model_id");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfRoomId = CursorUtil.getColumnIndexOrThrow(_cursor, "room_id");
            final int _cursorIndexOfConfigJson = CursorUtil.getColumnIndexOrThrow(_cursor, "config");
            final int _cursorIndexOfMeshId = CursorUtil.getColumnIndexOrThrow(_cursor, "mesh_id");
            // Presized from getCount. An empty table yields an empty list, never null.
            final List<DeviceSummary> _result = new ArrayList<DeviceSummary>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final DeviceSummary _item;
                _item = new DeviceSummary();
                _item.setId(_cursor.getString(_cursorIndexOfId));
                _item.setName(_cursor.getString(_cursorIndexOfName));
                _item.setModelId(_cursor.getString(_cursorIndexOfModelId));
                _item.setType(_cursor.getInt(_cursorIndexOfType));
                _item.setRoomId(_cursor.getString(_cursorIndexOfRoomId));
                _item.setConfigJson(_cursor.getString(_cursorIndexOfConfigJson));
                _item.setMeshId(_cursor.getString(_cursorIndexOfMeshId));
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void deleteAllGroupStates() {
        database.assertNotMainThread();
        // Works like deleteAllGroups, but on group_state.
        SupportSQLiteStatement _stmt = clearGroupStatesStatement.acquire();
        database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            clearGroupStatesStatement.release(_stmt);
        }
    }

    @Override
    public void insertGroupState(SettingsRecord obj) {
        database.assertNotMainThread();
        database.beginTransaction();
        try {
            // A conflicting group_state row makes this throw and roll back. updateGroupState is
            // the method that changes an existing row.
            groupStateInsertionAdapter.insert(obj);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void deleteGroup(String id) {
        database.assertNotMainThread();
        // The id is bound before the transaction opens, and the release in finally frees the
        // shared statement for the next caller.
        SupportSQLiteStatement _stmt = deleteUserGroupStatement.acquire();
        if (id == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindString(1, id);
        }
        database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            deleteUserGroupStatement.release(_stmt);
        }
    }

    @Override
    public void deleteGroupState(SettingsRecord obj) {
        database.assertNotMainThread();
        database.beginTransaction();
        try {
            // Only obj.thingId serves as the key, so the record's other fields need not match the
            // stored row.
            groupStateDeletionAdapter.handle(obj);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public List<DeviceSummary> getGroupsInRoom(String roomId) {
        // Filters on room_id. A null roomId binds NULL, which matches nothing, so the result is an
        // empty list rather than the groups that have no room.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM user_group WHERE room_id=?", 1);
        if (roomId == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, roomId);
        }
        database.assertNotMainThread();
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfModelId = CursorUtil.getColumnIndexOrThrow(_cursor, "model_id");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfRoomId = CursorUtil.getColumnIndexOrThrow(_cursor, "room_id");
            final int _cursorIndexOfConfigJson = CursorUtil.getColumnIndexOrThrow(_cursor, "config");
            final int _cursorIndexOfMeshId = CursorUtil.getColumnIndexOrThrow(_cursor, "mesh_id");
            final List<DeviceSummary> _result = new ArrayList<DeviceSummary>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final DeviceSummary _item;
                _item = new DeviceSummary();
                _item.setId(_cursor.getString(_cursorIndexOfId));
                _item.setName(_cursor.getString(_cursorIndexOfName));
                _item.setModelId(_cursor.getString(_cursorIndexOfModelId));
                _item.setType(_cursor.getInt(_cursorIndexOfType));
                _item.setRoomId(_cursor.getString(_cursorIndexOfRoomId));
                _item.setConfigJson(_cursor.getString(_cursorIndexOfConfigJson));
                _item.setMeshId(_cursor.getString(_cursorIndexOfMeshId));
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<DeviceSummary> getGroupsForThing(String udid) {
        // The subquery collects every groupId mapped to the udid in thing_group_mapping, and the
        // outer query returns the user_group rows with those ids. For example, mapping rows
        // (u1,g1) and (u1,g2) return groups g1 and g2. A mapped groupId with no user_group row is
        // simply absent, and a repeated mapping does not duplicate a group, because IN only tests
        // membership.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM user_group WHERE id IN (SELECT groupId FROM thing_group_mapping WHERE udid=?)", 1);
        if (udid == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, udid);
        }
        database.assertNotMainThread();
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfModelId = CursorUtil.getColumnIndexOrThrow(_cursor, "model_id");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfRoomId = CursorUtil.getColumnIndexOrThrow(_cursor, "room_id");
            final int _cursorIndexOfConfigJson = CursorUtil.getColumnIndexOrThrow(_cursor, "config");
            final int _cursorIndexOfMeshId = CursorUtil.getColumnIndexOrThrow(_cursor, "mesh_id");
            // Same row mapping as getAll, with each row becoming a fresh DeviceSummary.
            final List<DeviceSummary> _result = new ArrayList<DeviceSummary>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final DeviceSummary _item = new DeviceSummary();
                _item.setId(_cursor.getString(_cursorIndexOfId));
                _item.setName(_cursor.getString(_cursorIndexOfName));
                _item.setModelId(_cursor.getString(_cursorIndexOfModelId));
                _item.setType(_cursor.getInt(_cursorIndexOfType));
                _item.setRoomId(_cursor.getString(_cursorIndexOfRoomId));
                _item.setConfigJson(_cursor.getString(_cursorIndexOfConfigJson));
                _item.setMeshId(_cursor.getString(_cursorIndexOfMeshId));
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void insertGroupStates(List<SettingsRecord> objList) {
        database.assertNotMainThread();
        database.beginTransaction();
        try {
            // One transaction for the whole list, so any conflicting record rolls back every state
            // inserted earlier in this call. An empty list inserts nothing.
            groupStateInsertionAdapter.insert(objList);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

}
