/*
 * Declares persistence operations on Room model records keyed by a string id, plus a lookup of
 * Device records by mesh id.
 */
package app.db.dao;

import com.galvoza.db.dbModels.Device;
import com.galvoza.db.dbModels.Room;

import java.util.List;

public interface BridgeDao {

    void insertAll(List<Room> rooms);

    void insert(Room room);

    void update(Room room);

    Room getById(String id);

    List<Room> getAll();

    void deleteAll();

    List<Device> getDevices(String meshId);

    void delete(Room room);
}
