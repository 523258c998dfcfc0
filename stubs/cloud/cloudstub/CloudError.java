// Cloud stand-in (test code): an error a handler answers with; the stand-in sends it as an
// x-zc-err reply {errorCode, error}. The codes below are the stand-in's own.
package cloudstub;

public class CloudError extends Exception {
    /** App services: no data in the asked range / no such record. */
    public static final int NO_DATA = 2009;
    /** App services: the record is saved already. */
    public static final int ALREADY_SAVED = 2005;
    /** zc-account: the e-mail or phone is registered already. */
    public static final int ACCOUNT_EXISTS = 3924;
    public static final int WRONG_PASSWORD = 3502;
    public static final int ACCOUNT_NOT_FOUND = 3503;
    public static final int WRONG_VERIFY_CODE = 3504;
    /** The request carries no user, or its signature does not match the user's token. */
    public static final int NOT_SIGNED_IN = 3505;
    public static final int BAD_REQUEST = 3506;
    public static final int UNKNOWN_MESSAGE = 3507;
    public static final int FILE_NOT_FOUND = 3508;
    public static final int ACCESS_DENIED = 3509;

    public final int code;

    public CloudError(int code, String msg) {
        super(msg);
        this.code = code;
    }
}
