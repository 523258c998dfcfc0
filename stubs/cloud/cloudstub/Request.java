// Cloud stand-in (test code): one SDK request as the stand-in sees it: service, version, message
// name, X-Zc-* headers, the message keys (the JSON body, or the query string of an octet-stream
// request) and raw body; the signed-in user when its signature checks out. A handler may also set
// a binary reply body and X-Zc-Msg-Attr_ headers here.
package cloudstub;

import java.util.LinkedHashMap;
import java.util.Map;

public class Request {
    public final String service;
    public final int version;
    public final String msgName;
    /** Header names in lower case. */
    public final Map<String, String> headers;
    public final Map<String, Object> keys;
    public final byte[] payload;
    final Accounts.User user;

    byte[] replyPayload;
    final Map<String, String> replyAttrs = new LinkedHashMap<>();

    Request(String service, int version, String msgName, Map<String, String> headers,
            Map<String, Object> keys, byte[] payload, Accounts.User user) {
        this.service = service;
        this.version = version;
        this.msgName = msgName;
        this.headers = headers;
        this.keys = keys;
        this.payload = payload;
        this.user = user;
    }

    public Object get(String key) {
        return keys.get(key);
    }

    public boolean has(String key) {
        Object v = keys.get(key);
        return v != null && !"".equals(v);
    }

    /** The value as text; BAD_REQUEST when the key is missing. */
    public String str(String key) throws CloudError {
        Object v = keys.get(key);
        if (v == null) {
            throw new CloudError(CloudError.BAD_REQUEST, "missing " + key);
        }
        return v.toString();
    }

    /** The value as a number (numbers and digit strings); BAD_REQUEST when missing or not one. */
    public long num(String key) throws CloudError {
        Object v = keys.get(key);
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        try {
            return Long.parseLong(str(key));
        } catch (NumberFormatException e) {
            throw new CloudError(CloudError.BAD_REQUEST, key + " is not a number");
        }
    }

    /** The signed-in user; NOT_SIGNED_IN when the request has none. */
    public Accounts.User user() throws CloudError {
        if (user == null) {
            throw new CloudError(CloudError.NOT_SIGNED_IN, "not signed in");
        }
        return user;
    }

    /** Answers with this octet-stream body instead of the JSON of the reply keys. */
    public void replyBytes(byte[] body) {
        replyPayload = body;
    }

    /** Adds an X-Zc-Msg-Attr_<name> header to the reply. */
    public void replyAttr(String name, String value) {
        replyAttrs.put(name, value);
    }
}
