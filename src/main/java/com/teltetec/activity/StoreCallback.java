package com.teltetec.activity;

/**
 * 离线存储命令的执行者（由设备提供）
 */
public interface StoreCallback {

	/**
	 * 发送命令，结果通过task返回
	 */
	void execute(StoreCommandTask task);

	/**
	 * 界面关闭，丢弃未返回的结果
	 */
	void cancel();
}
