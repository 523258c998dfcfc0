/*
 * Covers messages to a named backend service. Stepping rows are posted and read back for a time
 * range, and requests are refused before login and for a range with no rows. Two lower-level paths
 * are also tested: reading an HTTP reply that has no Content-Length, and unmarshalling nested JSON
 * arrays.
 */
package com.bradalin.cloudservice;

import static org.junit.Assert.assertEquals;

import com.bradalin.service.ACException;
import com.bradalin.service.ACMsg;
import com.bradalin.service.ACObject;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

public class ACServiceTest extends CloudTestBase {

    /**
     * keys alternates names and values. An odd count throws on the missing value, and a name that
     * is not a String fails the cast.
     */
    private static ACMsg send(String name, Object... keys) throws Exception {
        ACMsg req = new ACMsg();
        req.setName(name);
        for (int i = 0; i < keys.length; i += 2) {
            req.put((String) keys[i], keys[i + 1]);
        }
        Outcome<ACMsg> out = new Outcome<>();
        AC.sendToService("", "aswear-smartbelt", 1, req, out.payload());
        return out.await();
    }

    @Test
    public void rowsGoUpAndComeBack() throws Exception {
        register(newEmail(), "pw");
        send("SteppingUpdate", "UserID", "u1", "DeviceID", "D1", "StartTime", 5000L, "WalkSteps", 120L, "SYNC", 0);
        // This has the same user, device and StartTime as before, with 130 steps. One row with 130
        // comes back below, so a repeated StartTime replaces the row instead of adding one.
        send("SteppingUpdate", "UserID", "u1", "DeviceID", "D1", "StartTime", 5000L, "WalkSteps", 130L, "SYNC", 0);
        send("SteppingUpdate", "UserID", "u1", "DeviceID", "D1", "StartTime", 9000L, "WalkSteps", 10L, "SYNC", 0);

        // The range 1000..6000 holds 5000 but not 9000, which is why exactly one row comes back.
        ACMsg resp = send("SteppingDownload", "UserID", "u1", "BeginTime", 1000L, "EndTime", 6000L);
        List<ACObject> rows = resp.get("Datas");
        assertEquals(1, rows.size());
        assertEquals(Long.valueOf(5000L), rows.get(0).get("StartTime"));
        assertEquals(130L, rows.get(0).getLong("WalkSteps"));
    }

    @Test
    public void refusals() throws Exception {
        ACMsg req = new ACMsg();
        req.setName("SteppingDownload");
        req.put("UserID", "u1");
        Outcome<ACMsg> before = new Outcome<>();
        AC.sendToService("", "aswear-smartbelt", 1, req, before.payload());
        // Sent before registering, the request fails with NO_LOGIN.
        assertEquals(ACException.NO_LOGIN, before.awaitError());

        register(newEmail(), "pw");
        // Signed in now, and the range 0..10 holds no rows for u1, so the service answers with
        // error code 2009.
        req.put("BeginTime", 0L);
        req.put("EndTime", 10L);
        Outcome<ACMsg> none = new Outcome<>();
        AC.sendToService("", "aswear-smartbelt", 1, req, none.payload());
        assertEquals(2009, none.awaitError());
    }

    @Test
    public void replyWithoutLengthIsRead() throws Exception {
        // Port 0 lets the system pick a free loopback port, which is read back through
        // getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            // The request body is read in full before the response headers are sent.
            ex.getRequestBody().readAllBytes();
            ex.getResponseHeaders().add("X-Zc-Msg-Name", "x-zc-ack");
            ex.getResponseHeaders().add("Content-Type", "application/x-zc-object");
            ex.sendResponseHeaders(200, 0); // chunked, no Content-Length
            ex.getResponseBody().write("{\"n\":5}".getBytes());
            ex.close();
        });
        server.start();
        try {
            ACMsg req = new ACMsg();
            req.setName("Ping");
            // postData runs synchronously without a callback and returns the parsed reply, whose n
            // is read as a long.
            assertEquals(5L, new ACServiceClient("svc", 1, "127.0.0.1:" + server.getAddress().getPort(), req, null).postData().getLong("n"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void nestedArraysAreKept() throws Exception {
        ACMsg resp = new ACMsg();
        // JSON integers come back as Long, including those inside nested lists, so the expected
        // lists hold 1L, 2L and 3L.
        ACObjectMarshaller.unmarshal(resp, "{\"rows\":[[1,2],[3]],\"n\":5}".getBytes());
        assertEquals(Arrays.asList(Arrays.asList(1L, 2L), Arrays.asList(3L)), resp.get("rows"));
        assertEquals(5L, resp.getLong("n"));
    }
}
