/*
 * Declares reads, inserts, updates and deletes of Device2 rows, which UserRoutineDaoImpl carries
 * out on user_routine.
 */
package app.db.dao;

import com.galvoza.db.dbModels.Device2;

import java.util.List;

public interface UserRoutineDao {

    List<Device2> getAll();

    Device2 findById(String id);

    void insertAll(List<Device2> routines);

    void delete(Device2 scene);

    void deleteAll();

    void insert(Device2 routine);

    void update(Device2 routine);
}
