// Cloud stand-in (test code): the "zc-account" service. Users with e-mail and/or phone, password
// (kept as the client sends it: the app sends MD5 hashes), nickname, profile and the token the
// request signatures are checked against; verify codes made at random and shown in the log, as a
// text message would carry them.
package cloudstub;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

public class Accounts {
    /** How long a verify code stays valid. */
    public static long VERIFY_CODE_TTL_MS = 10 * 60 * 1000;

    public static class User {
        public final long userId;
        public String email;
        public String phone;
        public String nickName = "";
        public String password;
        public String token;
        public final Map<String, Object> profile = new LinkedHashMap<>();

        User(long userId) {
            this.userId = userId;
        }

        /** The e-mail, else the phone: the name the app knows the user by. */
        public String account() {
            return email != null && !email.isEmpty() ? email : phone;
        }
    }

    private static class Code {
        final String code;
        final long expires;

        Code(String code, long expires) {
            this.code = code;
            this.expires = expires;
        }
    }

    private final CloudStandIn server;
    private final SecureRandom random = new SecureRandom();
    /**
     * Users live only in this map, so they last only as long as this object, unlike the cloud's
     * account service, which keeps registered users after a restart.
     */
    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<String, Code> codes = new LinkedHashMap<>();
    private long nextUserId = 1001;

    Accounts(CloudStandIn server) {
        this.server = server;
    }

