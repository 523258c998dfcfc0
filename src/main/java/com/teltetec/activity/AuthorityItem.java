/*
 * Turns one ACObject from an authority reply into display strings, formatting both millisecond
 * timestamps as local yyyy-MM-dd HH:mm. It keeps the raw expiry time so it can test for expiry.
 */
package com.teltetec.activity;

import com.bradalin.service.ACObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 一条授权：授权码、被授权方、创建/到期时间、数据类型（云端AuthorityQuery/AuthorityGen应答中的一项）
 */
final class AuthorityItem {
	long id;
	String authCode;
	String partner;		// 被授权方，空为尚未授权
	String createTime;
	String expireTime;
	String dataType;
	private long expireDate;	// 到期时间（毫秒）

	/**
	 * 由云端应答的一项生成：ID、AuthCode、Partner、CreateDate、ExpireDate（毫秒）、DataType
	 */
	AuthorityItem(ACObject obj) {
		// Missing numeric keys read as 0 through ACObject.getLong, so an absent CreateDate is
		// formatted as the epoch in the local time zone.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
		id = obj.getLong("ID");
		authCode = obj.getString("AuthCode");
		partner = obj.getString("Partner");
		createTime = format.format(new Date(obj.getLong("CreateDate")));
		expireDate = obj.getLong("ExpireDate");
		expireTime = format.format(new Date(expireDate));
		dataType = obj.getString("DataType");
	}

	/**
	 * 是否已过期
	 */
	boolean isExpired() {
		// Compared with the device clock, so an item counts as expired from its exact ExpireDate
		// millisecond, and changing the device time changes the answer.
		return System.currentTimeMillis() >= expireDate;
	}
}
