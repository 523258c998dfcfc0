package com.bradalin.service;

import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.cloudservice.VoidCallback;

import java.util.List;

public interface ACOTAMgr {

	/**
	 * Check device upgrade info
	 * @param deviceId       device id
	 * @param upgradeId      upgrade id
	 * @param callback       callback receiving the upgrade info
	 */
	public void checkUpdate(String deviceId, long upgradeId,
							PayloadCallback<ACOTAUpgradeInfo> callback);

	/**
	 * Confirm to upgrade
	 * @param deviceId       device id
	 * @param upgradeId      upgrade id
	 * @param toVersion      version to upgrade
	 * @param callback       callback receiving the result
	 */
	public void confirmUpdate(String deviceId, long upgradeId, String toVersion,
							  VoidCallback callback);

	/**
	 * Get device files, for OTA upgrading
	 * @param deviceId       device id
	 * @param fileUrl        file url
	 * @param callback       callback receiving the file list
	 */
	public void listFiles(String deviceId, String fileUrl,
						  PayloadCallback<List<ACOTAFileMeta>> callback);

	/**
	 * Get device version via bluetooth, for OTA upgrading
	 * @param deviceId       device id
	 * @param callback       callback receiving the version info
	 */
	public void bluetoothVersion(String deviceId, PayloadCallback<ACOTAUpgradeInfo> callback);


	/**
	 * Get file from device via bluetooth, for OTA upgrading
	 * @param deviceId       device id
	 * @param offset         offset
	 * @param length         file length
	 * @param partition      file partition
	 * @param callback       callback receiving the file bytes
	 */
	public void bluetoothFile(String deviceId, int offset, int length, String partition, PayloadCallback<byte[]> callback);
}
