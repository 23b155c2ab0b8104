package app.db.dao;

import com.galvoza.db.dbModels.DeviceSummary;
import com.galvoza.db.dbModels.SettingsRecord;

import java.util.List;

/**
 * Groups and their settings are kept in separate methods; each settings method takes or returns
 * SettingsRecord keyed by group id.
 */
public interface ThingGroupDao {

    void insertGroup(DeviceSummary thingGroup);

    List<DeviceSummary> getAll();

    void insertGroups(List<DeviceSummary> thingGroups);

    void deleteGroup(String id);

    DeviceSummary getGroup(String id);

    void insertGroupStates(List<SettingsRecord> thingGroupSettings);

    void updateGroupState(SettingsRecord thingGroupSettings);

    SettingsRecord getGroupState(String groupId);

    /**
     * Gives every group that the given udid is mapped into.
     */
    List<DeviceSummary> getGroupsForThing(String udid);

    void updateGroup(DeviceSummary thingGroup);

    List<DeviceSummary> getGroupsInRoom(String roomId);

    void deleteAllGroupStates();

    void insertGroupState(SettingsRecord thingGroupSetting);

    void deleteGroupState(SettingsRecord thingGroupSetting);

    void deleteAllGroups();
}
