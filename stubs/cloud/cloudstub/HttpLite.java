// Cloud stand-in (test code): a very small HTTP/1.1 server on loopback (one request per
// connection, "Connection: close"). The JDK's com.sun.net.httpserver rewrites header names
// ("X-Reqid" becomes "X-reqid"), and the Qiniu SDK matches "X-Reqid" case-sensitively, so the
// stand-in writes its own replies with header names exactly as given.
package cloudstub;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class HttpLite {
    static class Exchange {
        String method;
        String rawPath;
        String rawQuery;
        /** Request header names in lower case. */
        final Map<String, String> headers = new LinkedHashMap<>();
        byte[] body;

        int status = 200;
        /** Reply headers, names written as given. */
        final Map<String, String> replyHeaders = new LinkedHashMap<>();
        byte[] replyBody = new byte[0];

        void reply(int status, String contentType, byte[] body) {
            this.status = status;
            replyHeaders.put("Content-Type", contentType);
            replyBody = body;
        }
    }

    interface Service {
        void serve(Exchange ex) throws Exception;
    }

    private final ServerSocket socket;
    private final ExecutorService pool;
    private final Service service;

    HttpLite(int port, Service service) throws IOException {
        this.service = service;
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "cloud-stand-in");
            t.setDaemon(true);
            return t;
        });
        pool.execute(this::accept);
    }

    int port() {
        return socket.getLocalPort();
    }

    void stop() {
        try {
            socket.close();
        } catch (IOException e) {
            // closing anyway
        }
        pool.shutdownNow();
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                Socket s = socket.accept();
                pool.execute(() -> handle(s));
            } catch (SocketException e) {
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void handle(Socket s) {
        try (Socket conn = s) {
            InputStream in = new BufferedInputStream(conn.getInputStream());
            OutputStream out = conn.getOutputStream();
            String line = readLine(in);
            if (line == null || line.isEmpty()) {
                return;
            }
            String[] rl = line.split(" ");
            Exchange ex = new Exchange();
            ex.method = rl[0];
            String uri = rl.length > 1 ? rl[1] : "/";
            int q = uri.indexOf('?');
            ex.rawPath = q < 0 ? uri : uri.substring(0, q);
            ex.rawQuery = q < 0 ? null : uri.substring(q + 1);
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    // A header sent on several lines keeps only its last value here, whereas
                    // HTTP/1.1 lets repeated fields with one name be combined into a single
                    // comma-separated list.
                    ex.headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
                }
            }
            if ("100-continue".equalsIgnoreCase(ex.headers.get("expect"))) {
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
            ex.body = readBody(in, ex.headers);
            try {
                service.serve(ex);
            } catch (Exception e) {
                e.printStackTrace();
                ex.replyHeaders.clear();
                ex.reply(500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            }
            StringBuilder head = new StringBuilder("HTTP/1.1 " + ex.status + " " + reason(ex.status) + "\r\n");
            for (Map.Entry<String, String> h : ex.replyHeaders.entrySet()) {
                head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
            }
            head.append("Content-Length: ").append(ex.replyBody.length).append("\r\n");
            head.append("Connection: close\r\n\r\n");
            out.write(head.toString().getBytes(StandardCharsets.UTF_8));
            out.write(ex.replyBody);
            out.flush();
        } catch (IOException e) {
            // the client went away
        }
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            while (true) {
                String size = readLine(in);
                if (size == null) {
                    break;
                }
                int n = Integer.parseInt(size.split(";")[0].trim(), 16);
                if (n == 0) {
                    while ((size = readLine(in)) != null && !size.isEmpty()) {
                        // trailers
                    }
                    break;
                }
                body.write(readN(in, n));
                readLine(in);
            }
        } else if (headers.containsKey("content-length")) {
            body.write(readN(in, Integer.parseInt(headers.get("content-length"))));
        }
        return body.toByteArray();
    }

    private static byte[] readN(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        int off = 0;
        while (off < n) {
            int r = in.read(b, off, n - off);
            if (r < 0) {
                throw new IOException("body cut short");
            }
            off += r;
        }
        return b;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0) {
            if (c == '\n') {
                break;
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        if (c < 0 && line.size() == 0) {
            return null;
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 406: return "Not Acceptable";
            // Statuses not listed above get the generic phrase "Status", and every status from 500
            // up gets "Internal Server Error" (503 included), whereas HTTP/1.1 gives each status
            // its own reason phrase.
            default: return status >= 500 ? "Internal Server Error" : "Status";
        }
    }
}
