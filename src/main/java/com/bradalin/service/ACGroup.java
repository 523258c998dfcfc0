/*
 * Read-only record of one group: numeric id, name, owner and status, set once by the constructor
 * and only read back through getters; toString prints all four fields.
 */
package com.bradalin.service;

/**
 * A user group (zc-device).
 */
public class ACGroup {
    private long id;
    private String name;
    private long owner;
    private long status;

    public ACGroup(long id, String name, long owner, long status) {
        this.id = id;
        this.name = name;
        this.owner = owner;
        this.status = status;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getOwner() {
        return owner;
    }

    public long getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "ACGroup{id=" + id + ", name=" + name + ", owner=" + owner + ", status=" + status + "}";
    }
}
