package app.db.dao;

import com.galvoza.db.dbModels.ThingGroup;
import com.galvoza.db.dbModels.ThingGroupSettings;

import java.util.List;

/**
 * Groups and their settings are kept in separate methods; each settings method takes or returns
 * ThingGroupSettings keyed by group id.
 */
public interface ThingGroupDao {

    void insert(ThingGroup thingGroup);

    List<ThingGroup> getAll();

    void insertAll(List<ThingGroup> thingGroups);

    void delete(ThingGroup thingGroup);

    ThingGroup getGroup(String id);

    void insertAllSettings(List<ThingGroupSettings> thingGroupSettings);

    void updateSettings(ThingGroupSettings thingGroupSettings);

    ThingGroupSettings getSettings(String groupId);

    /**
     * Gives every group that the given udid is mapped into.
     */
    List<ThingGroup> getGroupsByUdid(String udid);

    void replaceSettings(ThingGroupSettings thingGroupSetting);

    void deleteAllSettings();

    void insertSettings(ThingGroupSettings thingGroupSetting);

    void deleteSettings(String groupId);

    void deleteAll();
}
