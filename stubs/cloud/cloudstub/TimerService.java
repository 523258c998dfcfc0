// Cloud stand-in (test code): the "zc-timer-task" service. A task belongs to a device bound to the
// caller and carries a device message (the octet-stream body and messageCode) to send at
// timePoint ("yyyy-MM-dd HH:mm:ss" in timeZone) and then per timeCycle ("once", "min", "hour",
// "day", "week[d,...]" with days 0-6, "month", "year"); new tasks run (status 1), stopTask
// pauses them (0). runDue(now) sends every running task's message whose time has come to its
// device and moves the task to its next time (a "once" task stops).
package cloudstub;

import lanstub.LanDevice;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class TimerService {
    public static final int NO_SUCH_TASK = 3831;

    static class Task {
        final long taskId;
        long deviceId;
        long userId;
        String name;
        String description;
        String timeZone;
        String timePoint;
        String timeCycle;
        String createTime;
        String modifyTime;
        int status = 1;
        int code;
        byte[] message;
        long next;

        Task(long taskId) {
            this.taskId = taskId;
        }
    }

    private final BindService b;
    private final Map<Long, Task> tasks = new LinkedHashMap<>();
    private long nextTaskId = 801;

    TimerService(BindService b) {
        this.b = b;
        b.on("zc-timer-task", "addTask", (req, reply) -> {
            Task t = new Task(nextTaskId);
            t.createTime = now();
            fill(t, req);
            tasks.put(nextTaskId++, t);
        });
        b.on("zc-timer-task", "modifyTask", (req, reply) -> fill(task(req), req));
        b.on("zc-timer-task", "startTask", (req, reply) -> task(req).status = 1);
        b.on("zc-timer-task", "stopTask", (req, reply) -> task(req).status = 0);
        b.on("zc-timer-task", "deleteTask", (req, reply) -> tasks.remove(task(req).taskId));
        b.on("zc-timer-task", "listTasks", (req, reply) -> {
            long deviceId = b.bound(req, "deviceId").deviceId;
            List<Object> list = new ArrayList<>();
            for (Task t : tasks.values()) {
                if (t.deviceId == deviceId) {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("taskId", t.taskId);
                    m.put("taskType", "cloud");
                    m.put("userId", t.userId);
                    m.put("nickName", b.s.accounts.byId(t.userId).nickName);
                    m.put("name", t.name);
                    m.put("description", t.description);
                    m.put("timeZone", t.timeZone);
                    m.put("timePoint", t.timePoint);
                    m.put("timeCycle", t.timeCycle);
                    m.put("createTime", t.createTime);
                    m.put("modifyTime", t.modifyTime);
                    m.put("status", t.status);
                    list.add(m);
                }
            }
            reply.put("tasks", list);
        });
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(System.currentTimeMillis());
    }

    private Task task(Request req) throws CloudError {
        long deviceId = b.bound(req, "deviceId").deviceId;
        Task t = tasks.get(req.num("taskId"));
        if (t == null || t.deviceId != deviceId) {
            throw new CloudError(NO_SUCH_TASK, "no task " + req.get("taskId") + " on device " + deviceId);
        }
        return t;
    }

    private void fill(Task t, Request req) throws CloudError {
        t.deviceId = b.bound(req, "deviceId").deviceId;
        t.userId = req.user().userId;
        t.name = req.has("name") ? req.str("name") : "";
        t.description = req.has("description") ? req.str("description") : "";
        t.timeZone = req.str("timeZone");
        t.timePoint = req.str("timePoint");
        t.timeCycle = req.str("timeCycle");
        if (!t.timeCycle.matches("once|min|hour|day|month|year|week\\[[0-6](,[0-6])*\\]")) {
            throw new CloudError(CloudError.BAD_REQUEST, "bad timeCycle " + t.timeCycle);
        }
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setLenient(false);
        f.setTimeZone(TimeZone.getTimeZone(t.timeZone));
        try {
            t.next = f.parse(t.timePoint).getTime();
        } catch (ParseException e) {
            throw new CloudError(CloudError.BAD_REQUEST, "bad timePoint " + t.timePoint);
        }
        t.code = (int) req.num("messageCode");
        t.message = req.payload;
        t.modifyTime = now();
    }

    /** Sends the message of every running task that is due at now to its device; how many went. */
    public int runDue(long now) {
        synchronized (b) {
            int sent = 0;
            for (Task t : tasks.values()) {
                BindService.Dev d = b.device(t.deviceId);
                while (t.status == 1 && t.next <= now && d != null) {
                    LanDevice hw = d.hw;
                    if (hw.online) {
                        hw.handle(t.code, t.message);
                        sent++;
                    }
                    advance(t);
                }
            }
            return sent;
        }
    }

    private static void advance(Task t) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone(t.timeZone));
        c.setTimeInMillis(t.next);
        String cycle = t.timeCycle;
        if (cycle.equals("once")) {
            t.status = 0;
        } else if (cycle.startsWith("week")) {
            do {
                c.add(Calendar.DAY_OF_MONTH, 1);
            } while (!cycle.contains(String.valueOf(c.get(Calendar.DAY_OF_WEEK) - 1)));
        } else {
            c.add(cycle.equals("min") ? Calendar.MINUTE : cycle.equals("hour") ? Calendar.HOUR_OF_DAY
                    : cycle.equals("day") ? Calendar.DAY_OF_MONTH : cycle.equals("month") ? Calendar.MONTH : Calendar.YEAR, 1);
        }
        t.next = c.getTimeInMillis();
    }
}
