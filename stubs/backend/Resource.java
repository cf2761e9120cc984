// Part of the replacement of the app's back end (stubs/backend), which cannot be had.
package backend;

import java.nio.file.Files;
import java.nio.file.Path;

/** Files kept in files/ beside the seed, such as images. */
public class Resource {

    static void register(Router r) {
        r.add("/healthtree-patient/resource/showImg.json", Resource::showImg);
    }

    /** The image named by "path" (a file name in files/, as image fields of the data hold it). */
    static Answer showImg(Req req) throws Exception {
        String name = req.param("path");
        Path file = file(name);
        if (file == null)
            return Answer.notFound("没有图片 " + name);
        String type = Files.probeContentType(file);
        return Answer.file(file, type != null ? type : "application/octet-stream");
    }

    /** A file directly in files/, or null when the name is empty, leaves the folder or is absent. */
    static Path file(String name) {
        if (name == null || name.isEmpty())
            return null;
        Path dir = Store.get().filesDir();
        Path file = dir.resolve(name).normalize();
        if (!dir.equals(file.getParent()) || !Files.isRegularFile(file))
            return null;
        return file;
    }
}
