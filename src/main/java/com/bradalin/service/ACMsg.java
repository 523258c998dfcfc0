package com.bradalin.service;

import com.bradalin.cloudservice.AC;
import com.bradalin.utils.PreferencesUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ACMsg extends ACObject {
    public static final String JSON_PAYLOAD = "text/json";
    public static final String STREAM_PAYLOAD = "application/octet-stream";
    public static final String OBJECT_PAYLOAD = "application/x-zc-object";

    public static final String MSG_NAME_HEADER = "x-zc-msg-name";
    public static final String ERR_MSG = "x-zc-err";
    public static final String ACK_MSG = "x-zc-ack";

    private ACContext context;
    private String name;
    private String payloadFormat;
    private byte[] payload;
    private InputStream streamPayload;
    private int payloadSize;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ACContext getContext() {
        return context;
    }

    public void setContext(ACContext context) {
        this.context = context;
    }

    public void setContext(String contextName) {
        setContext(new ACContext(AC.majorDomain, contextName, PreferencesUtils.getLong(AC.context, "ablecloud_private_userId")));
    }

    public String getPayloadFormat() {
        return payloadFormat;
    }

    public byte[] getPayload() {
        return payload;
    }

    public int getPayloadSize() {
        return payloadSize;
    }

    /**
     * Set the payload of this ACMsg object.
     * @param payload   payload to set
     * @param format    format of this payload
     */
    public void setPayload(byte[] payload, String format) {
        this.payloadFormat = format;
        this.payload = payload;
        this.payloadSize = payload.length;
    }

    public InputStream getStreamPayload() {
        return payload == null ? streamPayload : new ByteArrayInputStream(payload);
    }

    public void closeStreamPayload() throws IOException {
        if (streamPayload != null)
            streamPayload.close();
    }

    public void setStreamPayload(InputStream streamPayload, int size) {
        if (size < 0) {
            throw new IllegalArgumentException("size must be larger than 0");
        }
        this.payloadFormat = STREAM_PAYLOAD;
        this.streamPayload = streamPayload;
        this.payloadSize = size;
    }

    /**
     * Set error code and message of this ACMsg object.
     * @param errCode   error code
     * @param errMsg    error message
     */
    public void setErr(Integer errCode, String errMsg) {
        name = ERR_MSG;
        put("errorCode", errCode);
        put("error", errMsg);
    }

    /**
     * Check if there is an error in this ACMsg object.
     * @return          true if the message is not an ack, otherwise false.
     */
    public boolean isErr() {
        return !name.toLowerCase().equals(ACK_MSG);
    }

    /**
     * Get error code from this ACMsg object
     */
    public Integer getErrCode() {
        Number err = get("errorCode");
        return err.intValue();
    }

    /**
     * Get error message from this ACMsg object
     */
    public String getErrMsg() {
        return get("error");
    }

    /**
     * Mark this ACMsg object as an ack message.
     */
    public void setAck() {
        this.name = ACK_MSG;
    }

    public static ACMsg getACMsg(String contextName) {
        ACContext zContext = null;
        if (contextName == null) {
            zContext = new ACContext(AC.majorDomain, -1L);
        } else {
            zContext = new ACContext(AC.majorDomain, contextName, PreferencesUtils.getLong(AC.context, "ablecloud_private_userId"));
        }
        ACMsg zMsg = new ACMsg();
        zMsg.setContext(zContext);
        return zMsg;
    }
}
