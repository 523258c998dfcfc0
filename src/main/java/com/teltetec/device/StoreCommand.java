package com.teltetec.device;

/**
 * 离线存储命令（发往腰带）
 */
public enum StoreCommand {
	EnableStore,	// 开始存储
	DisableStore,	// 停止存储
	ClearStore,		// 清空存储
	QueryStatus		// 查询存储状态
}
