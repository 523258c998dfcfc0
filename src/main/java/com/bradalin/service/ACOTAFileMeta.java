/*
 * Read-only description of one firmware file: its type, checksum, version string and description
 * text. The constructor sets them once, the getters return them unchanged, and toString lists all
 * four.
 */
package com.bradalin.service;

/**
 * A firmware file listed by zc-ota.
 */
public class ACOTAFileMeta {
    private int type;
    private int checksum;
    private String version;
    private String description;

    public ACOTAFileMeta(int type, int checksum, String version, String description) {
        this.type = type;
        this.checksum = checksum;
        this.version = version;
        this.description = description;
    }

    public int getType() {
        return type;
    }

    public int getChecksum() {
        return checksum;
    }

    public String getVersion() {
        return version;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "ACOTAFileMeta{type=" + type + ", checksum=" + checksum + ", version=" + version + ", description=" + description + "}";
    }
}
