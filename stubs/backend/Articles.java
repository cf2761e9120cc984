package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Health articles. Seed section articleItems [{id, type, desc, pid, pname}]: the categories that
 * the health tab shows as its pages.
 */
public class Articles {

    static void register(Router r) {
        r.add("/healthtree-patient/article/getItems.json", Articles::items);
    }

    /** {count, list}: every category, count as a string as the app reads it. */
    static Answer items(Req req) {
        JSONArray list = (JSONArray) Store.get().section("articleItems");
        if (list == null)
            list = new JSONArray();
        JSONObject data = new JSONObject(true);
        data.put("count", String.valueOf(list.size()));
        data.put("list", list);
        return Answer.ok(data);
    }
}
