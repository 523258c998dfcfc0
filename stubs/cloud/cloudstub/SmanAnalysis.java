// Cloud stand-in (test code): the posture monitor's (S-man) cloud analyses, in place of the
// cloud's own. AnalySmanMonitorDataWithAge answers the average HardTime of the stored
// SmanMonitorData rows per age band (10-18, 19-26, 27-36, 37-45, 46-60, 61 and over, always six,
// in that order), AnalySmanMonitorDataWithArea the average per province; both with
// TotalHardAvgTime, the average over the rows counted, as text (the app reads it as a String).
// A row's age and province are the ones it was recorded with, else the user's profile ("Age"
// holds the birth year there). The rows are those of the generic row store.
package cloudstub;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SmanAnalysis {
    static final String TABLE = "SmanMonitorData";
    /** Lowest age of each band; the last band has no upper end. */
    private static final int[] BAND_FROM = {10, 19, 27, 37, 46, 61};
    private static final String[] BAND_NAME = {"10-18", "19-26", "27-36", "37-45", "46-60", "61以上"};

    private final CloudStandIn server;

    private SmanAnalysis(CloudStandIn server) {
        this.server = server;
    }

    static void register(CloudStandIn s) {
        final SmanAnalysis a = new SmanAnalysis(s);
        s.on("*", "AnalySmanMonitorDataWithAge", (req, reply) -> {
            req.user();
            a.byAge(reply);
        });
        s.on("*", "AnalySmanMonitorDataWithArea", (req, reply) -> {
            req.user();
            a.byArea(reply);
        });
    }

    /** Every stored row with the age and province it counts under. */
    private List<Object[]> rows() {
        List<Object[]> out = new ArrayList<>();
        int year = Calendar.getInstance().get(Calendar.YEAR);
        for (Map<String, Object> row : server.rows.rows(TABLE)) {
            Accounts.User u = server.accounts.find(String.valueOf(row.get("UserID")));
            Map<String, Object> profile;
            synchronized (server.accounts) {
                profile = u == null ? new LinkedHashMap<>() : new LinkedHashMap<>(u.profile);
            }
            long birthYear = RowStore.number(profile.get("Age"));
            long age = RowStore.number(row.get("Age"));
            if (age <= 0 && birthYear > 0) {
                age = year - birthYear;
            }
            Object province = row.get("Province");
            if (province == null || province.toString().isEmpty()) {
                province = profile.get("Province");
            }
            out.add(new Object[]{age, province == null ? "" : province.toString(),
                    RowStore.number(row.get("HardTime"))});
        }
        return out;
    }

    private void byAge(Map<String, Object> reply) {
        long[] sum = new long[BAND_FROM.length];
        long[] count = new long[BAND_FROM.length];
        for (Object[] r : rows()) {
            long age = (Long) r[0];
            for (int b = BAND_FROM.length - 1; b >= 0; b--) {
                if (age >= BAND_FROM[b]) {
                    sum[b] += (Long) r[2];
                    count[b]++;
                    break;
                }
            }
        }
        List<Map<String, Object>> datas = new ArrayList<>();
        long total = 0, n = 0;
        for (int b = 0; b < BAND_FROM.length; b++) {
            Map<String, Object> d = new LinkedHashMap<>();
            d.put("AgeRange", BAND_NAME[b]);
            d.put("HardAvgTime", avg(sum[b], count[b]));
            datas.add(d);
            total += sum[b];
            n += count[b];
        }
        reply.put("Datas", datas);
        reply.put("TotalHardAvgTime", avg(total, n));
    }

    private void byArea(Map<String, Object> reply) {
        Map<String, long[]> provinces = new LinkedHashMap<>();
        long total = 0, n = 0;
        for (Object[] r : rows()) {
            String province = (String) r[1];
            if (province.isEmpty()) {
                continue;
            }
            long[] sc = provinces.computeIfAbsent(province, p -> new long[2]);
            sc[0] += (Long) r[2];
            sc[1]++;
            total += (Long) r[2];
            n++;
        }
        List<Map<String, Object>> datas = new ArrayList<>();
        for (Map.Entry<String, long[]> e : provinces.entrySet()) {
            Map<String, Object> d = new LinkedHashMap<>();
            d.put("Province", e.getKey());
            d.put("HardAvgTime", avg(e.getValue()[0], e.getValue()[1]));
            datas.add(d);
        }
        reply.put("Datas", datas);
        reply.put("TotalHardAvgTime", avg(total, n));
    }

    private static String avg(long sum, long count) {
        return String.format(Locale.ROOT, "%.2f", count == 0 ? 0.0 : (double) sum / count);
    }
}
