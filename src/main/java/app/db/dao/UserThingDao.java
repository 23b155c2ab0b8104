package app.db.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.galvoza.db.dbModels.Thing;

import java.util.List;

/**
 * Room DAO over the user_things table; every query and write here maps onto the generated
 * implementation in UserThingDaoImpl.
 */
@Dao
public interface UserThingDao {

    /**
     * ABORT makes a conflicting row fail the whole batch, since the insert runs inside one
     * transaction.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    void insertAll(List<Thing> thingList);

    /**
     * Rows are matched by udid; a Thing whose udid is not stored changes nothing.
     */
    @Update(onConflict = OnConflictStrategy.ABORT)
    void update(Thing thing);

    @Query("SELECT * FROM user_things")
    public List<Thing> getAll();

    /**
     * Returns null when no row has this udid.
     */
    @Query("SELECT * FROM user_things WHERE udid=:udid")
    public Thing getByUdid(String udid);

    @Query("SELECT * FROM user_things WHERE mesh_id=:mesh_id")
    List<Thing> getByMeshId(String mesh_id);

    @Insert
    long insertAndReturnId(final Thing thing);

    @Query("DELETE FROM user_things WHERE udid =:udid")
    void deleteByUdid(final String udid);

    @Query("DELETE FROM user_things")
    void deleteAll();

}
