/*
 * Declares how DeviceState rows are looked up by udid, inserted, updated and all cleared.
 */
package app.db.dao;

import com.galvoza.db.dbModels.DeviceState;

public interface ThingStateDao {
    DeviceState getByUdid(String udid);

    void insert(DeviceState userDevice);

    void update(DeviceState userDevice);

    void deleteAll();
}
