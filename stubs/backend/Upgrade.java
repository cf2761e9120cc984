// Part of the replacement of the app's back end (stubs/backend), which cannot be had.
package backend;

import com.alibaba.fastjson.JSONObject;

import java.nio.file.Path;

/**
 * New app versions. Seed section upgrade {version, updatelevel, detail [lines], file}: the router
 * sends it as the "upgrade-info" header; file (in files/) is what the download serves.
 */
public class Upgrade {

    static void register(Router r) {
        r.add("/healthtree-patient/upgrade/v/{version}.html", Upgrade::download);
        r.add("/healthtree-patient/upgrade/newest.json", Upgrade::newest);
    }

    /** The newest version: version, updatelevel and detail as the "upgrade-info" header has them. */
    static Answer newest(Req req) {
        String info = Store.get().upgradeInfo();
        if (info == null)
            return Answer.fail(Answer.ERR_NOT_FOUND, "没有版本信息");
        return Answer.ok(JSONObject.parseObject(info));
    }

    /** The file of the newest version; other versions are not kept. */
    static Answer download(Req req) throws Exception {
        JSONObject up = (JSONObject) Store.get().section("upgrade");
        String version = req.var("version");
        if (up == null || !version.equals(up.getString("version")))
            return Answer.notFound("没有版本 " + version);
        String name = up.getString("file");
        Path file = Resource.file(name);
        if (file == null)
            return Answer.notFound("版本 " + version + " 没有安装文件");
        return Answer.file(file, "application/vnd.android.package-archive");
    }
}
