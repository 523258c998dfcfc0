package com.bradalin.service;

import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.cloudservice.VoidCallback;

import java.util.List;

public interface ACTimerMgr {

	/**
	 * Get timer tasks
	 */
	void listTasks(long userId, PayloadCallback<List<ACTimerTask>> callback);

	/**
	 * Add timer task
	 */
	void addTask(long userId, String name, String startDate, String endDate, String fullPeriod, ACDeviceMsg zMsg, VoidCallback callback);

	/**
	 * Modify timer task
	 */
	void modifyTask(long userId, long id, String name, String startDate, String endDate, String fullPeriod, ACDeviceMsg zMsg, VoidCallback callback);

	/**
	 * Open timer task
	 */
	void openTask(final long userId, long id, VoidCallback callback);

	/**
	 * Close timer task
	 */
	void closeTask(final long userId, long id, VoidCallback callback);

	/**
	 * Delete timer task
	 */
	void deleteTask(final long userId, long id, VoidCallback callback);
}
