// Cloud stand-in (test code): the app's common service messages, accepted on any service name.
// UserRegister makes an account (pre-login; the account name is UserID, the password the hash
// the app sends as Pass) with the profile keys; UserUpdate stores the profile the account's
// getUserProfile gives back; ChangePassWord checks Pass and stores NewPass (hashes, as sent);
// QuerySourceDataFile / SaveSourceDataFile keep the records of uploaded raw files, keyed by
// UserID, DeviceID and StartTime; VersionGet answers the newest version set through
// setNewestVersion.
package cloudstub;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommonService {
    /** The profile keys of UserRegister and UserUpdate. */
    static final List<String> PROFILE_KEYS = Arrays.asList("UserName", "Age", "Gender", "Email", "Mobile",
            "DeviceID", "VV", "Country", "Province", "City", "High", "Weight");

    private final Accounts accounts;
    private final Map<String, Map<String, Object>> sourceFiles = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> versions = new LinkedHashMap<>();

    CommonService(Accounts accounts) {
        this.accounts = accounts;
    }

    void register(CloudStandIn s) {
        s.on("*", "UserRegister", (req, reply) -> {
            String account = req.str("UserID");
            if (account.isEmpty()) {
                throw new CloudError(CloudError.BAD_REQUEST, "missing UserID");
            }
            boolean mail = account.contains("@");
            Accounts.User u = accounts.create(mail ? account : null, mail ? null : account, req.str("Pass"));
            synchronized (accounts) {
                putProfile(u, req.keys);
                if (req.has("UserName")) {
                    u.nickName = req.str("UserName");
                }
            }
            reply.put("UserID", account);
        });
        s.on("*", "UserUpdate", (req, reply) -> {
            Accounts.User u = owner(req);
            synchronized (accounts) {
                putProfile(u, req.keys);
            }
        });
        s.on("*", "ChangePassWord", (req, reply) -> {
            Accounts.User u = owner(req);
            synchronized (accounts) {
                if (!u.password.equals(req.str("Pass"))) {
                    throw new CloudError(CloudError.WRONG_PASSWORD, "wrong password");
                }
                u.password = req.str("NewPass");
            }
        });
        s.on("*", "QuerySourceDataFile", (req, reply) -> {
            req.user();
            Map<String, Object> rec;
            synchronized (this) {
                rec = sourceFiles.get(fileKey(req));
            }
            if (rec == null) {
                throw new CloudError(CloudError.NO_DATA, "no record");
            }
            reply.putAll(rec);
        });
        s.on("*", "SaveSourceDataFile", (req, reply) -> {
            req.user();
            String key = fileKey(req);
            synchronized (this) {
                if (sourceFiles.containsKey(key)) {
                    throw new CloudError(CloudError.ALREADY_SAVED, "record saved already");
                }
                sourceFiles.put(key, new LinkedHashMap<>(req.keys));
            }
        });
        s.on("*", "VersionGet", (req, reply) -> {
            Map<String, Object> v;
            synchronized (this) {
                v = versions.get(versionKey(req.str("Company"), req.str("Product"), req.str("System"), req.str("Type")));
            }
            if (v == null) {
                throw new CloudError(CloudError.NO_DATA, "no version");
            }
            reply.putAll(v);
        });
    }

    /** The user UserID names, who must be the signed-in user. */
    private Accounts.User owner(Request req) throws CloudError {
        Accounts.User me = req.user();
        String id = req.str("UserID");
        if (!id.equals(me.account()) && !id.equals(String.valueOf(me.userId))
                && !id.equals(me.email) && !id.equals(me.phone)) {
            throw new CloudError(CloudError.ACCESS_DENIED, "UserID is not the signed-in user");
        }
        return me;
    }

    private static void putProfile(Accounts.User u, Map<String, Object> keys) {
        for (String k : PROFILE_KEYS) {
            if (keys.containsKey(k)) {
                u.profile.put(k, keys.get(k));
            }
        }
    }

    private static String fileKey(Request req) throws CloudError {
        return req.str("UserID") + "|" + req.str("DeviceID") + "|" + req.num("StartTime");
    }

    private static String versionKey(String company, String product, String system, String type) {
        return company + "|" + product + "|" + system + "|" + type;
    }

    /** Sets the newest version VersionGet reports for that company, product, system and type. */
    public synchronized void setNewestVersion(String company, String product, String system, String type,
                                              String version, String url, String descript) {
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("Version", version);
        v.put("Url", url);
        v.put("Descript", descript);
        versions.put(versionKey(company, product, system, type), v);
    }
}
