// Part of the replacement of the app's back end (stubs/backend), which cannot be had.
package backend;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.function.UnaryOperator;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's back end. Listens on 127.0.0.1 (or backend.address): port 80 (http, also as the proxy for
 * fixed-IP URLs), 443 (https) and 8081 (drug hosts). Every listener serves the same routes.
 * <p>
 * System properties: backend.address (default 127.0.0.1; the hosts file names the same address), backend.seed (default stubs/backend/seed.json; images and files are served
 * from files/ beside it), backend.keystore (default target/backend.p12, store pass "healthtree").
 */
public class Backend {

    static final String STORE_PASS = "healthtree";

    /**
     * The running server is recorded in System properties as JDK types, so that every copy of
     * this class (Robolectric loads one per sandbox class loader) uses the one server of the JVM.
     */
    private static final String RESET_KEY = "backend.running.reset";
    private static final String CODE_KEY = "backend.running.smsCode";
    private static final String SECTION_KEY = "backend.running.section";
    private static final String READ_KEY = "backend.running.read";
    /** An interned literal: the same lock object for every class loader. */
    private static final Object LOCK = "backend.Backend.lock";

    /** Registers the routes of every area. A new area adds its line here. */
    static Router routes() {
        Router router = new Router();
        Start.register(router);
        Passport.register(router);
        Patient.register(router);
        Upgrade.register(router);
        Resource.register(router);
        Articles.register(router);
        Statistics.register(router);
        Doctors.register(router);
        Pay.register(router);
        Chat.register(router);
        Home.register(router);
        Records.register(router);
        MyDoctors.register(router);
        Consult.register(router);
        return router;
    }

    /** Loads the seed and starts all listeners; later calls (from any class loader) do nothing. */
    public static void start() {
        synchronized (LOCK) {
            if (System.getProperties().get(RESET_KEY) == null)
                listen();
        }
    }

    private static void listen() {
        Store.load(seedFile());
        Router router = routes();
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        });
        String address = System.getProperty("backend.address", "127.0.0.1");
        try {
            SSLContext ssl = sslContext();
            for (int port : new int[] {80, 8081}) {
                HttpServer http = HttpServer.create(new InetSocketAddress(address, port), 0);
                http.createContext("/", router);
                http.setExecutor(pool);
                http.start();
            }
            HttpsServer https = HttpsServer.create(new InetSocketAddress(address, 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", router);
            https.setExecutor(pool);
            https.start();
        } catch (IOException e) {
            throw new UncheckedIOException("backend: cannot listen on " + address + ":80/443/8081", e);
        }
        System.getProperties().put(RESET_KEY, (Runnable) () -> Store.load(seedFile()));
        System.getProperties().put(READ_KEY, (UnaryOperator<String>) name -> JSON.toJSONString(Store.get().section(name)));
        System.getProperties().put(SECTION_KEY, (BiConsumer<String, String>) (name, json) -> Store.get().putSection(name, JSON.parse(json)));
        System.getProperties().put(CODE_KEY, (UnaryOperator<String>) mobile -> Store.get().sentCode(mobile));
        log("listening on " + address + ":80 (http), 443 (https), 8081 (http); seed " + seedFile().toAbsolutePath());
    }

    /** Reloads the seed: patients, data, sessions and codes start afresh. */
    public static void reset() {
        Object running = System.getProperties().get(RESET_KEY);
        if (running instanceof Runnable)
            ((Runnable) running).run();
        else
            Store.load(seedFile());
    }

    /** Replaces a seed section (given as JSON text) while the server runs, as an operator would. */
    @SuppressWarnings("unchecked")
    public static void putSection(String name, String json) {
        ((BiConsumer<String, String>) System.getProperties().get(SECTION_KEY)).accept(name, json);
    }

    /** A seed section as the running server holds it now, as JSON text ("null" when absent). */
    @SuppressWarnings("unchecked")
    public static String section(String name) {
        return ((UnaryOperator<String>) System.getProperties().get(READ_KEY)).apply(name);
    }

    /** The code last sent by SMS / voice to a mobile and not yet used (what the phone would show). */
    @SuppressWarnings("unchecked")
    public static String smsCode(String mobile) {
        Object running = System.getProperties().get(CODE_KEY);
        if (running instanceof UnaryOperator)
            return ((UnaryOperator<String>) running).apply(mobile);
        return Store.get() == null ? null : Store.get().sentCode(mobile);
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        Thread.currentThread().join();
    }

    static void log(String line) {
        System.out.println("[backend] " + line);
    }

    private static Path seedFile() {
        return Paths.get(System.getProperty("backend.seed", "stubs/backend/seed.json"));
    }

    private static SSLContext sslContext() throws IOException {
        Path file = Paths.get(System.getProperty("backend.keystore", "target/backend.p12"));
        try (InputStream in = Files.newInputStream(file)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, STORE_PASS.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, STORE_PASS.toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (IOException e) {
            throw new IOException("key store " + file.toAbsolutePath() + ": " + e.getMessage(), e);
        } catch (Exception e) {
            throw new IOException("key store " + file.toAbsolutePath() + " unusable: " + e, e);
        }
    }
}
