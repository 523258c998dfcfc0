package com.bradalin.service;

/**
 * An SDK or cloud error with its code. The SDK's own codes below (1001-1012) stay clear of the HTTP
 * statuses (100-599) that also come through as codes and of the services' codes (2xxx, 3xxx).
 */
public class ACException extends Exception {
    public static final int INVALID_PARAMETERS = 1001;
    public static final int NO_LOGIN = 1002;
    public static final int NO_NETWORK_AVAILABLE = 1003;
    public static final int NO_WIFI_CONNECTED = 1004;
    public static final int MARSHAL_ERROR = 1005;
    public static final int UNMARSHAL_ERROR = 1006;
    public static final int MARSHALLER_EMPTY = 1007;
    public static final int WRONG_PAYLOAD_FORMAT = 1008;
    public static final int INTERNAL_ERROR = 1009;
    public static final int INTERNET_ERROR = 1010;
    public static final int TIMEOUT = 1011;
    public static final int ENTRY_EMPTY = 1012;

    private int errorCode;

    public ACException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public ACException(int errorCode, Throwable cause) {
        super(cause == null ? null : cause.toString(), cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "ACException{errorCode=" + errorCode + ", message=" + getMessage() + "}";
    }
}
