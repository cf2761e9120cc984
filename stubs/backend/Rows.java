// Part of the replacement of the app's back end (stubs/backend), which cannot be had.
package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/**
 * What the areas share for the rows of seed sections: reading a section, finding, filtering and
 * numbering rows, paging them into the {count, list} the app reads, and the time stamps rows carry.
 */
public class Rows {

    /** The time stamps of rows, "yyyy-MM-dd HH:mm:ss". */
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** A working copy of a list section (empty when the seed has none). */
    static JSONArray list(String section) {
        Object value = Store.get().section(section);
        return value instanceof JSONArray ? (JSONArray) value : new JSONArray();
    }

    /** A working copy of an object section (empty when the seed has none). */
    static JSONObject map(String section) {
        Object value = Store.get().section(section);
        return value instanceof JSONObject ? (JSONObject) value : new JSONObject(true);
    }

    /** The first row whose key holds the value, or null (also for no list or no value). */
    static JSONObject find(JSONArray list, String key, String value) {
        if (list == null || value == null)
            return null;
        for (Object o : list) {
            JSONObject row = (JSONObject) o;
            if (value.equals(row.getString(key)))
                return row;
        }
        return null;
    }

    /** The rows of one patient (by patientId), in list order. */
    static List<JSONObject> ofPatient(JSONArray list, String patientId) {
        List<JSONObject> rows = new ArrayList<>();
        for (Object o : list) {
            if (patientId.equals(((JSONObject) o).getString("patientId")))
                rows.add((JSONObject) o);
        }
        return rows;
    }

    /** One more than the largest numeric key of the list (first when it has none). */
    static String nextId(JSONArray list, String key, long first) {
        long max = first - 1;
        for (Object o : list) {
            try {
                max = Math.max(max, Long.parseLong(((JSONObject) o).getString(key)));
            } catch (NumberFormatException e) {
                // not a numeric id
            }
        }
        return String.valueOf(max + 1);
    }

    /** The whole number of a text (spaces around it allowed), or 0 when it is none. */
    static int number(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }

    /**
     * The whole number of a paging value (spaces around it allowed; none is 0); other text ends the
     * request with ERR_PARAM.
     */
    static int whole(String text) {
        if (text == null || text.trim().isEmpty())
            return 0;
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            throw new Answer.Halt(Answer.fail(Answer.ERR_PARAM, "分页参数不正确"));
        }
    }

    /** {count (a string), list}: the whole list. */
    static JSONObject counted(List<?> list) {
        return counted(list.size(), list);
    }

    /** {count (a string), list}: count is the number over all pages. */
    static JSONObject counted(int count, Object list) {
        JSONObject data = new JSONObject(true);
        data.put("count", String.valueOf(count));
        data.put("list", list);
        return data;
    }

    /** {count (a string), list}: the rows of {@link #slice}, count being the whole number. */
    static JSONObject page(List<?> all, String page, String size) {
        return counted(all.size(), slice(all, page, size));
    }

    /**
     * Page {page} (from 1; below 1, or none, the first) of {size} rows; a size below 1, or none,
     * gives all the rows. The one paging rule of every list of the back end.
     */
    static JSONArray slice(List<?> all, String page, String size) {
        int p = Math.max(1, whole(page));
        int s = whole(size);
        if (s < 1)
            return new JSONArray(new ArrayList<Object>(all));
        long from = Math.min((long) (p - 1) * s, all.size());
        return new JSONArray(new ArrayList<Object>(all.subList((int) from, (int) Math.min(from + s, all.size()))));
    }

    /** The time now as rows hold it. */
    static String now() {
        return LocalDateTime.now().format(TIME);
    }
}
