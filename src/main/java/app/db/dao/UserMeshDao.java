/*
 * Keeps links between group ids and device udids in group_things_model; inserts overwrite a
 * conflicting row, and replaceMesh re-points every link of one group id to another in one
 * statement.
 */
package app.db.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.galvoza.db.dbModels.ThingGroupMapping;
import com.galvoza.db.dbModels.Device;

import java.util.List;

@Dao
public interface UserMeshDao {

    @Insert (onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<ThingGroupMapping> groupThingLink);

    @Insert (onConflict = OnConflictStrategy.REPLACE)
    void insert(ThingGroupMapping groupThingLink);

    /**
     * A udid with no user_things row drops out of the inner join, and a null mesh_id matches no
     * row, giving an empty list.
     */
    @Query(
            "SELECT dt.* FROM group_things_model gt " +
                    "INNER JOIN user_things dt ON dt.udid = gt.udid " +
                    "WHERE gt.group_id = :mesh_id"
    )
    List<Device> getThingsByMeshId(String mesh_id);


    @Query("DELETE FROM group_things_model")
    void deleteAll();

    @Query("""
        UPDATE group_things_model
        SET group_id = :newMeshId
        WHERE group_id = :oldMeshId
    """)
    void replaceMesh(String oldMeshId,String newMeshId);
}
