// Part of the replacement of the app's back end (stubs/backend), which cannot be had.
package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * The app's start: the start page image, the advert list and the free-consultation text.
 * Seed sections: startPage {code, imgUrl}, adverts [{id, type, title, content, url}],
 * copywriter {description}.
 */
public class Start {

    static void register(Router r) {
        r.add("/healthtree-patient/passport/start/page.json", Start::startPage);
        r.add("/healthtree-patient/advert/getList.json", Start::adverts);
        r.add("/healthtree-patient/problem/copywriter.json", Start::copywriter);
    }

    /** The current start page: code (a string number, raised when the image changes) and imgUrl. */
    static Answer startPage(Req req) {
        Object page = Store.get().section("startPage");
        if (page == null)
            return Answer.fail(Answer.ERR_NOT_FOUND, "没有启动页");
        return Answer.ok(page);
    }

    /** The adverts, only those of the given "type" when the parameter is sent. */
    static Answer adverts(Req req) {
        JSONArray list = new JSONArray();
        String type = req.param("type");
        for (Object o : Rows.list("adverts")) {
            JSONObject ad = (JSONObject) o;
            if (type.isEmpty() || type.equals(ad.getString("type")))
                list.add(ad);
        }
        return Answer.ok(list);
    }

    static Answer copywriter(Req req) {
        Object text = Store.get().section("copywriter");
        if (text == null)
            return Answer.fail(Answer.ERR_NOT_FOUND, "没有文案");
        return Answer.ok(text);
    }
}
