// Cloud stand-in (test code): the "zc-blobstore" service and the Qiniu-style object store behind
// it. uploadFileInfo hands out an upload token for bucket/name (signed with the stand-in's own
// secret, in Qiniu's "ak:sign:policy" form that the Qiniu SDK parses); the SDK then posts the file
// as a multipart form (token, key, crc32, file) to the upload host, or in blocks above Qiniu's
// put threshold (mkblk/bput/mkfile); getDownloadUrl gives a signed URL of /blob/<bucket>/<name>
// on this server, which a plain GET fetches.
package cloudstub;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class BlobStore {
    private static final String ACCESS_KEY = "standin";

    public static class Blob {
        public final String bucket;
        public final String name;
        public final byte[] data;
        public final long owner;
        public final boolean publicRead;
        public final boolean publicWrite;

        Blob(String bucket, String name, byte[] data, long owner, boolean publicRead, boolean publicWrite) {
            this.bucket = bucket;
            this.name = name;
            this.data = data;
            this.owner = owner;
            this.publicRead = publicRead;
            this.publicWrite = publicWrite;
        }
    }

    /** An upload the service allowed: who may put what, with which rules, until when. */
    private static class Grant {
        final long owner;
        final boolean publicRead;
        final boolean publicWrite;

        Grant(long owner, boolean publicRead, boolean publicWrite) {
            this.owner = owner;
            this.publicRead = publicRead;
            this.publicWrite = publicWrite;
        }
    }

    private final CloudStandIn server;
    private final byte[] secret = new byte[20];
    private final ObjectMapper json = new ObjectMapper();
    private final Map<String, Blob> blobs = new LinkedHashMap<>();
    private final Map<String, Grant> grants = new LinkedHashMap<>();
    /** Blocks of resumable uploads by the ctx of their last chunk. */
    private final Map<String, ByteArrayOutputStream> blocks = new LinkedHashMap<>();
    private final SecureRandom ctxRandom = new SecureRandom();

    BlobStore(CloudStandIn server) {
        this.server = server;
        new SecureRandom().nextBytes(secret);
    }

    void register(CloudStandIn s) {
        s.on("zc-blobstore", "uploadFileInfo", (req, reply) -> {
            Accounts.User u = req.user();
            String key = req.str("bucket") + "/" + req.str("name");
            Object acl = req.get("acl");
            boolean read = false;
            boolean write = false;
            if (acl instanceof Map) {
                read = Boolean.TRUE.equals(((Map<?, ?>) acl).get("publicRead"));
                write = Boolean.TRUE.equals(((Map<?, ?>) acl).get("publicWrite"));
            }
            synchronized (this) {
                Blob old = blobs.get(key);
                if (old != null && old.owner != u.userId && !old.publicWrite) {
                    throw new CloudError(CloudError.ACCESS_DENIED, "file belongs to another user");
                }
                grants.put(key, new Grant(u.userId, read, write));
            }
            long deadline = System.currentTimeMillis() / 1000 + 3600;
            // The scope is written as "bucket/name", whereas Qiniu writes a key-scoped policy as
            // "bucket:key". The deadline is always an hour ahead, and no other put-policy fields
            // are set or checked here.
            String policy = "{\"scope\":\"" + key.replace("\"", "") + "\",\"deadline\":" + deadline + "}";
            String encoded = b64(policy.getBytes(StandardCharsets.UTF_8));
            reply.put("uptoken", ACCESS_KEY + ":" + b64(hmac(encoded)) + ":" + encoded);
        });
        s.on("zc-blobstore", "getDownloadUrl", (req, reply) -> {
            Accounts.User u = req.user();
            String bucket = req.str("bucket");
            String name = req.str("name");
            Blob b = get(bucket, name);
            if (b == null) {
                throw new CloudError(CloudError.FILE_NOT_FOUND, "no file " + bucket + "/" + name);
            }
            if (b.owner != u.userId && !b.publicRead) {
                throw new CloudError(CloudError.ACCESS_DENIED, "file belongs to another user");
            }
            long expires = System.currentTimeMillis() / 1000 + Math.max(1, req.num("expireTime"));
            String path = "/blob/" + enc(bucket) + "/" + enc(name);
            // The token is the bare URL-safe signature of path and expiry. Qiniu's private
            // download token is "AccessKey:EncodedSign", signed over the whole URL.
            reply.put("downloadUrl", "http://" + server.address() + path + "?e=" + expires
                    + "&token=" + b64(hmac(path + "?e=" + expires)));
        });
    }

    public synchronized Blob get(String bucket, String name) {
        return blobs.get(bucket + "/" + name);
    }

    /**
     * The form upload (POST / on the upload host). Returns the HTTP status and fills the JSON
     * reply: {hash, key} or {error}.
     */
    int upload(Map<String, Multipart.Part> form, Map<String, Object> reply) {
        Multipart.Part token = form.get("token");
        Multipart.Part key = form.get("key");
        Multipart.Part file = form.get("file");
        if (token == null || key == null || file == null) {
            reply.put("error", "token, key and file are required");
            return 400;
        }
        Multipart.Part crc = form.get("crc32");
        if (crc != null && Long.parseLong(crc.text()) != crc32(file.data)) {
            reply.put("error", "crc32 mismatch");
            return 406;
        }
        return store(token.text(), key.text(), file.data, reply);
    }

    /**
     * The resumable upload Qiniu's SDK uses above its put threshold: POST /mkblk/<blockSize> and
     * /bput/<ctx>/<offset> carry the chunks of a block (each answered with a new ctx and the chunk's
     * crc32), POST /mkfile/<size>/.../key/<base64 key> joins the blocks named by the ctxs in its body.
     * The token comes in "Authorization: UpToken <token>".
     */
    int resumable(String path, String authorization, byte[] body, Map<String, Object> reply) {
        String token = authorization != null && authorization.startsWith("UpToken ") ? authorization.substring(8) : "";
        if (scopeOf(token, reply) == null) {
            return 401;
        }
        String[] p = path.split("/");
        if (p[1].equals("mkfile")) {
            String key = null;
            for (int i = 3; i + 1 < p.length; i += 2) {
                if (p[i].equals("key")) {
                    key = new String(Base64.getUrlDecoder().decode(p[i + 1]), StandardCharsets.UTF_8);
                }
            }
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            synchronized (this) {
                for (String ctx : new String(body, StandardCharsets.UTF_8).split(",")) {
                    ByteArrayOutputStream b = blocks.remove(ctx);
                    if (b == null) {
                        reply.put("error", "unknown ctx");
                        return 400;
                    }
                    all.write(b.toByteArray(), 0, b.size());
                }
            }
            if (key == null || all.size() != Long.parseLong(p[2])) {
                reply.put("error", "bad mkfile");
                return 400;
            }
            return store(token, key, all.toByteArray(), reply);
        }
        ByteArrayOutputStream block;
        synchronized (this) {
            if (p[1].equals("mkblk") && p.length == 3) {
                block = new ByteArrayOutputStream();
            } else if (p[1].equals("bput") && p.length == 4 && blocks.containsKey(p[2])
                    && blocks.get(p[2]).size() == Integer.parseInt(p[3])) {
                block = blocks.remove(p[2]);
            } else {
                reply.put("error", "bad block request " + path);
                return 400;
            }
            block.write(body, 0, body.length);
            String ctx = Long.toHexString(ctxRandom.nextLong()) + Long.toHexString(System.nanoTime());
            blocks.put(ctx, block);
            reply.put("ctx", ctx);
            reply.put("checksum", "");
            reply.put("crc32", crc32(body));
            reply.put("offset", block.size());
            reply.put("host", "127.0.0.1");
        }
        return 200;
    }

    /** The scope ("bucket/name") of a valid, unexpired token; null with reply's error otherwise. */
    private String scopeOf(String token, Map<String, Object> reply) {
        String[] parts = token.split(":");
        if (parts.length != 3 || !parts[1].equals(b64(hmac(parts[2])))) {
            reply.put("error", "bad token");
            return null;
        }
        try {
            Map<?, ?> policy = json.readValue(Base64.getUrlDecoder().decode(parts[2]), Map.class);
            if (((Number) policy.get("deadline")).longValue() < System.currentTimeMillis() / 1000) {
                reply.put("error", "expired token");
                return null;
            }
            return String.valueOf(policy.get("scope"));
        } catch (Exception e) {
            reply.put("error", "bad token");
            return null;
        }
    }

    /** Stores data under key if the token allows it. */
    private int store(String token, String key, byte[] data, Map<String, Object> reply) {
        String scope = scopeOf(token, reply);
        if (scope == null) {
            return 401;
        }
        if (!scope.equals(key)) {
            reply.put("error", "key does not match token scope");
            return 403;
        }
        int slash = scope.indexOf('/');
        synchronized (this) {
            Grant g = grants.remove(scope);
            if (g == null) {
                reply.put("error", "no upload granted for " + scope);
                return 401;
            }
            blobs.put(scope, new Blob(scope.substring(0, slash), scope.substring(slash + 1), data,
                    g.owner, g.publicRead, g.publicWrite));
        }
        server.log("stored " + scope + " (" + data.length + " bytes)");
        // The hash is the file's CRC32 in hex, not the Qiniu etag that Qiniu returns as the hash
        // of a stored file.
        reply.put("hash", Long.toHexString(crc32(data)));
        reply.put("key", scope);
        return 200;
    }

    private static long crc32(byte[] data) {
        CRC32 c = new CRC32();
        c.update(data);
        return c.getValue();
    }

    /** The GET of a download URL: the bytes, or null when the URL is not valid (now). */
    byte[] download(String path, String query) {
        Map<String, String> q = new LinkedHashMap<>();
        if (query != null) {
            for (String kv : query.split("&")) {
                int eq = kv.indexOf('=');
                if (eq > 0) {
                    q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        String e = q.get("e");
        String token = q.get("token");
        if (e == null || token == null || !token.equals(b64(hmac(path + "?e=" + e)))
                || Long.parseLong(e) < System.currentTimeMillis() / 1000) {
            return null;
        }
        String[] p = path.substring("/blob/".length()).split("/", 2);
        if (p.length != 2) {
            return null;
        }
        Blob b = get(URLDecoder.decode(p[0], StandardCharsets.UTF_8), URLDecoder.decode(p[1], StandardCharsets.UTF_8));
        return b == null ? null : b.data;
    }

    private byte[] hmac(String s) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret, "HmacSHA1"));
            return mac.doFinal(s.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String b64(byte[] b) {
        return Base64.getUrlEncoder().encodeToString(b);
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
