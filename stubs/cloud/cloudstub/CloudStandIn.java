// Cloud stand-in (test code): replaces the cloud router and the Qiniu object store the SDK
// (com.bradalin) talks to. A small HTTP server on loopback with in-memory state, speaking the
// SDK's wire format: POST /<service>/v<version>/<msgName>, body application/x-zc-object (JSON of
// the message keys; for application/octet-stream the keys are in the query string), reply
// X-Zc-Msg-Name x-zc-ack with the JSON of the reply keys, or x-zc-err with {errorCode, error},
// always with a fixed Content-Length. Also POST / (Qiniu form upload), POST /mkblk, /bput, /mkfile
// (Qiniu resumable upload) and GET /blob/... (download URLs). Handlers are registered by service
// and message name ("*" = any service but the SDK's zc-*); a message no handler names and ending in
// Update/Download goes to the generic row store.
package cloudstub;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class CloudStandIn {
    private static final String ANY = "*";

    private final HttpLite http;
    private final ObjectMapper json = new ObjectMapper();
    private final Map<String, Map<String, Handler>> handlers = new LinkedHashMap<>();
    private final Map<String, Handler> suffixHandlers = new LinkedHashMap<>();

    public final Accounts accounts;
    public final BlobStore blobs;
    public final RowStore rows;
    public final CommonService common;
    public final BindService bind;

    private CloudStandIn(int port) throws IOException {
        accounts = new Accounts(this);
        blobs = new BlobStore(this);
        rows = new RowStore();
        common = new CommonService(accounts);
        accounts.register(this);
        blobs.register(this);
        rows.register(this);
        common.register(this);
        SmanAnalysis.register(this);
        bind = BindService.register(this);
        AuthorityService.register(this);
        http = new HttpLite(port, this::serve);
    }

    /** Starts a stand-in on 127.0.0.1:port (0: any free port). */
    public static CloudStandIn start(int port) {
        try {
            CloudStandIn s = new CloudStandIn(port);
            s.log("listening on " + s.address());
            return s;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public int port() {
        return http.port();
    }

    /** "127.0.0.1:PORT", the form of the SDK's router address setting. */
    public String address() {
        return "127.0.0.1:" + port();
    }

    public void stop() {
        http.stop();
    }

    /** The last verify code sent to the account and still valid (null when none), as its owner reads it. */
    public String verifyCode(String account) {
        return accounts.lastVerifyCode(account);
    }

    /** Sets the newest version of the app (VersionGet for AVP / ASWear / android / app). */
    public void setAppVersion(String version, String url, String descript) {
        common.setNewestVersion("AVP", "ASWear", "android", "app", version, url, descript);
    }

    /** Registers the work for msgName on service ("*": any service). */
    public synchronized void on(String service, String msgName, Handler h) {
        handlers.computeIfAbsent(service, k -> new LinkedHashMap<>()).put(msgName, h);
    }

    /** Registers the work for every message name ending in suffix that no on() names. */
    synchronized void onSuffix(String suffix, Handler h) {
        suffixHandlers.put(suffix, h);
    }

    private synchronized Handler find(String service, String msgName) {
        Map<String, Handler> m = handlers.get(service);
        if (m != null && m.containsKey(msgName)) {
            return m.get(msgName);
        }
        m = handlers.get(ANY);
        if (m != null && m.containsKey(msgName) && !service.startsWith("zc-")) {
            return m.get(msgName);
        }
        if (!service.startsWith("zc-")) {
            for (Map.Entry<String, Handler> e : suffixHandlers.entrySet()) {
                if (msgName.endsWith(e.getKey()) && msgName.length() > e.getKey().length()) {
                    return e.getValue();
                }
            }
        }
        return null;
    }

    void log(String msg) {
        System.out.println("[cloud] " + msg);
    }

    private void serve(HttpLite.Exchange ex) throws Exception {
        String path = ex.rawPath;
        if ("GET".equals(ex.method) && path.startsWith("/blob/")) {
            byte[] data = blobs.download(path, ex.rawQuery);
            if (data == null) {
                ex.reply(404, "text/plain", "no such file or link expired".getBytes(StandardCharsets.UTF_8));
            } else {
                ex.reply(200, "application/octet-stream", data);
            }
            return;
        }
        if ("POST".equals(ex.method) && path.equals("/")) {
            Map<String, Object> reply = new LinkedHashMap<>();
            int status = blobs.upload(Multipart.parse(ex.headers.get("content-type"), ex.body), reply);
            ex.replyHeaders.put("X-Reqid", Long.toHexString(System.nanoTime()));
            ex.reply(status, "application/json", json.writeValueAsBytes(reply));
            return;
        }
        if ("POST".equals(ex.method) && path.matches("/(mkblk|bput|mkfile)/.*")) {
            Map<String, Object> reply = new LinkedHashMap<>();
            int status = blobs.resumable(path, ex.headers.get("authorization"), ex.body, reply);
            ex.replyHeaders.put("X-Reqid", Long.toHexString(System.nanoTime()));
            ex.reply(status, "application/json", json.writeValueAsBytes(reply));
            return;
        }
        String[] p = path.split("/");
        if (!"POST".equals(ex.method) || p.length != 4 || !p[2].matches("v\\d+")) {
            ex.reply(404, "text/plain", ("unknown path " + path).getBytes(StandardCharsets.UTF_8));
            return;
        }
        serveMessage(ex, p[1], Integer.parseInt(p[2].substring(1)), p[3]);
    }

    @SuppressWarnings("unchecked")
    private void serveMessage(HttpLite.Exchange ex, String service, int version, String msgName) throws IOException {
        String type = ex.headers.get("content-type");
        Map<String, Object> keys = new LinkedHashMap<>();
        if ("application/x-zc-object".equals(type) || "text/json".equals(type)) {
            if (ex.body.length > 0) {
                keys = json.readValue(ex.body, LinkedHashMap.class);
            }
        } else if ("application/octet-stream".equals(type)) {
            if (ex.rawQuery != null) {
                for (String kv : ex.rawQuery.split("&")) {
                    int eq = kv.indexOf('=');
                    if (eq > 0) {
                        keys.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
                    }
                }
            }
        } else {
            ex.reply(400, "text/plain", ("bad content type " + type).getBytes(StandardCharsets.UTF_8));
            return;
        }
        Request req = new Request(service, version, msgName, ex.headers, keys, ex.body, accounts.signedIn(ex.headers));
        Map<String, Object> reply = new LinkedHashMap<>();
        Handler h = find(service, msgName);
        try {
            if (h == null) {
                throw new CloudError(CloudError.UNKNOWN_MESSAGE, "unknown message " + service + "/" + msgName);
            }
            h.handle(req, reply);
        } catch (CloudError e) {
            log(service + "/" + msgName + " -> error " + e.code + " " + e.getMessage());
            Map<String, Object> err = new LinkedHashMap<>();
            err.put("errorCode", e.code);
            err.put("error", e.getMessage());
            ex.replyHeaders.put("X-Zc-Msg-Name", "x-zc-err");
            ex.reply(200, "application/x-zc-object", json.writeValueAsBytes(err));
            return;
        }
        log(service + "/" + msgName + " -> ack");
        ex.replyHeaders.put("X-Zc-Msg-Name", "x-zc-ack");
        for (Map.Entry<String, String> e : req.replyAttrs.entrySet()) {
            ex.replyHeaders.put("X-Zc-Msg-Attr_" + e.getKey(), e.getValue());
        }
        if (req.replyPayload != null) {
            ex.reply(200, "application/octet-stream", req.replyPayload);
        } else {
            ex.reply(200, "application/x-zc-object", json.writeValueAsBytes(reply));
        }
    }

    /** Runs a stand-in until killed: java cloudstub.CloudStandIn [port]. */
    public static void main(String[] args) throws Exception {
        CloudStandIn s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("cloud stand-in at " + s.address());
        Thread.currentThread().join();
    }
}
