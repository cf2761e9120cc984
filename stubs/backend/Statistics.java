// Part of the replacement of the app's back end (stubs/backend), which cannot be had.
package backend;

import com.alibaba.fastjson.JSONObject;

/** Statistics points (e.g. a drug opened from the medication advice): counted per point. */
public class Statistics {

    static void register(Router r) {
        r.add("/healthtree-patient/statistics/{point}.json", Statistics::count);
    }

    /** Adds one to the point's count; "1" tells the app it was counted. */
    static Answer count(Req req) {
        JSONObject counts = Rows.map("statistics");
        String point = req.var("point");
        counts.put(point, counts.getIntValue(point) + 1);
        Store.get().putSection("statistics", counts);
        return Answer.ok("1");
    }
}
