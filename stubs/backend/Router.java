// Part of the replacement of the app's back end (stubs/backend), which cannot be had.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Maps request paths to handlers, whatever the host, port or scheme. A path may hold {name}
 * parts (one path segment, or the part of it before a suffix such as ".json"); exact paths win.
 */
public class Router implements HttpHandler {

    /** Answers one request. */
    public interface Handler {
        Answer handle(Req req) throws Exception;
    }

    private static class Route {
        final String path;
        final Pattern pattern;
        final List<String> names;
        final Handler handler;

        Route(String path, Pattern pattern, List<String> names, Handler handler) {
            this.path = path;
            this.pattern = pattern;
            this.names = names;
            this.handler = handler;
        }
    }

    private static final Pattern VAR = Pattern.compile("\\{([A-Za-z0-9_]+)\\}");

    private final Map<String, Handler> exact = new HashMap<>();
    private final List<Route> patterns = new ArrayList<>();

    /** Registers a handler for a path such as "/a/b.json" or "/a/{id}.json". */
    public void add(String path, Handler handler) {
        if (!path.contains("{")) {
            exact.put(path, handler);
            return;
        }
        StringBuilder regex = new StringBuilder();
        List<String> names = new ArrayList<>();
        Matcher m = VAR.matcher(path);
        int last = 0;
        while (m.find()) {
            regex.append(Pattern.quote(path.substring(last, m.start()))).append("([^/]+)");
            names.add(m.group(1));
            last = m.end();
        }
        regex.append(Pattern.quote(path.substring(last)));
        patterns.add(new Route(path, Pattern.compile(regex.toString()), names, handler));
    }

    /** Finds the handler of a request and fills its path variables; null when none. */
    Handler find(Req req) {
        Handler h = exact.get(req.path);
        if (h != null)
            return h;
        for (Route r : patterns) {
            Matcher m = r.pattern.matcher(req.path);
            if (m.matches()) {
                for (int i = 0; i < r.names.size(); i++)
                    req.vars.put(r.names.get(i), m.group(i + 1));
                return r.handler;
            }
        }
        return null;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Answer answer;
        try {
            Req req = Req.read(ex);
            Handler h = find(req);
            if (h == null) {
                Backend.log("404 NO ROUTE " + req.method + " " + ex.getRequestURI()
                        + " (host " + ex.getRequestHeaders().getFirst("Host") + ")");
                answer = Answer.notFound("no such endpoint: " + req.path);
            } else {
                Backend.log(req.method + " " + req.path);
                answer = h.handle(req);
            }
        } catch (Answer.Halt halt) {
            answer = halt.answer;
        } catch (Exception e) {
            Backend.log("500 " + ex.getRequestMethod() + " " + ex.getRequestURI() + ": " + e);
            e.printStackTrace();
            answer = Answer.fail(500, "server error: " + e);
        }
        send(ex, answer);
    }

    private static void send(HttpExchange ex, Answer answer) throws IOException {
        String info = Store.get().upgradeInfo();
        if (info != null)
            ex.getResponseHeaders().set("upgrade-info", info);
        ex.getResponseHeaders().set("Content-Type", answer.contentType);
        ex.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(answer.body);
        }
        ex.close();
    }
}
