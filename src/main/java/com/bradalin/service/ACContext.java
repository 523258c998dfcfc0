package com.bradalin.service;

import android.os.Build;

import com.bradalin.cloudservice.AC;
import com.bradalin.utils.PreferencesUtils;

import java.security.MessageDigest;
import java.util.Random;

/**
 * The caller's context sent with every cloud request as X-Zc-* headers: domains, user id, a trace
 * id and time, a nonce, and the signature.
 * <p>
 * Signature scheme (own, simple): for a logged-in user (userId > 0 and a stored token),
 * signature = lowercase hex SHA-1 of (token + timestamp + nonce + timeout), where the timestamp is
 * in seconds. The stand-in server recomputes it from the token it issued. Without a user or token
 * there is no signature, and the X-Zc-Device-* headers are not sent (ACServiceClient gates them on
 * the signature).
 */
public class ACContext {
    private static final Random RANDOM = new Random();

    private String majorDomain;
    private String subDomain;
    private String traceId;
    private String traceStartTime;
    private String timestamp;
    private String timeout;
    private String nonce;
    private String userId;
    private String signature;
    private String os;
    private String version;
    private String deviceID;

    public ACContext(String majorDomain, String subDomain, long userId) {
        this.majorDomain = majorDomain;
        this.subDomain = subDomain;
        long now = System.currentTimeMillis();
        this.traceId = Long.toHexString(now) + Integer.toHexString(RANDOM.nextInt(0x10000));
        this.traceStartTime = String.valueOf(now);
        this.timestamp = String.valueOf(now / 1000);
        this.timeout = "300";
        this.nonce = randomNonce();
        this.userId = String.valueOf(userId);
        this.os = "Android";
        this.version = String.valueOf(Build.VERSION.SDK_INT);
        String token = AC.context == null ? null : PreferencesUtils.getString(AC.context, "ablecloud_private_token");
        if (userId > 0 && token != null && token.length() > 0) {
            this.signature = sign(token, timestamp, nonce, timeout);
            this.deviceID = Build.SERIAL == null ? "" : Build.SERIAL;
        }
    }

    public ACContext(String majorDomain, long userId) {
        this(majorDomain, null, userId);
    }

    private static String randomNonce() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return sb.toString();
    }

    public static String sign(String token, String timestamp, String nonce, String timeout) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] d = md.digest((token + timestamp + nonce + timeout).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    public String getMajorDomain() {
        return majorDomain;
    }

    public String getSubDomain() {
        return subDomain;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getTraceStartTime() {
        return traceStartTime;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getTimeout() {
        return timeout;
    }

    public String getNonce() {
        return nonce;
    }

    public String getUserId() {
        return userId;
    }

    public String getSignature() {
        return signature;
    }

    public String getOs() {
        return os;
    }

    public String getVersion() {
        return version;
    }

    public String getDeviceID() {
        return deviceID;
    }
}
