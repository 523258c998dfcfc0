/*
 * Holds one protocol message as a message head, an optional option list and a payload, and turns
 * it into wire bytes or back. The UDP form is the head bytes followed by the payload. The TCP form
 * concatenates head, options and payload, AES-encrypts them with aesKey, and prefixes a security
 * head whose total-length field gives the encrypted size. setAesKey must run before getTCPBytes or
 * getTCPZMessage, since both use this instance's key.
 */
package com.bradalin.service;

import com.bradalin.utils.AesUtil;

import java.util.List;

public class ACMessage {
    ACSecHead zSecHead;
    /**
     * Set only through setAesKey; both constructors leave it null.
     */
    byte[] aesKey;
    ACMessageHead zMessageHead;
    List<ACMessageOption> zMessageOptionList;
    byte[] msgPayload;

    public ACMessage(ACSecHead zSecHead, ACMessageHead zMessageHead, List<ACMessageOption> zMessageOptionList, byte[] msgPayload) {
        this.zSecHead = zSecHead;
        this.zMessageHead = zMessageHead;
        this.msgPayload = msgPayload;
        this.zMessageOptionList = zMessageOptionList;
    }

    public ACMessage(ACMessageHead zMessageHead, byte[] msgPayload) {
        this.zMessageHead = zMessageHead;
        this.msgPayload = msgPayload;
    }

    public void setAesKey(byte[] aesKey) {
        this.aesKey = aesKey;
    }

    public byte[] getUDPBytes() {
        return byteMerger(ACMessageHead.getZMessageHeadBytes(zMessageHead), msgPayload);
    }

    /**
     * Encrypts whichever of options and payload are present along with the head. Only then does it
     * write the ciphertext length into zSecHead, because the security head bytes are taken
     * afterwards. The short cast keeps the low 16 bits of that length. zSecHead must be non-null,
     * which the two-argument constructor does not provide.
     */
    public byte[] getTCPBytes() {
        byte[] buf = null;
        try {
            if(zMessageOptionList != null) {
                if(msgPayload != null)
                    buf = AesUtil.encrypt(byte3Merger(ACMessageHead.getZMessageHeadBytes(zMessageHead), ACMessageOption.getZMessageOptionBytes(zMessageOptionList), msgPayload), aesKey);
                else
                    buf = AesUtil.encrypt(byteMerger(ACMessageHead.getZMessageHeadBytes(zMessageHead), ACMessageOption.getZMessageOptionBytes(zMessageOptionList)), aesKey);
            } else {
                if(msgPayload != null)
                    buf = AesUtil.encrypt(byteMerger(ACMessageHead.getZMessageHeadBytes(zMessageHead), msgPayload), aesKey);
                else
                    buf = AesUtil.encrypt(ACMessageHead.getZMessageHeadBytes(zMessageHead), aesKey);
            }
            zSecHead.setTotalMsg((short) buf.length);
        } catch (Exception e) {
            // Checked exceptions from encryption surface as an unchecked RuntimeException wrapping
            // the cause.
            throw new RuntimeException(e);
        }
        return byteMerger(ACSecHead.getZSecHeadBytes(zSecHead), buf);
    }

    /**
     * Uses no instance state: the first ACMessageHead.LENGTH bytes become the head and the rest
     * the payload, which stays null when nothing follows. Input shorter than a head returns null.
     */
    public ACMessage getUDPZMessage(byte[] buf) {
        if (buf.length < ACMessageHead.LENGTH) {
            return null;
        }
        byte[] bMessageHead = new byte[ACMessageHead.LENGTH];
        System.arraycopy(buf, 0, bMessageHead, 0, ACMessageHead.LENGTH);

        byte[] bPayload = null;
        if(buf.length > ACMessageHead.LENGTH) {
            bPayload = new byte[buf.length - ACMessageHead.LENGTH];
            System.arraycopy(buf, ACMessageHead.LENGTH, bPayload, 0, buf.length - ACMessageHead.LENGTH);
        }
        return new ACMessage(ACMessageHead.getZMessageHead(bMessageHead), bPayload);
    }

