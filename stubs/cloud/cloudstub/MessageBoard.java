// Cloud stand-in (test code): the cloud's messages (notices) to the app's users, in place of the
// cloud's own, on the common service. MessageQuery answers the messages sent in
// [BeginDate, EndDate) (ms), newest first, skipping Offset and at most Limit, as Datas of
// {ID, Title, Time}; MessageGet answers one message {ID, Title, Time, Content} (2009 when there is
// none). Both need a signed-in user. Messages are put in through add(), by tests and the start.
package cloudstub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class MessageBoard {
    private static final Map<CloudStandIn, MessageBoard> instances = new WeakHashMap<>();

    private static class Message {
        long id;
        String title;
        String content;
        long time;
    }

    private final List<Message> messages = new ArrayList<>();
    private long nextId = 1;

    static void register(CloudStandIn s) {
        final MessageBoard b = new MessageBoard();
        synchronized (instances) {
            instances.put(s, b);
        }
        s.on(AuthorityService.SERVICE, "MessageQuery", (req, reply) -> {
            req.user();
            reply.put("Datas", b.query(req.num("BeginDate"), req.num("EndDate"),
                    (int) req.num("Offset"), (int) req.num("Limit")));
        });
        s.on(AuthorityService.SERVICE, "MessageGet", (req, reply) -> {
            req.user();
            reply.putAll(b.get(req.num("ID")));
        });
    }

    /** The messages of that stand-in. */
    public static MessageBoard of(CloudStandIn s) {
        synchronized (instances) {
            return instances.get(s);
        }
    }

    /** Adds a message sent at time (ms), content in HTML; gives its ID. */
    public synchronized long add(String title, String content, long time) {
        Message m = new Message();
        m.id = nextId++;
        m.title = title;
        m.content = content;
        m.time = time;
        messages.add(m);
        return m.id;
    }

    private synchronized List<Map<String, Object>> query(long begin, long end, int offset, int limit) {
        List<Message> sent = new ArrayList<>();
        for (Message m : messages) {
            if (m.time >= begin && m.time < end) {
                sent.add(m);
            }
        }
        sent.sort((a, b) -> a.time != b.time ? Long.compare(b.time, a.time) : Long.compare(b.id, a.id));
        List<Map<String, Object>> page = new ArrayList<>();
        for (int i = Math.max(offset, 0); i < sent.size() && page.size() < limit; i++) {
            Message m = sent.get(i);
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("ID", m.id);
            item.put("Title", m.title);
            item.put("Time", m.time);
            page.add(item);
        }
        return page;
    }

    private synchronized Map<String, Object> get(long id) throws CloudError {
        for (Message m : messages) {
            if (m.id == id) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("ID", m.id);
                item.put("Title", m.title);
                item.put("Time", m.time);
                item.put("Content", m.content);
                return item;
            }
        }
        throw new CloudError(CloudError.NO_DATA, "no message " + id);
    }
}
