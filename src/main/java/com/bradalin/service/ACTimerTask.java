/*
 * Read-only record of one scheduled task on a device, built in a single constructor call from
 * twelve values in a fixed order and read back through one getter per field. Nothing here parses
 * or checks the values, so every string comes back exactly as it was passed in.
 */
package com.bradalin.service;

/**
 * A timer task of a device (zc-timer-task).
 */
public class ACTimerTask {
    private long taskId;
    private String taskType;
    private long userId;
    private String nickName;
    private String name;
    private String description;
    /**
     * timeZone, timePoint and timeCycle stay as plain strings; nothing here combines them into an
     * actual moment, so callers must interpret them together.
     */
    private String timeZone;
    private String timePoint;
    private String timeCycle;
    /**
     * createTime and modifyTime are strings, not dates, so sorting or comparing tasks by time
     * needs parsing by the caller.
     */
    private String createTime;
    private String modifyTime;
    private int status;

    /**
     * Argument order matters: nine of the twelve parameters are Strings, so swapping two of them,
     * such as timePoint and timeCycle, still compiles without any error.
     */
    public ACTimerTask(long taskId, String taskType, long userId, String nickName, String name, String description, String timeZone, String timePoint, String timeCycle, String createTime, String modifyTime, int status) {
        this.taskId = taskId;
        this.taskType = taskType;
        this.userId = userId;
        this.nickName = nickName;
        this.name = name;
        this.description = description;
        this.timeZone = timeZone;
        this.timePoint = timePoint;
        this.timeCycle = timeCycle;
        this.createTime = createTime;
        this.modifyTime = modifyTime;
        this.status = status;
    }

    public long getTaskId() {
        return taskId;
    }

    public String getTaskType() {
        return taskType;
    }

    public long getUserId() {
        return userId;
    }

    public String getNickName() {
        return nickName;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public String getTimePoint() {
        return timePoint;
    }

    public String getTimeCycle() {
        return timeCycle;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getModifyTime() {
        return modifyTime;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "ACTimerTask{taskId=" + taskId + ", taskType=" + taskType + ", userId=" + userId + ", nickName=" + nickName + ", name=" + name + ", description=" + description + ", timeZone=" + timeZone + ", timePoint=" + timePoint + ", timeCycle=" + timeCycle + ", createTime=" + createTime + ", modifyTime=" + modifyTime + ", status=" + status + "}";
    }
}