    /**
     * Copies the totalMsg bytes after the four-byte security head, decrypts them with this
     * instance's key and splits off the message head. For a 36-byte buffer whose head says 32,
     * bytes 4 to 35 are decrypted, while a head saying 40 returns null. The result reuses this
     * instance's option list rather than parsing options.
     */
    public ACMessage getTCPZMessage(byte[] buf) throws Exception {
        ACSecHead zSecHead = ACSecHead.getZSecHead(buf);

        // the encrypted body follows the 4-byte security head
        int totalMsg = zSecHead.getTotalMsg();
        if (totalMsg < 0 || buf.length - 4 < totalMsg) {
            return null;
        }
        byte[] bSecMessage = new byte[totalMsg];
        for (int i = 0; i < totalMsg; i++) {
            bSecMessage[i] = buf[i + 4];
        }
        byte[] bMessage = AesUtil.decrypt(bSecMessage, aesKey);
        if (bMessage.length < ACMessageHead.LENGTH) {
            return null;
        }

        byte[] bPayload = null;
        if (bMessage.length > ACMessageHead.LENGTH) {
            bPayload = new byte[bMessage.length - ACMessageHead.LENGTH];
            for (int i = 0; i < bMessage.length - ACMessageHead.LENGTH; i++) {
                bPayload[i] = bMessage[i + ACMessageHead.LENGTH];
            }
        }
        return new ACMessage(zSecHead, ACMessageHead.getZMessageHead(bMessage), zMessageOptionList, bPayload);
    }

    public ACSecHead getSecHead() {
        return zSecHead;
    }

    public void setSecHead(ACSecHead zSecHead) {
        this.zSecHead = zSecHead;
    }

    public ACMessageHead getMessageHead() {
        return zMessageHead;
    }

    public void setMessageHead(ACMessageHead zMessageHead) {
        this.zMessageHead = zMessageHead;
    }

    public byte[] getMsgPayload() {
        return msgPayload;
    }

    public void setMsgPayload(byte[] msgPayload) {
        this.msgPayload = msgPayload;
    }

    /**
     * Copies bt1 then bt2 into a new array, so lengths 3 and 2 give 5 bytes with bt2 starting at
     * index 3; neither input may be null.
     */
    public byte[] byteMerger(byte[] bt1, byte[] bt2) {
        byte[] bt3 = new byte[bt1.length + bt2.length];
        System.arraycopy(bt1, 0, bt3, 0, bt1.length);
        System.arraycopy(bt2, 0, bt3, bt1.length, bt2.length);
        return bt3;
    }

    public byte[] byte3Merger(byte[] bt1, byte[] bt2, byte[] bt3) {
        byte[] bt4 = new byte[bt1.length + bt2.length + bt3.length];
        System.arraycopy(bt1, 0, bt4, 0, bt1.length);
        System.arraycopy(bt2, 0, bt4, bt1.length, bt2.length);
        System.arraycopy(bt3, 0, bt4, bt1.length + bt2.length, bt3.length);
        return bt4;
    }

    @Override
    public String toString() {
        StringBuffer msgBuffer = new StringBuffer();
        // Options are appended with no separator, and the text null is printed for a missing or
        // empty list; the payload is rendered as hex the same way.
        if(zMessageOptionList != null && zMessageOptionList.size() > 0) {
            for (ACMessageOption zMessageOption : zMessageOptionList){
                msgBuffer.append(zMessageOption.toString());
            }
        } else {
            msgBuffer.append("null");
        }
        StringBuffer buffer = new StringBuffer();
        if (msgPayload != null && msgPayload.length > 0) {
            buffer.append(byteToHexString(msgPayload));
        } else {
            buffer.append("null");
        }
        return "ACMessage{" +
            "zSecHead=" + zSecHead +
            ", zMessageHead=" + zMessageHead.toString() +
            ", zMessageOptionList=" + msgBuffer.toString() +
            ", msgPayload='" + buffer + '\'' +
            '}';
    }

    /**
     * Masks each byte to 0–255 and pads it to two uppercase hex digits, so -1 becomes FF and 10
     * becomes 0A.
     */
    public static String byteToHexString(byte[] bc) {
        StringBuffer buffer = new StringBuffer();
        for (int i=0; i<bc.length; i++) {
            String temp = Integer.toHexString(0xFF & bc[i]);
            if(temp.length() < 2){
                buffer.append(0);
            }
            buffer.append(temp.toUpperCase());
        }
        return buffer.toString();
    }
}