    void register(CloudStandIn s) {
        s.on("zc-account", "sendVerifyCode", (req, reply) -> sendVerifyCode(req.str("account")));
        s.on("zc-account", "checkVerifyCode", (req, reply) ->
                reply.put("valid", codeMatches(req.str("account"), req.str("verifyCode"))));
        s.on("zc-account", "checkExist", (req, reply) -> reply.put("exist", find(req.str("account")) != null));
        s.on("zc-account", "register", this::registerUser);
        s.on("zc-account", "login", (req, reply) -> {
            User u = find(req.str("account"));
            if (u == null) {
                throw new CloudError(CloudError.ACCOUNT_NOT_FOUND, "account not found");
            }
            if (!u.password.equals(req.str("password"))) {
                throw new CloudError(CloudError.WRONG_PASSWORD, "wrong password");
            }
            signIn(u, reply);
        });
        s.on("zc-account", "resetPassword", (req, reply) -> {
            String account = req.str("account");
            User u = find(account);
            if (u == null) {
                throw new CloudError(CloudError.ACCOUNT_NOT_FOUND, "account not found");
            }
            useCode(account, req.has("verifyCode") ? req.str("verifyCode") : "");
            synchronized (this) {
                u.password = req.str("password");
            }
            signIn(u, reply);
        });
        s.on("zc-account", "changePassword", (req, reply) -> {
            User u = req.user();
            synchronized (this) {
                if (!u.password.equals(req.str("old"))) {
                    throw new CloudError(CloudError.WRONG_PASSWORD, "wrong password");
                }
                u.password = req.str("new");
            }
            signIn(u, reply);
            reply.remove("nickName");
        });
        s.on("zc-account", "changeNickName", (req, reply) -> {
            User u = req.user();
            synchronized (this) {
                u.nickName = req.str("nickName");
            }
        });
        s.on("zc-account", "changePhone", (req, reply) -> {
            User u = req.user();
            String phone = req.str("phone");
            synchronized (this) {
                if (!u.password.equals(req.str("password"))) {
                    throw new CloudError(CloudError.WRONG_PASSWORD, "wrong password");
                }
                User other = find(phone);
                if (other != null && other != u) {
                    throw new CloudError(CloudError.ACCOUNT_EXISTS, "phone registered already");
                }
                useCode(phone, req.str("verifyCode"));
                u.phone = phone;
            }
        });
        s.on("zc-account", "setUserProfile", (req, reply) -> {
            User u = req.user();
            Object p = req.get("userProfile");
            if (!(p instanceof Map)) {
                throw new CloudError(CloudError.BAD_REQUEST, "missing userProfile");
            }
            synchronized (this) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) p).entrySet()) {
                    u.profile.put(e.getKey().toString(), e.getValue());
                }
            }
        });
        s.on("zc-account", "getUserProfile", (req, reply) -> {
            User u = req.user();
            synchronized (this) {
                reply.put("userProfile", new LinkedHashMap<>(u.profile));
            }
        });
    }

    /** Makes a 6-digit code for the account and "texts" it: the log shows it. */
    public synchronized String sendVerifyCode(String account) {
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(account, new Code(code, System.currentTimeMillis() + VERIFY_CODE_TTL_MS));
        server.log("verify code for " + account + ": " + code);
        return code;
    }

    /** The last verify code sent to the account and still valid, as the user reads it. */
    public synchronized String lastVerifyCode(String account) {
        Code c = codes.get(account);
        return c == null || c.expires < System.currentTimeMillis() ? null : c.code;
    }

    private synchronized boolean codeMatches(String account, String code) {
        Code c = codes.get(account);
        return c != null && c.expires >= System.currentTimeMillis() && c.code.equals(code);
    }

    /** Checks the code and uses it up. */
    private synchronized void useCode(String account, String code) throws CloudError {
        if (!codeMatches(account, code)) {
            throw new CloudError(CloudError.WRONG_VERIFY_CODE, "wrong verify code");
        }
        codes.remove(account);
    }

    private void registerUser(Request req, Map<String, Object> reply) throws CloudError {
        String email = req.has("email") ? req.str("email") : null;
        String phone = req.has("phone") ? req.str("phone") : null;
        if (email == null && phone == null) {
            throw new CloudError(CloudError.BAD_REQUEST, "missing email or phone");
        }
        String code = req.str("verifyCode");
        User u;
        synchronized (this) {
            if ((email != null && find(email) != null) || (phone != null && find(phone) != null)) {
                throw new CloudError(CloudError.ACCOUNT_EXISTS, "account registered already");
            }
            useCode(email != null && codeMatches(email, code) ? email : phone != null ? phone : email, code);
            u = create(email, phone, req.str("password"));
            if (req.has("nickName")) {
                u.nickName = req.str("nickName");
            }
        }
        signIn(u, reply);
    }

    /** A new user; ACCOUNT_EXISTS when the e-mail or phone has one. */
    synchronized User create(String email, String phone, String password) throws CloudError {
        if ((email != null && find(email) != null) || (phone != null && find(phone) != null)) {
            throw new CloudError(CloudError.ACCOUNT_EXISTS, "account registered already");
        }
        User u = new User(nextUserId++);
        u.email = email;
        u.phone = phone;
        u.password = password;
        users.put(u.userId, u);
        server.log("new user " + u.userId + " " + u.account());
        return u;
    }

    /** The user whose e-mail or phone is the account, or null. */
    public synchronized User find(String account) {
        if (account == null || account.isEmpty()) {
            return null;
        }
        for (User u : users.values()) {
            if (account.equals(u.email) || account.equals(u.phone)) {
                return u;
            }
        }
        return null;
    }

    public synchronized User byId(long userId) {
        return users.get(userId);
    }

    private void signIn(User u, Map<String, Object> reply) {
        byte[] t = new byte[16];
        random.nextBytes(t);
        StringBuilder sb = new StringBuilder();
        for (byte b : t) {
            sb.append(String.format("%02x", b & 0xff));
        }
        synchronized (this) {
            u.token = sb.toString();
            reply.put("userId", u.userId);
            reply.put("token", u.token);
            reply.put("nickName", u.nickName);
        }
    }

    /**
     * The user of a request: X-Zc-User-Id names him, and X-Zc-User-Signature must be the
     * lowercase hex SHA-1 of token + X-Zc-Timestamp + X-Zc-Nonce + X-Zc-Timeout (the SDK's
     * ACContext scheme). Null when either is missing or does not match.
     */
    User signedIn(Map<String, String> headers) {
        String id = headers.get("x-zc-user-id");
        String sig = headers.get("x-zc-user-signature");
        if (id == null || sig == null) {
            return null;
        }
        User u;
        String token;
        try {
            synchronized (this) {
                u = users.get(Long.parseLong(id));
                token = u == null ? null : u.token;
            }
        } catch (NumberFormatException e) {
            return null;
        }
        if (token == null) {
            return null;
        }
        String expect = sha1Hex(token + headers.get("x-zc-timestamp") + headers.get("x-zc-nonce") + headers.get("x-zc-timeout"));
        return sig.equals(expect) ? u : null;
    }

    static String sha1Hex(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-1").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
