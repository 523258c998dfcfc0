// Cloud stand-in (test code): the app services' generic row store. "<Table>Update" stores the
// request's keys as a row of <Table> (SYNC, the app's local flag, is dropped), replacing the row
// with the same key columns. "<Table>Download" answers {Datas: [rows]} with the rows of the asked
// UserID that match the request: BeginTime/EndTime bound StartTime, BeginDate/EndDate bound the
// table's *Date column (both ends inclusive), any other key (StartTime, GetDate, DeviceID, ...)
// must be equal. Rows come in StartTime (or date) order, at most PAGE rows; NO_DATA (2009) when
// none. Any service name is accepted.
package cloudstub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RowStore {
    public static int PAGE = 1000;

    /** Key columns, in order of preference; a table's key is those of them its rows have. */
    private static final List<String> KEY_COLUMNS = Arrays.asList("UserID", "DeviceID", "StartTime",
            "SN", "SectionNumber", "RateIndex", "VariationIndex");
    /** Tables whose key is not the default one. */
    private static final Map<String, List<String>> KEYS = new LinkedHashMap<>();

    static {
        KEYS.put("BandBreathRateBaseValue", Arrays.asList("UserID", "BreathRateDate"));
    }

    private final Map<String, Map<List<String>, Map<String, Object>>> tables = new LinkedHashMap<>();

    void register(CloudStandIn s) {
        s.onSuffix("Update", (req, reply) -> update(table(req.msgName, "Update"), req.keys));
        s.onSuffix("Download", (req, reply) -> reply.put("Datas", download(table(req.msgName, "Download"), req.keys)));
    }

    private static String table(String msgName, String suffix) {
        return msgName.substring(0, msgName.length() - suffix.length());
    }

    static List<String> keyOf(String table, Map<String, Object> row) {
        List<String> cols = KEYS.get(table);
        List<String> key = new ArrayList<>();
        for (String c : cols != null ? cols : KEY_COLUMNS) {
            if (row.containsKey(c)) {
                key.add(c + "=" + row.get(c));
            }
        }
        return key;
    }

    /** Stores one row; BAD_REQUEST without UserID. */
    public synchronized void update(String table, Map<String, Object> keys) throws CloudError {
        if (keys.get("UserID") == null) {
            throw new CloudError(CloudError.BAD_REQUEST, "missing UserID");
        }
        Map<String, Object> row = new LinkedHashMap<>(keys);
        row.remove("SYNC");
        tables.computeIfAbsent(table, t -> new LinkedHashMap<>()).put(keyOf(table, row), row);
    }

    /** Copies of all rows of a table, of every user (for handlers that aggregate, e.g. analyses). */
    public synchronized List<Map<String, Object>> rows(String table) {
        List<Map<String, Object>> out = new ArrayList<>();
        Map<List<String>, Map<String, Object>> rows = tables.get(table);
        if (rows != null) {
            for (Map<String, Object> row : rows.values()) {
                out.add(new LinkedHashMap<>(row));
            }
        }
        return out;
    }

    public synchronized List<Map<String, Object>> download(String table, Map<String, Object> req) throws CloudError {
        if (req.get("UserID") == null) {
            throw new CloudError(CloudError.BAD_REQUEST, "missing UserID");
        }
        List<Map<String, Object>> out = new ArrayList<>();
        Map<List<String>, Map<String, Object>> rows = tables.get(table);
        String dateColumn = null;
        if (rows != null) {
            for (Map<String, Object> row : rows.values()) {
                if (dateColumn == null) {
                    for (String c : row.keySet()) {
                        if (c.endsWith("Date") && !c.equals("GetDate")) {
                            dateColumn = c;
                        }
                    }
                }
                if (matches(row, req, dateColumn)) {
                    out.add(new LinkedHashMap<>(row));
                }
            }
        }
        final String order = dateColumn != null && !rowsHave(out, "StartTime") ? dateColumn : "StartTime";
        out.sort((a, b) -> Long.compare(number(a.get(order)), number(b.get(order))));
        if (out.isEmpty()) {
            throw new CloudError(CloudError.NO_DATA, "no data");
        }
        return out.size() > PAGE ? new ArrayList<>(out.subList(0, PAGE)) : out;
    }

    private static boolean rowsHave(List<Map<String, Object>> rows, String col) {
        return !rows.isEmpty() && rows.get(0).containsKey(col);
    }

    private static boolean matches(Map<String, Object> row, Map<String, Object> req, String dateColumn) throws CloudError {
        for (Map.Entry<String, Object> e : req.entrySet()) {
            String k = e.getKey();
            Object v = e.getValue();
            if (k.equals("BeginTime") || k.equals("BeginDate")) {
                String col = k.equals("BeginTime") ? "StartTime" : dateColumn;
                if (col == null || !row.containsKey(col) || number(row.get(col)) < number(v)) {
                    return false;
                }
            } else if (k.equals("EndTime") || k.equals("EndDate")) {
                String col = k.equals("EndTime") ? "StartTime" : dateColumn;
                if (col == null || !row.containsKey(col) || number(row.get(col)) > number(v)) {
                    return false;
                }
            } else if (!String.valueOf(row.get(k)).equals(String.valueOf(v))) {
                return false;
            }
        }
        return true;
    }

    static long number(Object v) {
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        try {
            return v == null ? 0 : Long.parseLong(v.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
