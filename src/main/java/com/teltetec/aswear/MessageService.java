package com.teltetec.aswear;

import com.bradalin.service.ACMsg;

import java.util.Date;

/**
 * The cloud's messages (notices) to the users, over the common service: a page of the messages
 * sent in a span of time (newest first) and one message with its content.
 */
public class MessageService {

    /**
     * Asks for at most limit messages sent in [since, until), newest first, skipping the first
     * offset. The reply lists them under "Datas", each with ID, Title and Time (ms).
     */
    public static void queryMessages(Date since, Date until, int offset, int limit, AVP.CloudCallback callback) {
        ACMsg req = new ACMsg();
        req.setName("MessageQuery");
        req.put("UserID", AVP.userInfo.UserID);
        req.put("BeginDate", since.getTime());
        req.put("EndDate", until.getTime());
        req.put("Offset", offset);
        req.put("Limit", limit);
        AVP.sendMsg(AVP.commonService, req, callback);
    }

    /**
     * Asks for the message id. The reply has ID, Title, Time (ms) and Content (HTML).
     */
    public static void getMessage(int id, AVP.CloudCallback callback) {
        ACMsg req = new ACMsg();
        req.setName("MessageGet");
        req.put("UserID", AVP.userInfo.UserID);
        req.put("ID", id);
        AVP.sendMsg(AVP.commonService, req, callback);
    }
}
