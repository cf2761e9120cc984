// Part of the replacement of the app's back end (stubs/backend), which cannot be had.
package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Health articles: the columns that the health tab shows as its pages, each column's articles page
 * by page and its banners, the search, an article's remarks (comments), the share text and the
 * pages that the app's web views open (an article, a column's article list, a drug).
 * <p>
 * Seed sections (seed/articles.json):
 * <ul>
 * <li>articleItems [{id, type, desc, pid, pname}]: the columns</li>
 * <li>articles [{uuid, itemId (its column), title, introduction, titleChart (an image in files/),
 * browseNumber, createTime "yyyy-MM-dd HH:mm:ss", doctorId (the author, may be ""), content}]</li>
 * <li>articleBanners [{id (the column), title, imagePath (an image in files/), uuid (the article)}]</li>
 * <li>articleRemarks [{id, uuid, patientId, user, portrait, content, createTime}]</li>
 * </ul>
 * Every count and number goes out as a string, as the app reads them. Addresses in answers use the
 * host that the request came to. Serving an article's page counts one more browse of it.
 */
public class Articles {

    static final String ARTICLE_PAGE = "/healthtree-patient/article/show/";
    /** The drug service's instructions page, as the app's RELVANT_MEDICINE_DETAIL names it. */
    static final String DRUG_INFO_PAGE = "http://api.drug-info.example:8081/ykhhtml/druginfo/index.html?ids=";
    /** The shop app's page in the app market, which the app's web views catch. */
    static final String SHOP_APP_URL = "http://a.app.qq.com/o/simple.jsp?pkgname=com.jalriza.buymedicine";
    static final int MAX_REMARK = 100;

    static void register(Router r) {
        r.add("/healthtree-patient/article/getItems.json", Articles::items);
        r.add("/healthtree-patient/article/getArticleList/{item}/{page}/{size}.json", Articles::articleList);
        r.add("/healthtree-patient/article/getImages/{item}.json", Articles::banners);
        r.add("/healthtree-patient/article/getArticleListWithQuery.json", Articles::search);
        r.add("/healthtree-patient/article/getRemarkList/{uuid}/{page}/{size}.json", Articles::remarks);
        r.add("/healthtree-patient/article/publishArticle.json", Articles::publishRemark);
        r.add("/healthtree-patient/advert/share.json", Articles::share);
        r.add(ARTICLE_PAGE + "{uuid}.html", Articles::articlePage);
        r.add("/healthtree-patient/resource/shsapp2/pushPatientArticleList.htm", Articles::columnPage);
        r.add("/healthtree-patient/drug.html", Articles::drugPage);
    }

    /** {count, list}: every column, count as a string as the app reads it. */
    static Answer items(Req req) {
        return Answer.ok(Rows.counted(Rows.list("articleItems")));
    }

    /** {count, list}: page {page} of {size} of a column's articles, newest first; count is the column's whole number. */
    static Answer articleList(Req req) {
        JSONArray rows = new JSONArray();
        for (JSONObject a : columnArticles(req.var("item")))
            rows.add(row(req, a));
        return page(req, rows);
    }

    /** {count, list [{id, title, imagePath (a full address), url (the article's page), uuid}]}: a column's banners. */
    static Answer banners(Req req) {
        JSONArray rows = new JSONArray();
        for (Object o : Rows.list("articleBanners")) {
            JSONObject b = (JSONObject) o;
            if (!b.getString("id").equals(req.var("item")))
                continue;
            JSONObject row = new JSONObject(true);
            row.put("id", b.getString("id"));
            row.put("title", b.getString("title"));
            row.put("imagePath", base(req) + "/healthtree-patient/resource/showImg.json?path=" + b.getString("imagePath"));
            row.put("url", base(req) + ARTICLE_PAGE + b.getString("uuid") + ".html");
            row.put("uuid", b.getString("uuid"));
            rows.add(row);
        }
        return Answer.ok(Rows.counted(rows));
    }

    /** {count, list}: the articles whose title or introduction holds "query", newest first; a blank query finds none. */
    static Answer search(Req req) {
        String query = req.param("query").trim();
        JSONArray rows = new JSONArray();
        if (!query.isEmpty()) {
            for (JSONObject a : newestFirst(Rows.list("articles"))) {
                if (a.getString("title").contains(query) || a.getString("introduction").contains(query))
                    rows.add(row(req, a));
            }
        }
        return Answer.ok(Rows.counted(rows));
    }

