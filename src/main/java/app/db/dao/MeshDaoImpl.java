/*
 * Stores MeshConfig records in the user_mesh SQLite table through AndroidX Room, mapping six
 * entity properties onto six columns. The constructor builds the write statements once, and later
 * calls reuse them. Each write runs in its own transaction, which commits only when the statement
 * returns without throwing. Reads acquire a pooled query and map each cursor row back into a fresh
 * MeshConfig by column name. Each of the seven DAO methods asserts that it is off the main thread,
 * so callers must run them on a background thread unless the database allows main-thread queries.
 */
package app.db.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import com.galvoza.db.dbModels.MeshConfig;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class MeshDaoImpl implements MeshDao {
    /**
     * Shared by every adapter and statement below; it supplies the transactions and the
     * main-thread check that each method relies on.
     */
    private final RoomDatabase database;

    /**
     * Writes one full row per MeshConfig. Because of OR ABORT, a conflicting row throws instead of
     * replacing the stored one.
     */
    private final EntityInsertionAdapter<MeshConfig> meshInsertionAdapter;

    /**
     * Rewrites all six columns of the row whose mesh_id equals the entity's mesh id.
     */
    private final EntityDeletionOrUpdateAdapter<MeshConfig> meshUpdateAdapter;

    /**
     * acquire hands out the cached statement when it is free, so release must run in finally or
     * later calls fall back to compiling fresh statements.
     */
    private final SharedSQLiteStatement deleteMeshStatement;

    /**
     * Empties the whole table; it binds no arguments.
     */
    private final SharedSQLiteStatement clearMeshesStatement;

    /**
     * Builds all four write paths against the given database. Their SQL is compiled only when a
     * statement is first acquired.
     */
    public MeshDaoImpl(RoomDatabase database) {
        this.database = database;
        meshInsertionAdapter = new EntityInsertionAdapter<MeshConfig>(database) {
            @Override
            public String createQuery() {
                // The column order here fixes the bind indexes below, from 1 for mesh_id through 6
                // for bridges. A conflicting row, such as a repeated unique key, aborts the insert
                // and throws.
                return "INSERT OR ABORT INTO `user_mesh` (`mesh_id`,`password`,`name`,`room_id`,`home_id`,`bridges`) VALUES (?,?,?,?,?,?)";
            }

            // Each property is bound as text, or as SQL NULL when its getter returns null, so a
            // null property is stored as NULL and not as the text null.
            @Override
            public void bind(SupportSQLiteStatement statement, MeshConfig entity) {
                if (entity.getMeshId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, entity.getMeshId());
                }
                if (entity.getPassword() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.getPassword());
                }
                if (entity.getName() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, entity.getName());
                }
                // The address property is stored in room_id, and both queries read it back from
                // that column, so the two mappings must change together.
                if (entity.getAddress() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, entity.getAddress());
                }
                // Likewise, the ssid property is stored in home_id and read back from it.
                if (entity.getSsid() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, entity.getSsid());
                }
                // Bridges are written as the single string joinBridges returns and read back whole
                // through setBridgesJson; this class never parses them.
                if (entity.joinBridges() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, entity.joinBridges());
                }
            }
        };
        meshUpdateAdapter = new EntityDeletionOrUpdateAdapter<MeshConfig>(database) {
            @Override
            public String createQuery() {
                // Binds seven slots, the six SET values and then the mesh id again as the key.
                // Both come from the same entity, so an update cannot re-key a row: giving an
                // entity a new mesh id matches only a row that already has that id.
                return "UPDATE OR ABORT `user_mesh` SET `mesh_id` = ?,`password` = ?,`name` = ?,`room_id` = ?,`home_id` = ?,`bridges` = ? WHERE `mesh_id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, MeshConfig entity) {
                if (entity.getMeshId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, entity.getMeshId());
                }
                if (entity.getPassword() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.getPassword());
                }
                if (entity.getName() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, entity.getName());
                }
                if (entity.getAddress() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, entity.getAddress());
                }
                if (entity.getSsid() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, entity.getSsid());
                }
                if (entity.joinBridges() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, entity.joinBridges());
                }
                // key for the WHERE clause
                if (entity.getMeshId() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, entity.getMeshId());
                }
            }
        };
        deleteMeshStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // A null id binds NULL, and mesh_id=NULL is never true in SQL, so deleteById(null)
                // removes nothing.
                return "DELETE FROM user_mesh WHERE mesh_id=?";
            }
        };
        clearMeshesStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM user_mesh";
            }
        };
    }

    @Override
    public void deleteAll() {
        // The statement is acquired before the transaction and released after endTransaction in
        // finally, so it is freed even when the delete throws.
        database.assertNotMainThread();
        SupportSQLiteStatement _stmt = clearMeshesStatement.acquire();
        database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            // Reached only when executeUpdateDelete returns normally. Without it, endTransaction
            // rolls the delete back.
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            clearMeshesStatement.release(_stmt);
        }
    }

    @Override
    public void deleteById(String id) {
        database.assertNotMainThread();
        SupportSQLiteStatement _stmt = deleteMeshStatement.acquire();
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
            deleteMeshStatement.release(_stmt);
        }
    }

    @Override
    public MeshConfig getById(String id) {
        // Pooled query with one argument slot. It is released in finally so the pooled object can
        // be reused.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM user_mesh WHERE mesh_id=?", 1);
        // A NULL key matches no row, so getById(null) returns null.
        if (id == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, id);
        }
        database.assertNotMainThread();
        MeshConfig _result = null;
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
            // Indexes are found by name, so the SELECT * column order does not matter. A missing
            // column throws IllegalArgumentException here.
            final int _cursorIndexOfMeshId = CursorUtil.getColumnIndexOrThrow(_cursor, "mesh_id");
            final int _cursorIndexOfPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "password");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "room_id");
            final int _cursorIndexOfSsid = CursorUtil.getColumnIndexOrThrow(_cursor, "home_id");
            final int _cursorIndexOfBridgesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "bridges");
            // Only the first row is read. With no match _result stays null, which callers must
            // handle.
            if (_cursor.moveToFirst()) {
                _result = new MeshConfig();
                _result.setMeshId(_cursor.getString(_cursorIndexOfMeshId));
                _result.setPassword(_cursor.getString(_cursorIndexOfPassword));
                _result.setName(_cursor.getString(_cursorIndexOfName));
                _result.setAddress(_cursor.getString(_cursorIndexOfAddress));
                _result.setSsid(_cursor.getString(_cursorIndexOfSsid));
                _result.setBridgesJson(_cursor.getString(_cursorIndexOfBridgesJson));
            }
        } finally {
            _cursor.close();
            _statement.release();
        }
        return _result;
    }

    @Override
    public void update(MeshConfig obj) {
        database.assertNotMainThread();
        database.beginTransaction();
        try {
            // handle binds the entity and runs the update. A mesh id with no row changes zero rows
            // without error, and the returned count is discarded.
            meshUpdateAdapter.handle(obj);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void insert(MeshConfig obj) {
        database.assertNotMainThread();
        database.beginTransaction();
        try {
            meshInsertionAdapter.insert(obj);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void insertAll(List<MeshConfig> configs) {
        database.assertNotMainThread();
        database.beginTransaction();
        try {
            // All rows share one transaction. If any element conflicts, the exception skips
            // setTransactionSuccessful and every earlier insert from this call is rolled back. An
            // empty list stores nothing.
            meshInsertionAdapter.insert(configs);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public List<MeshConfig> getAll() {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM user_mesh", 0);
        database.assertNotMainThread();
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
            final int _cursorIndexOfMeshId = CursorUtil.getColumnIndexOrThrow(_cursor, "mesh_id");
            final int _cursorIndexOfPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "password");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "room_id");
            final int _cursorIndexOfSsid = CursorUtil.getColumnIndexOrThrow(_cursor, "home_id");
            final int _cursorIndexOfBridgesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "bridges");
            // The list is presized from getCount. An empty table yields an empty list, never null.
            final List<MeshConfig> _result = new ArrayList<MeshConfig>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final MeshConfig _item;
                _item = new MeshConfig();
                _item.setMeshId(_cursor.getString(_cursorIndexOfMeshId));
                _item.setPassword(_cursor.getString(_cursorIndexOfPassword));
                _item.setName(_cursor.getString(_cursorIndexOfName));
                _item.setAddress(_cursor.getString(_cursorIndexOfAddress));
                _item.setSsid(_cursor.getString(_cursorIndexOfSsid));
                _item.setBridgesJson(_cursor.getString(_cursorIndexOfBridgesJson));
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

}
