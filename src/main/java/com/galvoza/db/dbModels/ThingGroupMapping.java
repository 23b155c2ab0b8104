/*
 * Immutable pair of a group id and a udid; both are fixed in the constructor and only read back
 * through the getters.
 */
package com.galvoza.db.dbModels;

/**
 * One row of thing_group_mapping: the thing with this udid belongs to the group with this id.
 */
public class ThingGroupMapping {
    private final String groupId;

    private final String udid;

    public ThingGroupMapping(String groupId, String udid) {
        this.groupId = groupId;
        this.udid = udid;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getUdid() {
        return udid;
    }
}