    /** {count, list [{user, portrait, content, createTime}]}: page {page} of {size} of an article's remarks, newest first. */
    static Answer remarks(Req req) {
        List<JSONObject> all = new ArrayList<>();
        for (Object o : Rows.list("articleRemarks")) {
            JSONObject r = (JSONObject) o;
            if (r.getString("uuid").equals(req.var("uuid")))
                all.add(r);
        }
        all.sort(Comparator.comparing((JSONObject r) -> r.getString("createTime"))
                .thenComparing(r -> Long.parseLong(r.getString("id"))).reversed());
        JSONArray rows = new JSONArray();
        for (JSONObject r : all) {
            JSONObject row = new JSONObject(true);
            row.put("user", r.getString("user"));
            row.put("portrait", r.getString("portrait"));
            row.put("content", r.getString("content"));
            row.put("createTime", r.getString("createTime"));
            rows.add(row);
        }
        return page(req, rows);
    }

    /** The logged-in patient's remark on article "uuid": "content" (1 to 100 characters). Data is the message to show. */
    static Answer publishRemark(Req req) {
        JSONObject user = req.user();
        if (article(req.param("uuid")) == null)
            return Answer.fail(Answer.ERR_NOT_FOUND, "文章不存在");
        String content = req.param("content").trim();
        if (content.isEmpty() || content.length() > MAX_REMARK)
            return Answer.fail(Answer.ERR_PARAM, "评论内容为1到100个字");
        Store store = Store.get();
        synchronized (store) {
            JSONArray all = Rows.list("articleRemarks");
            String name = user.getString("name");
            JSONObject r = new JSONObject(true);
            r.put("id", Rows.nextId(all, "id", 1));
            r.put("uuid", req.param("uuid"));
            r.put("patientId", user.getString("id"));
            r.put("user", name == null || name.isEmpty() ? user.getString("user") : name);
            r.put("portrait", user.getString("portrait") == null ? "" : user.getString("portrait"));
            r.put("content", content);
            r.put("createTime", Rows.now());
            all.add(r);
            store.putSection("articleRemarks", all);
        }
        return Answer.ok("评论成功");
    }

    /** {title, content, imageUri, advertUrl (the article's page below /healthtree-patient)}: what sharing article "UUID" sends. */
    static Answer share(Req req) {
        String uuid = req.param("UUID");
        if (uuid.isEmpty())
            return Answer.fail(Answer.ERR_PARAM, "没有要分享的文章");
        JSONObject a = article(uuid);
        if (a == null)
            return Answer.fail(Answer.ERR_NOT_FOUND, "文章不存在");
        JSONObject data = new JSONObject(true);
        data.put("title", a.getString("title"));
        data.put("content", a.getString("introduction"));
        data.put("imageUri", a.getString("titleChart"));
        data.put("advertUrl", ARTICLE_PAGE.substring("/healthtree-patient".length()) + uuid + ".html");
        return Answer.ok(data);
    }

    /**
     * An article's page; counts one browse. The author's name calls the app's
     * jsObject.getDoctorDetail(doctorId), the button jsObject.searchDoctor(); the column's other
     * articles are plain links to their pages.
     */
    static Answer articlePage(Req req) {
        String uuid = req.var("uuid");
        JSONObject a;
        Store store = Store.get();
        synchronized (store) {
            JSONArray all = Rows.list("articles");
            a = Rows.find(all, "uuid", uuid);
            if (a == null)
                return Answer.notFound("文章不存在");
            a.put("browseNumber", String.valueOf(Rows.number(a.getString("browseNumber")) + 1));
            store.putSection("articles", all);
        }
        StringBuilder body = new StringBuilder();
        body.append("<p>").append(esc(a.getString("createTime"))).append(" · ").append(a.getString("browseNumber")).append("浏览</p>");
        JSONObject doctor = Doctors.doctor(a.getString("doctorId"));
        if (doctor != null)
            body.append("<p>作者：<a href=\"javascript:void(0)\" onclick=\"jsObject.getDoctorDetail('").append(esc(doctor.getString("id")))
                    .append("')\">").append(esc(doctor.getString("name"))).append(" ").append(esc(doctor.getString("professionalTitle")))
                    .append("</a></p>");
        body.append("<p>").append(esc(a.getString("content"))).append("</p>");
        body.append("<p><button onclick=\"jsObject.searchDoctor()\">找医生咨询</button></p>");
        StringBuilder more = new StringBuilder();
        for (JSONObject other : columnArticles(a.getString("itemId"))) {
            if (!other.getString("uuid").equals(uuid))
                more.append("<li><a href=\"").append(base(req)).append(ARTICLE_PAGE).append(esc(other.getString("uuid"))).append(".html\">")
                        .append(esc(other.getString("title"))).append("</a></li>");
        }
        if (more.length() > 0)
            body.append("<h4>相关阅读</h4><ul>").append(more).append("</ul>");
        return html(a.getString("title"), body.toString(), "");
    }

