// Cloud stand-in (test code): the "zc-device" service: groups with an owner, members (added by
// account) and devices bound into a group with the bind code the device shows in its hello;
// groups, members and devices can be disabled and enabled; sendToDevice reaches a group device
// like zc-bind's. Works under BindService's lock.
package cloudstub;

import lanstub.LanDevice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DeviceGroupService {
    public static final int NO_SUCH_GROUP = 3811;
    public static final int NOT_MEMBER = 3812;
    public static final int WRONG_BIND_CODE = 3813;

    static class Group {
        final long groupId;
        String name;
        final long owner;
        long status = 1;
        final Map<Long, Object[]> members = new LinkedHashMap<>();
        final Map<Long, GDev> devices = new LinkedHashMap<>();

        Group(long groupId, String name, long owner) {
            this.groupId = groupId;
            this.name = name;
            this.owner = owner;
        }
    }

    static class GDev {
        final long deviceId;
        LanDevice hw;
        String name;
        long status = 1;
        long masterDeviceId;

        GDev(long deviceId, LanDevice hw) {
            this.deviceId = deviceId;
            this.hw = hw;
        }
    }

    private final BindService b;
    private final Map<Long, Group> groups = new LinkedHashMap<>();
    private long nextGroupId = 301;

    DeviceGroupService(BindService b) {
        this.b = b;
        b.on("zc-device", "createGroup", (req, reply) -> {
            Group g = new Group(nextGroupId++, req.str("name"), req.user().userId);
            g.members.put(g.owner, new Object[]{req.user().nickName, 1L, 1L});
            groups.put(g.groupId, g);
            reply.put("groupId", g.groupId);
        });
        b.on("zc-device", "modifyGroup", (req, reply) -> owned(req).name = req.str("name"));
        b.on("zc-device", "disableGroup", (req, reply) -> owned(req).status = 0);
        b.on("zc-device", "enableGroup", (req, reply) -> owned(req).status = 1);
        b.on("zc-device", "deleteGroup", (req, reply) -> groups.remove(owned(req).groupId));
        b.on("zc-device", "listGroups", (req, reply) -> {
            List<Object> list = new ArrayList<>();
            for (Group g : groups.values()) {
                if (g.members.containsKey(req.user().userId)) {
                    list.add(map("groupId", g.groupId, "name", g.name, "owner", g.owner, "status", g.status));
                }
            }
            reply.put("groups", list);
        });
        b.on("zc-device", "listMembers", (req, reply) -> {
            Group g = joined(req);
            List<Object> list = new ArrayList<>();
            for (Map.Entry<Long, Object[]> m : g.members.entrySet()) {
                Object[] v = m.getValue();
                list.add(map("groupId", g.groupId, "userId", m.getKey(), "name", v[0], "status", v[1], "type", v[2]));
            }
            reply.put("members", list);
        });
        b.on("zc-device", "addMember", (req, reply) -> {
            Group g = owned(req);
            long uid = b.user(req.str("account")).userId;
            if (!g.members.containsKey(uid)) {
                g.members.put(uid, new Object[]{req.str("name"), 1L, 0L});
            }
        });
        b.on("zc-device", "deleteMember", (req, reply) -> owned(req).members.remove(member(req)));
        b.on("zc-device", "disableMember", (req, reply) -> owned(req).members.get(member(req))[1] = 0L);
        b.on("zc-device", "enableMember", (req, reply) -> owned(req).members.get(member(req))[1] = 1L);
        b.on("zc-device", "modifyMember", (req, reply) -> owned(req).members.get(member(req))[0] = req.str("name"));
        b.on("zc-device", "listDevices", (req, reply) -> {
            Group g = joined(req);
            List<Object> list = new ArrayList<>();
            for (GDev d : g.devices.values()) {
                list.add(map("aesKey", d.hw.aesKey, "deviceId", d.deviceId, "physicalDeviceId", d.hw.physicalDeviceId,
                        "groupId", g.groupId, "name", d.name, "status", d.status, "masterDeviceId", d.masterDeviceId,
                        "subDomainId", d.hw.subDomainId));
            }
            reply.put("devices", list);
        });
        b.on("zc-device", "bindDevice", (req, reply) -> {
            Group g = owned(req);
            LanDevice hw = unbound(req);
            GDev d = new GDev(b.newDeviceId(), hw);
            d.name = req.str("name");
            d.masterDeviceId = req.num("masterDeviceId");
            g.devices.put(d.deviceId, d);
            reply.put("deviceId", d.deviceId);
        });
        b.on("zc-device", "changeDevice", (req, reply) -> {
            GDev d = device(req, owned(req));
            d.hw = unbound(req);
        });
        b.on("zc-device", "modifyDevice", (req, reply) -> device(req, owned(req)).name = req.str("name"));
        b.on("zc-device", "deleteDevice", (req, reply) -> owned(req).devices.remove(device(req, owned(req)).deviceId));
        b.on("zc-device", "disableDevice", (req, reply) -> device(req, owned(req)).status = 0);
        b.on("zc-device", "enableDevice", (req, reply) -> device(req, owned(req)).status = 1);
        b.on("zc-device", "isDeviceOnline", (req, reply) -> reply.put("online", device(req, joined(req)).hw.online));
        b.on("zc-device", "sendToDevice", (req, reply) -> {
            for (Group g : groups.values()) {
                GDev d = g.devices.get(req.num("deviceId"));
                if (d != null) {
                    Object[] m = g.members.get(req.user().userId);
                    if (m == null || (Long) m[1] == 0 || g.status == 0 || d.status == 0) {
                        throw new CloudError(NOT_MEMBER, "device " + d.deviceId + " is not open to user " + req.user().userId);
                    }
                    b.deliver(d.hw, req);
                    return;
                }
            }
            throw new CloudError(BindService.NO_SUCH_DEVICE, "no device " + req.get("deviceId"));
        });
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /** The request's group, the caller being one of its members. */
    private Group joined(Request req) throws CloudError {
        Group g = groups.get(req.num("groupId"));
        if (g == null) {
            throw new CloudError(NO_SUCH_GROUP, "no group " + req.get("groupId"));
        }
        if (!g.members.containsKey(req.user().userId)) {
            throw new CloudError(NOT_MEMBER, "user " + req.user().userId + " is not in group " + g.groupId);
        }
        return g;
    }

    private Group owned(Request req) throws CloudError {
        Group g = joined(req);
        if (g.owner != req.user().userId) {
            throw new CloudError(BindService.NOT_OWNER, "user " + req.user().userId + " does not own group " + g.groupId);
        }
        return g;
    }

    private long member(Request req) throws CloudError {
        long uid = req.num("userId");
        if (!groups.get(req.num("groupId")).members.containsKey(uid)) {
            throw new CloudError(NOT_MEMBER, "user " + uid + " is not in group " + req.get("groupId"));
        }
        return uid;
    }

    private GDev device(Request req, Group g) throws CloudError {
        GDev d = g.devices.get(req.num("deviceId"));
        if (d == null) {
            throw new CloudError(BindService.NO_SUCH_DEVICE, "no device " + req.get("deviceId") + " in group " + g.groupId);
        }
        return d;
    }

    /** The request's physical device, in no group yet, its bind code matching. */
    private LanDevice unbound(Request req) throws CloudError {
        LanDevice hw = b.hw(req, req.str("physicalDeviceId"));
        for (Group g : groups.values()) {
            for (GDev d : g.devices.values()) {
                if (d.hw == hw) {
                    throw new CloudError(BindService.BOUND_ALREADY, hw.physicalDeviceId + " is in group " + g.groupId);
                }
            }
        }
        if (!hw.bindCode.equals(req.get("bindCode"))) {
            throw new CloudError(WRONG_BIND_CODE, "wrong bind code for " + hw.physicalDeviceId);
        }
        return hw;
    }
}
