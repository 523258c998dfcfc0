// Cloud stand-in (test code): the devices the cloud knows (lanstub.LanDevice stand-ins added by
// the test, as made devices that have reached the cloud) and the "zc-bind" service over them:
// binding by physical id or share code, users and owner, names, profiles, online state, gateways
// with their matching window and sub-devices, and sendToDevice, which hands the KLV body to the
// device and answers with its reply. It also starts zc-device (DeviceGroupService), zc-ota
// (OtaService) and zc-timer-task (TimerService); all four work under this object's lock.
package cloudstub;

import lanstub.LanDevice;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BindService {
    public static final int NO_SUCH_DEVICE = 3801;
    public static final int NOT_BOUND = 3802;
    public static final int BOUND_ALREADY = 3803;
    public static final int NOT_OWNER = 3804;
    public static final int DEVICE_OFFLINE = 3805;
    public static final int BAD_SHARE_CODE = 3806;

    /** A bound device: the hardware behind a deviceId and its binding. */
    static class Dev {
        final long deviceId;
        LanDevice hw;
        String name;
        long owner;
        final Set<Long> users = new LinkedHashSet<>();
        boolean gateway;
        long gatewayDeviceId;
        long rootId;
        final Map<String, Object> profile = new LinkedHashMap<>();
        long matchUntil;
        final Set<String> heard = new LinkedHashSet<>();

        Dev(long deviceId, LanDevice hw) {
            this.deviceId = deviceId;
            this.hw = hw;
        }
    }

    final CloudStandIn s;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, LanDevice> hardware = new LinkedHashMap<>();
    private final Map<Long, Dev> devs = new LinkedHashMap<>();
    private final Map<String, long[]> shareCodes = new LinkedHashMap<>();
    private long nextDeviceId = 5001;
    public final DeviceGroupService groups;
    public final OtaService ota;
    public final TimerService timers;

    private BindService(CloudStandIn s) {
        this.s = s;
        groups = new DeviceGroupService(this);
        ota = new OtaService(this);
        timers = new TimerService(this);
    }

    public static BindService register(CloudStandIn s) {
        BindService b = new BindService(s);
        b.on("zc-bind", "listDevices", b::listDevices);
        b.on("zc-bind", "listUsers", b::listUsers);
        b.on("zc-bind", "bindDevice", (req, reply) -> b.bind(req, reply, false));
        b.on("zc-bind", "bindGateway", (req, reply) -> b.bind(req, reply, true));
        b.on("zc-bind", "bindDeviceWithShareCode", b::bindWithShareCode);
        b.on("zc-bind", "bindDeviceWithUser", (req, reply) -> b.owned(req, "deviceId").users.add(b.user(req.str("account")).userId));
        b.on("zc-bind", "unbindDevice", (req, reply) -> b.unbind(req, b.bound(req, "deviceId"), req.user().userId));
        b.on("zc-bind", "unbindGateway", (req, reply) -> b.unbind(req, b.gateway(req, "deviceId", false), req.user().userId));
        b.on("zc-bind", "unbindDeviceWithUser", (req, reply) -> b.unbind(req, b.owned(req, "deviceId"), req.num("userId")));
        b.on("zc-bind", "getShareCode", b::getShareCode);
        b.on("zc-bind", "changeOwner", (req, reply) -> {
            Dev d = b.owned(req, "deviceId");
            d.owner = b.member(d, req.num("userId"));
        });
        b.on("zc-bind", "changeDevice", (req, reply) -> {
            Dev d = b.owned(req, "deviceId");
            LanDevice hw = b.hw(req, req.str("physicalDeviceId"));
            if (b.byHardware(hw) != null) {
                throw new CloudError(BOUND_ALREADY, hw.physicalDeviceId + " is bound already");
            }
            d.hw = hw;
        });
        b.on("zc-bind", "modifyDevice", (req, reply) -> b.owned(req, "deviceId").name = req.str("name"));
        b.on("zc-bind", "isDeviceOnline", (req, reply) -> reply.put("online", req.has("deviceId")
                ? b.bound(req, "deviceId").hw.online : b.hw(req, req.str("physicalDeviceId")).online));
        b.on("zc-bind", "isDeviceBound", (req, reply) ->
                reply.put("bound", b.byHardware(b.hw(req, req.str("physicalDeviceId"))) != null));
        b.on("zc-bind", "addSubDevice", b::addSubDevice);
        b.on("zc-bind", "deleteSubDevice", (req, reply) -> {
            Dev d = b.owned(req, "deviceId");
            if (d.gatewayDeviceId == 0) {
                throw new CloudError(NO_SUCH_DEVICE, "device " + d.deviceId + " is no sub-device");
            }
            b.devs.remove(d.deviceId);
        });
        b.on("zc-bind", "listGateways", (req, reply) -> b.list(req, reply, d -> d.gateway, false));
        b.on("zc-bind", "listSubDevices", (req, reply) -> {
            long g = b.gateway(req, "gatewayDeviceId", false).deviceId;
            b.list(req, reply, d -> d.gatewayDeviceId == g, false);
        });
        b.on("zc-bind", "listNewDevices", (req, reply) -> {
            List<Object> found = new ArrayList<>();
            for (String pid : b.gateway(req, "gatewayDeviceId", false).heard) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("subDomainId", String.valueOf(b.hardware.get(pid).subDomainId));
                m.put("physicalDeviceId", pid);
                found.add(m);
            }
            reply.put("devices", found);
        });
        b.on("zc-bind", "openGatewayMatch", (req, reply) ->
                b.gateway(req, "gatewayDeviceId", true).matchUntil = System.currentTimeMillis() + req.num("time") * 1000);
        b.on("zc-bind", "closeGatewayMatch", (req, reply) -> b.gateway(req, "gatewayDeviceId", true).matchUntil = 0);
        b.on("zc-bind", "evictSubDevice", (req, reply) -> {
            Dev g = b.gateway(req, "gatewayDeviceId", true);
            String pid = req.str("physicalDeviceId");
            g.heard.remove(pid);
            b.devs.values().removeIf(d -> d.gatewayDeviceId == g.deviceId && d.hw.physicalDeviceId.equals(pid));
        });
        b.on("zc-bind", "setDeviceProfile", (req, reply) -> {
            Dev d = b.bound(req, "deviceId");
            if (!(req.get("deviceProfile") instanceof Map)) {
                throw new CloudError(CloudError.BAD_REQUEST, "missing deviceProfile");
            }
            d.profile.clear();
            d.profile.putAll((Map<String, Object>) req.get("deviceProfile"));
        });
        b.on("zc-bind", "getDeviceProfile", (req, reply) ->
                reply.put("deviceProfile", new LinkedHashMap<>(b.bound(req, "deviceId").profile)));
        b.on("zc-bind", "sendToDevice", (req, reply) -> b.deliver(b.bound(req, "deviceId").hw, req));
        return b;
    }

    /** Registers h on service, run under this object's lock. */
    void on(String service, String name, Handler h) {
        s.on(service, name, (req, reply) -> {
            synchronized (BindService.this) {
                h.handle(req, reply);
            }
        });
    }

    /** The cloud knows this device from now on. */
    public synchronized void add(LanDevice hw) {
        hardware.put(hw.physicalDeviceId, hw);
    }

    /**
     * The sub-device announces itself near the gateway (known by its physical id); the gateway
     * takes note only while its matching window is open. Whether it did.
     */
    public synchronized boolean nearGateway(String gatewayPhysicalId, LanDevice sub) {
        add(sub);
        Dev g = byHardware(hardware.get(gatewayPhysicalId));
        if (g == null || !g.gateway || g.matchUntil < System.currentTimeMillis()) {
            return false;
        }
        return g.heard.add(sub.physicalDeviceId);
    }

    /** The bound device with this id, or null. */
    Dev device(long deviceId) {
        return devs.get(deviceId);
    }

    synchronized long newDeviceId() {
        return nextDeviceId++;
    }

    /** The known device with this physical id, in the request's sub-domain when it names one. */
    LanDevice hw(Request req, String physicalDeviceId) throws CloudError {
        LanDevice hw = hardware.get(physicalDeviceId);
        String sub = req.headers.get("x-zc-sub-domain");
        if (hw == null || sub != null && !sub.isEmpty() && !sub.equals(hw.subDomain)) {
            throw new CloudError(NO_SUCH_DEVICE, "no device " + physicalDeviceId + (sub == null ? "" : " in " + sub));
        }
        return hw;
    }

    Dev byHardware(LanDevice hw) {
        for (Dev d : devs.values()) {
            if (d.hw == hw) {
                return d;
            }
        }
        return null;
    }

    /** The device named by key, bound to the caller. */
    Dev bound(Request req, String key) throws CloudError {
        Dev d = devs.get(req.num(key));
        if (d == null) {
            throw new CloudError(NO_SUCH_DEVICE, "no device " + req.get(key));
        }
        if (!d.users.contains(req.user().userId)) {
            throw new CloudError(NOT_BOUND, "device " + d.deviceId + " is not bound to user " + req.user().userId);
        }
        return d;
    }

    Dev owned(Request req, String key) throws CloudError {
        Dev d = bound(req, key);
        if (d.owner != req.user().userId) {
            throw new CloudError(NOT_OWNER, "user " + req.user().userId + " does not own device " + d.deviceId);
        }
        return d;
    }

    private Dev gateway(Request req, String key, boolean own) throws CloudError {
        Dev d = own ? owned(req, key) : bound(req, key);
        if (!d.gateway) {
            throw new CloudError(NO_SUCH_DEVICE, "device " + d.deviceId + " is no gateway");
        }
        return d;
    }

    private long member(Dev d, long userId) throws CloudError {
        if (!d.users.contains(userId)) {
            throw new CloudError(NOT_BOUND, "device " + d.deviceId + " is not bound to user " + userId);
        }
        return userId;
    }

    Accounts.User user(String account) throws CloudError {
        Accounts.User u = s.accounts.find(account);
        if (u == null) {
            throw new CloudError(CloudError.ACCOUNT_NOT_FOUND, "no account " + account);
        }
        return u;
    }

    private static Map<String, Object> deviceFields(Dev d) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("deviceId", d.deviceId);
        m.put("owner", d.owner);
        m.put("name", d.name);
        m.put("subDomainId", d.hw.subDomainId);
        m.put("aesKey", d.hw.aesKey);
        m.put("physicalDeviceId", d.hw.physicalDeviceId);
        if (d.gatewayDeviceId > 0) {
            m.put("gatewayDeviceId", d.gatewayDeviceId);
            m.put("rootId", d.rootId);
        }
        return m;
    }

    private interface Which {
        boolean test(Dev d);
    }

    private void list(Request req, Map<String, Object> reply, Which which, boolean status) throws CloudError {
        List<Object> list = new ArrayList<>();
        for (Dev d : devs.values()) {
            if (d.users.contains(req.user().userId) && which.test(d)) {
                Map<String, Object> m = deviceFields(d);
                if (status) {
                    m.put("status", d.hw.online ? 1L : 0L);
                }
                list.add(m);
            }
        }
        reply.put("devices", list);
    }

    private void listDevices(Request req, Map<String, Object> reply) throws CloudError {
        list(req, reply, d -> true, Boolean.TRUE.equals(req.get("status")));
    }

    private void listUsers(Request req, Map<String, Object> reply) throws CloudError {
        Dev d = bound(req, "deviceId");
        List<Object> users = new ArrayList<>();
        for (long id : d.users) {
            Accounts.User u = s.accounts.byId(id);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("userId", id);
            m.put("deviceId", d.deviceId);
            m.put("userType", id == d.owner ? 1L : 0L);
            m.put("phone", u.phone == null ? "" : u.phone);
            m.put("email", u.email == null ? "" : u.email);
            m.put("nickName", u.nickName);
            users.add(m);
        }
        reply.put("users", users);
    }

    private void bind(Request req, Map<String, Object> reply, boolean gateway) throws CloudError {
        long uid = req.user().userId;
        LanDevice hw = hw(req, req.str("physicalDeviceId"));
        Dev d = byHardware(hw);
        if (d != null && d.owner != uid) {
            throw new CloudError(BOUND_ALREADY, hw.physicalDeviceId + " is bound already");
        }
        if (d == null) {
            d = new Dev(newDeviceId(), hw);
            d.owner = uid;
            d.users.add(uid);
            d.gateway = gateway;
            d.name = req.has("name") ? req.str("name") : hw.physicalDeviceId;
            devs.put(d.deviceId, d);
        }
        reply.put("device", deviceFields(d));
    }

    private void unbind(Request req, Dev d, long userId) throws CloudError {
        member(d, userId);
        if (userId == d.owner) {
            devs.values().removeIf(x -> x == d || x.gatewayDeviceId == d.deviceId);
        } else {
            d.users.remove(userId);
        }
    }

    private void getShareCode(Request req, Map<String, Object> reply) throws CloudError {
        Dev d = owned(req, "deviceId");
        String code = String.format("%06d", random.nextInt(1000000));
        long seconds = req.has("timeout") ? req.num("timeout") : 300;
        shareCodes.put(code, new long[]{d.deviceId, System.currentTimeMillis() + seconds * 1000});
        reply.put("shareCode", code);
    }

    private void bindWithShareCode(Request req, Map<String, Object> reply) throws CloudError {
        long[] c = shareCodes.get(req.str("shareCode"));
        Dev d = c == null || c[1] < System.currentTimeMillis() ? null : devs.get(c[0]);
        if (d == null) {
            throw new CloudError(BAD_SHARE_CODE, "bad or expired share code");
        }
        d.users.add(req.user().userId);
        reply.put("device", deviceFields(d));
    }

    private void addSubDevice(Request req, Map<String, Object> reply) throws CloudError {
        Dev g = gateway(req, "gatewayDeviceId", true);
        LanDevice hw = hw(req, req.str("physicalDeviceId"));
        if (!g.heard.contains(hw.physicalDeviceId)) {
            throw new CloudError(NO_SUCH_DEVICE, "gateway " + g.deviceId + " has not found " + hw.physicalDeviceId);
        }
        if (byHardware(hw) != null) {
            throw new CloudError(BOUND_ALREADY, hw.physicalDeviceId + " is bound already");
        }
        Dev d = new Dev(newDeviceId(), hw);
        d.owner = g.owner;
        d.users.addAll(g.users);
        d.gatewayDeviceId = g.deviceId;
        d.rootId = g.rootId > 0 ? g.rootId : g.deviceId;
        d.name = req.has("name") ? req.str("name") : hw.physicalDeviceId;
        devs.put(d.deviceId, d);
        g.heard.remove(hw.physicalDeviceId);
        reply.put("device", deviceFields(d));
    }

    /** Hands the request's KLV body to the device; the reply is its answer, with its code. */
    void deliver(LanDevice hw, Request req) throws CloudError {
        if (!hw.online) {
            throw new CloudError(DEVICE_OFFLINE, "device " + hw.physicalDeviceId + " is offline");
        }
        int code = (int) req.num("messageCode");
        byte[] answer = hw.handle(code, req.payload);
        req.replyAttr("code", String.valueOf(code));
        req.replyBytes(answer == null ? new byte[0] : answer);
    }
}
