package app.db.dao;

import com.galvoza.db.dbModels.ThingState;

/**
 * Holds at most one state row per thing, looked up by udid.
 */
public interface ThingStateDao {
    ThingState getByUdid(String udid);

    void insert(ThingState userDevice);

    void update(ThingState userDevice);

    void deleteAll();
}
