/*
 * Read-only record of one user's membership in one group, built in a single constructor call from
 * the group id, user id, display name, status and type. No field can change afterwards, since
 * there are no setters, and toString prints all five values.
 */
package com.bradalin.service;

/**
 * A member of a group (zc-device).
 */
public class ACMember {
    private long groupId;
    private long userId;
    private String name;
    private long status;
    private long type;

    public ACMember(long groupId, long userId, String name, long status, long type) {
        this.groupId = groupId;
        this.userId = userId;
        this.name = name;
        this.status = status;
        this.type = type;
    }

    public long getGroupId() {
        return groupId;
    }

    public long getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public long getStatus() {
        return status;
    }

    public long getType() {
        return type;
    }

    @Override
    public String toString() {
        return "ACMember{groupId=" + groupId + ", userId=" + userId + ", name=" + name + ", status=" + status + ", type=" + type + "}";
    }
}
