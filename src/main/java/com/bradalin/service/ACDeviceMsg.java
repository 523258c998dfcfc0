package com.bradalin.service;

/**
 * A message to or from a device: a message code and its content (an ACKLVObject, or anything a
 * custom ACDeviceMsgMarshaller understands).
 */
public class ACDeviceMsg {
    private int code;
    private Object content;

    public ACDeviceMsg() {
    }

    public ACDeviceMsg(int code, Object content) {
        this.code = code;
        this.content = content;
    }

    public int getCode() {
        return code;
    }

    /** A device stub fills the response it is given through the setters. */
    public void setCode(int code) {
        this.code = code;
    }

    public void setContent(Object content) {
        this.content = content;
    }

    public Object getContent() {
        return content;
    }

    @Override
    public String toString() {
        return "ACDeviceMsg{code=" + code + ", content=" + content + "}";
    }
}
