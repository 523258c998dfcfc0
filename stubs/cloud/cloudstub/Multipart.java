// Cloud stand-in (test code): reads a multipart/form-data body into its named parts.
package cloudstub;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

class Multipart {
    static class Part {
        final String name;
        final String filename;
        final byte[] data;

        Part(String name, String filename, byte[] data) {
            this.name = name;
            this.filename = filename;
            this.data = data;
        }

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    /** The parts of body; contentType carries the boundary. */
    static Map<String, Part> parse(String contentType, byte[] body) {
        Map<String, Part> parts = new LinkedHashMap<>();
        // Only a lowercase "boundary=" is found here, while MIME treats parameter names as
        // case-insensitive, so a type carrying "Boundary=" gives no parts.
        int bi = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (bi < 0) {
            return parts;
        }
        String boundary = contentType.substring(bi + 9).split(";")[0].trim().replace("\"", "");
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            // This skips exactly two bytes, while MIME also allows spaces or tabs after a
            // delimiter before its CRLF; here those bytes would become part of the head.
            start += 2; // CRLF after the delimiter
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0 || next < 0 || headEnd > next) {
                break;
            }
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            String name = attr(head, "name");
            if (name != null) {
                parts.put(name, new Part(name, attr(head, "filename"), Arrays.copyOfRange(body, headEnd + 4, next)));
            }
            pos = next + 2;
        }
        return parts;
    }

    private static String attr(String head, String attr) {
        for (String line : head.split("\r\n")) {
            if (line.toLowerCase().startsWith("content-disposition")) {
                for (String item : line.split(";")) {
                    item = item.trim();
                    if (item.startsWith(attr + "=")) {
                        return item.substring(attr.length() + 1).replace("\"", "");
                    }
                }
            }
        }
        return null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
