// Stand-in for the catalogue API server. It answers POST /iosapi.json on http://www.shopapp.example (port 80)
// and https://www.catalog.example (port 443) by the form field "request", each answer computed from
// stubs/server/data.json and the posted fields, and serves the images the data names (GET /img/...). It runs
// inside the JVM of the tests and of the start; stubs/hosts points both host names at 127.0.0.1. The tests can make
// a request fail, as a broken server does, through failing.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

public class ApiServer {
    private static final Path DIR = Paths.get("stubs/server");
    private static final String IMAGES = "http://www.shopapp.example/img/";
    private static boolean started;
    /** The form the app last posted for each request, for the tests. */
    public static final Map<String, Map<String, String>> lastForms = new ConcurrentHashMap<String, Map<String, String>>();
    /** Requests that the tests make fail: each is answered with its status here and a page that is not JSON. */
    public static final Map<String, Integer> failing = new ConcurrentHashMap<String, Integer>();

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("target/stub.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            for (HttpServer server : new HttpServer[] {http, https}) {
                server.createContext("/", ApiServer::handle);
                server.start();
            }
        } catch (BindException alreadyUp) {
            // started by this JVM from another Robolectric sandbox
        }
        started = true;
    }

    /** Runs the main looper, in short sleeps that its clock follows, until done holds or 20 s have passed. */
    public static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return done.getAsBoolean();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        int status = 200;
        try {
            if ("POST".equals(exchange.getRequestMethod()) && "/iosapi.json".equals(path)) {
                Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                Integer failure = failing.get(String.valueOf(form.get("request")));
                if (failure != null) {
                    status = failure;
                    body = "<html><body>Eroare</body></html>".getBytes(StandardCharsets.UTF_8);
                } else {
                    body = answer(form).toString().getBytes(StandardCharsets.UTF_8);
                    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                }
            } else if (path.matches("/img/\\w+\\.png") && Files.isRegularFile(DIR.resolve(path.substring(1)))) {
                body = Files.readAllBytes(DIR.resolve(path.substring(1)));
                exchange.getResponseHeaders().set("Content-Type", "image/png");
            } else {
                status = 404;
                body = "not found".getBytes(StandardCharsets.UTF_8);
            }
        } catch (JSONException | RuntimeException e) {
            status = 400;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> fields = new HashMap<String, String>();
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    static JSONObject answer(Map<String, String> form) throws IOException, JSONException {
        JSONObject data = new JSONObject(Files.readString(DIR.resolve("data.json")));
        String request = String.valueOf(form.get("request"));
        lastForms.put(request, form);
        if (request.equals("getCategories") || request.equals("getRetailers")) {
            String key = request.substring(3).toLowerCase();
            return new JSONObject().put(key, data.getJSONArray(key));
        }
        if (request.equals("getIssue")) {
            return issue(data, Integer.parseInt(form.get("id")));
        }
        double latitude = Double.parseDouble(form.get("position[latitude]"));
        double longitude = Double.parseDouble(form.get("position[longitude]"));
        List<JSONObject> shops = byDistance(data.getJSONArray("locations"), latitude, longitude);
        if (request.equals("getLocationsByPosition")) {
            Set<String> excluded = new HashSet<String>();
            for (int i = 0; form.containsKey("exclude_ids[" + i + "]"); i++) {
                excluded.add(form.get("exclude_ids[" + i + "]"));
            }
            JSONArray locations = new JSONArray();
            for (JSONObject shop : shops) {
                if (!excluded.contains(shop.getString("id"))) {
                    locations.put(shop);
                }
            }
            return new JSONObject().put("locations", locations);
        }
        if (request.equals("getIssuesByPosition")) {
            List<JSONObject> issues = new ArrayList<JSONObject>();
            for (JSONObject issue : list(data.getJSONArray("issues"))) {
                for (JSONObject shop : shops) {
                    if (shop.getInt("retailer_id") == issue.getInt("retailer_id")) {
                        issues.add(summary(data, issue).put("distance", distance(shop, latitude, longitude)));
                        break;
                    }
                }
            }
            issues.sort((a, b) -> Double.compare(a.optDouble("distance"), b.optDouble("distance")));
            return new JSONObject().put("issues", new JSONArray(issues));
        }
        if (request.equals("getRelatedIssue")) {
            JSONObject shop = shops.get(0);
            JSONObject related = new JSONObject().put("location", new JSONObject()
                    .put("retailer_name", retailer(data, shop.getInt("retailer_id")).getString("name"))
                    .put("name", shop.getString("name")).put("address", shop.getString("address"))
                    .put("gps_latitude", shop.getDouble("gps_latitude")).put("gps_longitude", shop.getDouble("gps_longitude")));
            for (JSONObject issue : list(data.getJSONArray("issues"))) {
                if (issue.getInt("retailer_id") == shop.getInt("retailer_id") && !issue.getString("id").equals(form.get("id"))) {
                    return related.put("title", issue.getString("title")).put("id", issue.getInt("id"))
                            .put("cover_image_url", IMAGES + "cover" + issue.getInt("id") + ".png");
                }
            }
            return related;
        }
        throw new IllegalArgumentException("unknown request " + request);
    }

    private static JSONObject issue(JSONObject data, int id) throws JSONException {
        for (JSONObject issue : list(data.getJSONArray("issues"))) {
            if (issue.getInt("id") == id) {
                String url = "http://www.shopapp.example/catalog/" + issue.getString("slug") + "/index.html";
                JSONArray pages = issue.getJSONArray("pages");
                for (int i = 0; i < pages.length(); i++) {
                    JSONObject page = pages.getJSONObject(i);
                    page.put("image", IMAGES + page.getString("image"));
                    for (JSONObject tag : list(page.getJSONArray("page_tags"))) {
                        tag.put("page_index", i);
                    }
                }
                return new JSONObject().put("id", id).put("title", issue.getString("title")).put("full_url", url)
                        .put("force_pageview_url", url).put("cover_image_url", IMAGES + "cover" + id + ".png").put("pages", pages);
            }
        }
        throw new IllegalArgumentException("no issue " + id);
    }

    private static JSONObject summary(JSONObject data, JSONObject issue) throws JSONException {
        JSONObject summary = new JSONObject();
        for (String key : new String[] {"id", "title", "valid_ro", "is_new", "search_string", "is_expiring_today", "is_expiring", "retailer_id"}) {
            summary.put(key, issue.get(key));
        }
        String cover = IMAGES + "cover" + issue.getInt("id") + ".png";
        return summary.put("cover_image_url", cover).put("cover_retina_url", cover)
                .put("retailer_name", retailer(data, issue.getInt("retailer_id")).getString("name"));
    }

    private static JSONObject retailer(JSONObject data, int id) throws JSONException {
        for (JSONObject retailer : list(data.getJSONArray("retailers"))) {
            if (retailer.getInt("id") == id) {
                return retailer;
            }
        }
        throw new IllegalArgumentException("no retailer " + id);
    }

    private static List<JSONObject> byDistance(JSONArray shops, double latitude, double longitude) throws JSONException {
        List<JSONObject> sorted = list(shops);
        sorted.sort((a, b) -> Double.compare(distance(a, latitude, longitude), distance(b, latitude, longitude)));
        return sorted;
    }

    /** Kilometres from the position to the shop, on a sphere of the Earth's mean radius. */
    private static double distance(JSONObject shop, double latitude, double longitude) {
        double lat1 = Math.toRadians(latitude), lat2 = Math.toRadians(shop.optDouble("gps_latitude"));
        double dLat = lat2 - lat1, dLon = Math.toRadians(shop.optDouble("gps_longitude") - longitude);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
        return Math.round(2 * 6371 * Math.asin(Math.sqrt(a)) * 100) / 100.0;
    }

    private static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (int i = 0; i < array.length(); i++) {
            items.add(array.getJSONObject(i));
        }
        return items;
    }
}