    /**
     * The articles of column "type" (a banner's id). A tap hands the article to the app's
     * jsObject.getUuid(uuid, url) where the screen has it, otherwise opens the link.
     */
    static Answer columnPage(Req req) {
        StringBuilder body = new StringBuilder("<ul>");
        for (JSONObject a : columnArticles(req.param("type"))) {
            String url = base(req) + ARTICLE_PAGE + a.getString("uuid") + ".html";
            body.append("<li><a href=\"").append(url).append("\" onclick=\"return openArticle('").append(esc(a.getString("uuid")))
                    .append("','").append(url).append("')\">").append(esc(a.getString("title"))).append("</a><br>")
                    .append(esc(a.getString("introduction"))).append("</li>");
        }
        body.append("</ul>");
        String script = "<script>function openArticle(uuid,url){if(window.jsObject&&typeof jsObject.getUuid=='function'){"
                + "jsObject.getUuid(uuid,url);return false;}return true;}</script>";
        return html("健康资讯", body.toString(), script);
    }

    /** A drug's page (the medicines of seed/chat.json by medi_ids "id"), linking its instructions and the shop app. */
    static Answer drugPage(Req req) {
        JSONObject m = Rows.find(Rows.list("medicines"), "medi_ids", req.param("id"));
        if (m == null)
            return Answer.notFound("没有药品 " + req.param("id"));
        String body = "<p>通用名：" + esc(m.getString("generic")) + "</p><p>规格：" + esc(m.getString("pack"))
                + "</p><p>生产厂家：" + esc(m.getString("medicine_maker")) + "</p><p>参考价格：¥" + esc(m.getString("reference_price"))
                + "</p><p><a href=\"" + DRUG_INFO_PAGE + esc(m.getString("medi_ids")) + "\">查看说明书</a></p>"
                + "<p><a href=\"" + SHOP_APP_URL + "\">去买药</a></p>";
        return html(m.getString("trade_nm"), body, "");
    }

    // ---- helpers

    /** An article as the app's lists show it. */
    private static JSONObject row(Req req, JSONObject a) {
        JSONObject row = new JSONObject(true);
        row.put("uuid", a.getString("uuid"));
        row.put("title", a.getString("title"));
        row.put("introduction", a.getString("introduction"));
        row.put("titleChart", a.getString("titleChart"));
        row.put("browseNumber", a.getString("browseNumber"));
        row.put("createTime", a.getString("createTime"));
        row.put("url", base(req) + ARTICLE_PAGE + a.getString("uuid") + ".html");
        return row;
    }

    private static List<JSONObject> columnArticles(String itemId) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject a : newestFirst(Rows.list("articles"))) {
            if (a.getString("itemId").equals(itemId))
                found.add(a);
        }
        return found;
    }

    private static List<JSONObject> newestFirst(JSONArray all) {
        List<JSONObject> sorted = new ArrayList<>();
        for (Object o : all)
            sorted.add((JSONObject) o);
        sorted.sort(Comparator.comparing((JSONObject a) -> a.getString("createTime")).reversed());
        return sorted;
    }

    static JSONObject article(String uuid) {
        return Rows.find(Rows.list("articles"), "uuid", uuid);
    }

    /** "http://" and the host that the request was sent to. */
    private static String base(Req req) {
        return "http://" + req.header("Host");
    }

    /** {count, list}: page {page} of {size} of the rows (spaces around the numbers allowed). */
    private static Answer page(Req req, JSONArray rows) {
        return Answer.ok(Rows.page(rows, req.var("page"), req.var("size")));
    }

    private static Answer html(String title, String body, String head) {
        return Answer.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title>" + head
                + "</head><body><h2>" + esc(title) + "</h2>" + body + "</body></html>");
    }

    /** Also escapes ' for the onclick arguments of the pages. */
    private static String esc(String s) {
        return Answer.escape(s).replace("'", "&#39;");
    }
}
