// Part of the replacement of the app's back end (stubs/backend), which cannot be had.
package backend;

import com.alibaba.fastjson.JSONObject;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Reports over the patient's signs (the "signs" section of the health records area) for one
 * period: the counts per level, the rows, and a trend chart as a picture.
 * <p>
 * Period (reporttype): "1" the last week, "2" month, "3" three months, "4" half year, "5" year.
 * Sign (showType): 1 blood pressure and heart rate (the chart: 21), 4 weight, 9 movement, 10
 * blood sugar, 11 oxygen, 12 temperature.
 */
public class SignReports {

    static void register(Router r) {
        r.add("/healthtree-patient/signs/report/{period}/{showType}.json", SignReports::report);
        r.add("/healthtree-patient/signs/data/{period}/{showType}/{page}/{size}.json", SignReports::data);
        r.add("/healthtree-patient/signs/trend/{period}/{showType}.json", SignReports::trend);
    }

    /**
     * Blood pressure: {alltotal {"1": pressures, "2": heart rates}, allresults {"1" {level:
     * count}, "2" {heart level: count}}}; other signs: {total, results {level: count}}. Every
     * number is a string.
     */
    static Answer report(Req req) {
        String kind = kind(req.var("showType"));
        List<JSONObject> rows = rows(req, kind);
        JSONObject data = new JSONObject(true);
        if ("bp".equals(kind)) {
            Map<String, Integer> pressure = new LinkedHashMap<>(), heart = new LinkedHashMap<>();
            int hearts = 0;
            for (JSONObject row : rows) {
                pressure.merge(row.getString("result"), 1, Integer::sum);
                if (row.getString("heartResult") != null && !row.getString("heartResult").isEmpty()) {
                    heart.merge(row.getString("heartResult"), 1, Integer::sum);
                    hearts++;
                }
            }
            JSONObject total = new JSONObject(true);
            total.put("1", String.valueOf(rows.size()));
            total.put("2", String.valueOf(hearts));
            JSONObject results = new JSONObject(true);
            results.put("1", counts(pressure));
            results.put("2", counts(heart));
            data.put("alltotal", total);
            data.put("allresults", results);
        } else {
            Map<String, Integer> levels = new LinkedHashMap<>();
            for (JSONObject row : rows)
                levels.merge(row.getString("result"), 1, Integer::sum);
            data.put("total", String.valueOf(rows.size()));
            data.put("results", counts(levels));
        }
        return Answer.ok(data);
    }

    /** The rows of the period, newest first, as they were saved; {page}/{size} 0 gives all. */
    static Answer data(Req req) {
        List<JSONObject> rows = rows(req, kind(req.var("showType")));
        return Answer.ok(Rows.slice(rows, req.var("page"), req.var("size")));
    }

    /** A JPEG line chart of the period, oldest on the left; blood pressure draws three lines. */
    static Answer trend(Req req) throws IOException {
        String type = req.var("showType");
        String kind = kind("21".equals(type) ? "1" : type);
        List<JSONObject> rows = rows(req, kind);
        java.util.Collections.reverse(rows);
        String[] keys;
        switch (kind) {
            case "bp": keys = new String[] {"systolic", "diastolic", "heartRate"}; break;
            case "wt": keys = new String[] {"weight"}; break;
            case "pdr": keys = new String[] {"stepCount"}; break;
            case "bg": keys = new String[] {"bgValue"}; break;
            case "po": keys = new String[] {"spo2"}; break;
            default: keys = new String[] {"btValue"}; break;
        }
        return new Answer(200, "image/jpeg", chart(rows, keys));
    }

    private static byte[] chart(List<JSONObject> rows, String[] keys) throws IOException {
        int w = 600, h = 320, left = 20, right = 20, top = 20, bottom = 30;
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        for (JSONObject row : rows) {
            for (String key : keys) {
                Double v = number(row.getString(key));
                if (v != null) {
                    min = Math.min(min, v);
                    max = Math.max(max, v);
                }
            }
        }
        if (min > max) {
            min = 0;
            max = 1;
        } else if (min == max) {
            min -= 1;
            max += 1;
        }
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(0xDDDDDD));
        for (int i = 0; i <= 4; i++) {
            int y = top + (h - top - bottom) * i / 4;
            g.drawLine(left, y, w - right, y);
        }
        g.setColor(Color.DARK_GRAY);
        g.drawLine(left, top, left, h - bottom);
        g.drawLine(left, h - bottom, w - right, h - bottom);
        Color[] colors = {new Color(0xE5533D), new Color(0x2F7ED8), new Color(0x4CAF50)};
        g.setStroke(new BasicStroke(2f));
        for (int k = 0; k < keys.length; k++) {
            g.setColor(colors[k % colors.length]);
            int lastX = -1, lastY = -1;
            for (int i = 0; i < rows.size(); i++) {
                Double v = number(rows.get(i).getString(keys[k]));
                if (v == null)
                    continue;
                int x = rows.size() == 1 ? (left + w - right) / 2 : left + (w - left - right) * i / (rows.size() - 1);
                int y = (int) Math.round(h - bottom - (v - min) / (max - min) * (h - top - bottom));
                if (lastX >= 0)
                    g.drawLine(lastX, lastY, x, y);
                g.fillOval(x - 3, y - 3, 7, 7);
                lastX = x;
                lastY = y;
            }
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** The patient's signs of one kind measured in the period of the path, newest first. */
    private static List<JSONObject> rows(Req req, String kind) {
        String me = req.userId();
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime from;
        switch (req.var("period")) {
            case "1": from = now.minusWeeks(1); break;
            case "2": from = now.minusMonths(1); break;
            case "3": from = now.minusMonths(3); break;
            case "4": from = now.minusMonths(6); break;
            case "5": from = now.minusYears(1); break;
            default: throw new Answer.Halt(Answer.fail(Answer.ERR_PARAM, "没有这种报告周期"));
        }
        List<JSONObject> rows = new ArrayList<>();
        for (Object o : Rows.list("signs")) {
            JSONObject row = (JSONObject) o;
            if (!me.equals(row.getString("patientId")) || !kind.equals(row.getString("kind")))
                continue;
            LocalDateTime time;
            try {
                time = LocalDateTime.parse(row.getString("measureTime"), Rows.TIME);
            } catch (DateTimeParseException | NullPointerException e) {
                continue;
            }
            if (!time.isBefore(from) && !time.isAfter(now))
                rows.add(row);
        }
        rows.sort((a, b) -> b.getString("measureTime").compareTo(a.getString("measureTime")));
        return rows;
    }

    private static String kind(String showType) {
        switch (showType) {
            case "1": return "bp";
            case "4": return "wt";
            case "9": return "pdr";
            case "10": return "bg";
            case "11": return "po";
            case "12": return "bt";
            default: throw new Answer.Halt(Answer.fail(Answer.ERR_PARAM, "没有这种体征"));
        }
    }

    private static JSONObject counts(Map<String, Integer> counts) {
        JSONObject json = new JSONObject(true);
        for (Map.Entry<String, Integer> e : counts.entrySet())
            json.put(e.getKey(), String.valueOf(e.getValue()));
        return json;
    }

    private static Double number(String text) {
        try {
            return text == null || text.isEmpty() ? null : Double.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
