/*
 * Carries one OTA upgrade's old version, new version and upgrade log as mutable fields, with a
 * shorter constructor for when only the target version is known.
 */
package com.bradalin.service;

public class ACOTAUpgradeInfo {
    private String oldVersion;
    private String newVersion;
    private String upgradeLog;

    public ACOTAUpgradeInfo(String fromVersion, String toVersion, String upgradeLog) {
        this.oldVersion = fromVersion;
        this.newVersion = toVersion;
        this.upgradeLog = upgradeLog;
    }

    /**
     * oldVersion gets a fixed notice text rather than null, and keeps it until setOldVersion
     * replaces it.
     */
    public ACOTAUpgradeInfo(String toVersion, String upgradeLog) {
        this.newVersion = toVersion;
        this.upgradeLog = upgradeLog;
        this.oldVersion = "you should get it from bluetooth";
    }

    public String getOldVersion() {
        return oldVersion;
    }

    public void setOldVersion(String oldVersion) {
        this.oldVersion = oldVersion;
    }

    public String getNewVersion() {
        return newVersion;
    }

    public void setNewVersion(String newVersion) {
        this.newVersion = newVersion;
    }

    public String getUpgradeLog() {
        return upgradeLog;
    }

    public void setUpgradeLog(String upgradeLog) {
        this.upgradeLog = upgradeLog;
    }

    /**
     * Each field is quoted, so a null field prints as 'null' inside the quotes.
     */
    @Override
    public String toString() {
        return "ACOTAUpgradeInfo{" +
               "oldVersion='" + oldVersion + '\'' +
               ", newVersion='" + newVersion + '\'' +
               ", upgradeLog='" + upgradeLog + '\'' +
               '}';
    }
}
