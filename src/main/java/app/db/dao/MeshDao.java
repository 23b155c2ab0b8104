/*
 * Declares the persistence operations for MeshConfig records: bulk and single insert, update,
 * lookup by string id, and deletion.
 */
package app.db.dao;

import com.galvoza.db.dbModels.MeshConfig;

import java.util.List;

public interface MeshDao {
    void insertAll(List<MeshConfig> configs);

    void insert(MeshConfig config);

    void update(MeshConfig config);

    MeshConfig getById(String id);

    List<MeshConfig> getAll();

    void deleteById(String id);

    void deleteAll();
}
