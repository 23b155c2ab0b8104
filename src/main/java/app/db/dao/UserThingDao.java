/*
 * Declares reads and writes on the user_things table, where udid is the key for lookup, update and
 * delete; inserts abort on a conflicting row rather than replacing it.
 */
package app.db.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.galvoza.db.dbModels.Device;

import java.util.List;

@Dao
public interface UserThingDao {

    /**
     * ABORT makes a conflicting row throw; the implementation runs the whole list in one
     * transaction, so none of the list is kept.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    void insertAll(List<Device> thingList);

    /**
     * Rows are matched by udid; a Device whose udid is not stored changes nothing.
     */
    @Update(onConflict = OnConflictStrategy.ABORT)
    void update(Device thing);

    @Query("SELECT * FROM user_things")
    public List<Device> getAll();

    @Query("SELECT * FROM user_things WHERE udid=:udid")
    public Device getByUdid(String udid);

    @Query("SELECT * FROM user_things WHERE mesh_id=:mesh_id")
    List<Device> getByMeshId(String mesh_id);

    @Insert
    long insertAndReturnId(final Device thing);

    @Query("DELETE FROM user_things WHERE udid =:udid")
    void deleteByUdid(final String udid);

    @Query("DELETE FROM user_things")
    void deleteAll();

}
