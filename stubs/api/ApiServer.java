// Stand-in for the wallpapers API server (http://api.wallpapers.example/sql/...), which can't be had here.
// It answers get_images.php and get_categories.php from the data set in its folder (images.tsv,
// categories.tsv) and serves each listed image, full and _thumb, as a placeholder picture. The app reaches it
// through the JVM's proxy settings: http.proxyHost=127.0.0.1, http.proxyPort=its port.
package api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApiServer {
    static final int PAGE_SIZE = 8;
    /** Every request's URI, in the order they came. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final File dir;
    private final List<String[]> images;      // type, categoryID, folder, fileName
    private final List<String[]> categories;  // categoryID, Arabic name, English name
    private final HttpServer server;

    public ApiServer(File dir, int port) throws IOException {
        this.dir = dir;
        images = read("images.tsv");
        categories = read("categories.tsv");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private List<String[]> read(String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(new File(dir, name).toPath(), StandardCharsets.UTF_8))
            if (!line.startsWith("#") && !line.trim().isEmpty())
                rows.add(line.split("\t"));
        return rows;
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.add(exchange.getRequestURI().toString());
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getQuery();
        if (rawQuery != null)
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
        String json;
        try {
            if (path.equals("/sql/get_images.php"))
                json = images(query, "http://" + exchange.getRequestHeaders().getFirst("Host") + "/images/");
            else if (path.equals("/sql/get_categories.php") && "images".equals(query.get("for")))
                json = categories(query);
            else if (path.startsWith("/images/")) {
                image(exchange, path.substring("/images/".length()));
                return;
            } else
                json = null;
        } catch (NumberFormatException e) {
            json = null;
        }
        send(exchange, 200, "application/json; charset=utf-8",
                (json == null ? "{\"error\":true}" : json).getBytes(StandardCharsets.UTF_8));
    }

    /** The type parameter, which must be one of the four kinds (1 cover, 2 profile, 3 post, 4 comment). */
    private static String type(Map<String, String> query) {
        int type = Integer.parseInt(query.get("type"));
        if (type < 1 || type > 4)
            throw new NumberFormatException("unknown type " + type);
        return String.valueOf(type);
    }

    private String images(Map<String, String> query, String urlPath) {
        String type = type(query);
        String cat = query.containsKey("cat") ? String.valueOf(Integer.parseInt(query.get("cat"))) : null;
        int page = query.containsKey("page") ? Integer.parseInt(query.get("page")) : 1;
        if (page < 1)
            return null;
        List<String> list = new ArrayList<>();
        for (String[] image : matching(type, cat))
            list.add("{\"fileName\":" + quote(image[3]) + ",\"folder\":" + quote(image[2]) + "}");
        List<String> onPage = list.subList(Math.min(list.size(), (page - 1) * PAGE_SIZE),
                Math.min(list.size(), page * PAGE_SIZE));
        return "{\"error\":false,\"path\":" + quote(urlPath) + ",\"imageList\":[" + String.join(",", onPage) + "]}";
    }

    private String categories(Map<String, String> query) {
        String type = type(query);
        List<String> list = new ArrayList<>();
        for (String[] category : categories)
            list.add("{\"categoryID\":" + category[0] + ",\"categoryName\":" + quote(category[1])
                    + ",\"categoryNameEN\":" + quote(category[2]) + ",\"count\":" + matching(type, category[0]).size() + "}");
        return "{\"error\":false,\"typeTotalCount\":" + matching(type, null).size() + ",\"catList\":[" + String.join(",", list) + "]}";
    }

    /** The data set's images of a type, and of a category unless cat is null. */
    private List<String[]> matching(String type, String cat) {
        List<String[]> found = new ArrayList<>();
        for (String[] image : images)
            if (image[0].equals(type) && (cat == null || image[1].equals(cat)))
                found.add(image);
        return found;
    }

    /** Serves folder/fileName (full size) or folder_thumb/fileName (thumbnail) of a listed image. */
    private void image(HttpExchange exchange, String name) throws IOException {
        String[] parts = name.split("/", 2);
        boolean thumb = parts[0].endsWith("_thumb");
        String folder = thumb ? parts[0].substring(0, parts[0].length() - "_thumb".length()) : parts[0];
        for (String[] image : images)
            if (parts.length == 2 && image[2].equals(folder) && image[3].equals(parts[1])) {
                send(exchange, 200, "image/png", Files.readAllBytes(new File(dir, thumb ? "thumb.png" : "full.png").toPath()));
                return;
            }
        send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
