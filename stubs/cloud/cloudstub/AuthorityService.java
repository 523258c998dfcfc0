// Cloud stand-in (test code): the data-sharing authority codes of the app's common service, in
// place of the cloud's own (the other version's /authority/query|gen|cancel|remove, sent as the
// messages AuthorityQuery, AuthorityGen, AuthorityCancel, AuthorityRemove). A user makes a code for
// Expiration hours and the data types BREATH and/or SPORT; a partner takes up a code (redeem, the
// partner's side, not part of the app); the user cancels the partner's access (the code stays
// until it expires) or removes the code. Records carry ID, AuthCode, Partner ("" = none yet),
// CreateDate and ExpireDate (ms) and DataType. register() also registers the messages
// (MessageBoard).
package cloudstub;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class AuthorityService {
    static final String SERVICE = "aswear-common";
    private static final List<String> DATA_TYPES = Arrays.asList("BREATH", "SPORT");
    private static final Map<CloudStandIn, AuthorityService> instances = new WeakHashMap<>();

    private static class Authority {
        long id;
        long owner;
        String authCode;
        String partner = "";
        long createDate;
        long expireDate;
        String dataType;

        Map<String, Object> toMap() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("ID", id);
            m.put("AuthCode", authCode);
            m.put("Partner", partner);
            m.put("CreateDate", createDate);
            m.put("ExpireDate", expireDate);
            m.put("DataType", dataType);
            return m;
        }

        boolean expired(long now) {
            return now >= expireDate;
        }
    }

    private final CloudStandIn server;
    private final SecureRandom random = new SecureRandom();
    private final Map<Long, Authority> authorities = new LinkedHashMap<>();
    private long nextId = 1;

    private AuthorityService(CloudStandIn server) {
        this.server = server;
    }

    static void register(CloudStandIn s) {
        final AuthorityService a = new AuthorityService(s);
        synchronized (instances) {
            instances.put(s, a);
        }
        s.on(SERVICE, "AuthorityQuery", (req, reply) -> reply.put("Datas", a.query(owner(req))));
        s.on(SERVICE, "AuthorityGen", (req, reply) ->
                reply.putAll(a.generate(owner(req), System.currentTimeMillis(), req.num("Expiration"),
                        req.str("DataType"))));
        s.on(SERVICE, "AuthorityCancel", (req, reply) -> a.cancel(req.user().userId, req.num("ID")));
        s.on(SERVICE, "AuthorityRemove", (req, reply) -> a.remove(req.user().userId, req.num("ID")));
        MessageBoard.register(s);
    }

    /** The authority codes of that stand-in. */
    public static AuthorityService of(CloudStandIn s) {
        synchronized (instances) {
            return instances.get(s);
        }
    }

    /** The signed-in user, who must be the one UserID names. */
    private static long owner(Request req) throws CloudError {
        Accounts.User me = req.user();
        String id = req.str("UserID");
        if (!id.equals(me.account()) && !id.equals(String.valueOf(me.userId))) {
            throw new CloudError(CloudError.ACCESS_DENIED, "UserID is not the signed-in user");
        }
        return me.userId;
    }

    private synchronized List<Map<String, Object>> query(long owner) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Authority a : authorities.values()) {
            if (a.owner == owner) {
                list.add(a.toMap());
            }
        }
        return list;
    }

    private synchronized Map<String, Object> generate(long owner, long createDate, long hours, String dataType)
            throws CloudError {
        if (hours <= 0) {
            throw new CloudError(CloudError.BAD_REQUEST, "Expiration must be positive");
        }
        if (dataType.isEmpty()) {
            throw new CloudError(CloudError.BAD_REQUEST, "no data type");
        }
        for (String t : dataType.split(",")) {
            if (!DATA_TYPES.contains(t)) {
                throw new CloudError(CloudError.BAD_REQUEST, "unknown data type " + t);
            }
        }
        Authority a = new Authority();
        a.id = nextId++;
        a.owner = owner;
        do {
            a.authCode = String.format("%08d", random.nextInt(100000000));
        } while (find(a.authCode) != null);
        a.createDate = createDate;
        a.expireDate = a.createDate + hours * 3600000L;
        a.dataType = dataType;
        authorities.put(a.id, a);
        return a.toMap();
    }

    private Authority mine(long owner, long id) throws CloudError {
        Authority a = authorities.get(id);
        if (a == null) {
            throw new CloudError(CloudError.NO_DATA, "no authority " + id);
        }
        if (a.owner != owner) {
            throw new CloudError(CloudError.ACCESS_DENIED, "not the user's authority");
        }
        return a;
    }

    private synchronized void cancel(long owner, long id) throws CloudError {
        Authority a = mine(owner, id);
        if (a.partner.isEmpty() || a.expired(System.currentTimeMillis())) {
            throw new CloudError(CloudError.BAD_REQUEST, "authority " + id + " is not in force");
        }
        a.partner = "";
    }

    private synchronized void remove(long owner, long id) throws CloudError {
        mine(owner, id);
        authorities.remove(id);
    }

    private Authority find(String authCode) {
        for (Authority a : authorities.values()) {
            if (a.authCode.equals(authCode)) {
                return a;
            }
        }
        return null;
    }

    /**
     * A code of the account made at createDate (ms) for hours with the data types, as AuthorityGen
     * makes it then; gives the code.
     */
    public String create(String account, long createDate, long hours, String dataType) throws CloudError {
        Accounts.User u = server.accounts.find(account);
        if (u == null) {
            throw new CloudError(CloudError.ACCOUNT_NOT_FOUND, "no account " + account);
        }
        return (String) generate(u.userId, createDate, hours, dataType).get("AuthCode");
    }

    /**
     * The partner's side: partner takes up the code. False when there is no such code, it has
     * expired or another partner holds it.
     */
    public synchronized boolean redeem(String authCode, String partner) {
        Authority a = find(authCode);
        if (a == null || a.expired(System.currentTimeMillis()) || !a.partner.isEmpty()) {
            return false;
        }
        a.partner = partner;
        return true;
    }
}
