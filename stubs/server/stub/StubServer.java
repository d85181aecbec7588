/*
 * Serves answers from two loopback HTTP servers, computed from records that load reads from a JSON
 * file once, when the class is loaded. The catalog and search paths keep shops of the requested
 * category that offer delivery or pickup. Given a position, delivery drops shops beyond their
 * delivery distance, and pickup sorts shops by distance. Search also keeps only shops whose goods
 * contain the term, and adds their count. The address path lists addresses within 1000 m, nearest
 * first. The location path averages the positions of matched Wi-Fi and cell records, and gives
 * precision 100 if any Wi-Fi matched and 3000 otherwise. Every reply is JSON written by send.
 */
package stub;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;

/**
 * Stand-in for the shop's server and the network-location server, which can't be had here: the
 * protocol the app speaks, computed from stubs/server/stub/data.json.
 */
public class StubServer {

    static class Shop { String sid, name, info; long[] categories; double lat, lon, delivery; boolean pickup; String[] goods; }
    static class Network { String mac; int mcc, mnc, lac, cid; double lat, lon; }
    static class Address { String text; double lat, lon; }
    static class Data { Shop[] shops; Network[] wifi, cells; Address[] addresses; }

    private static final Gson gson = new Gson();
    private static final Data data = load();

    private static Data load() {
        try (FileReader reader = new FileReader("stubs/server/stub/data.json")) {
            return gson.fromJson(reader, Data.class);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The shop's server: catalogs, search and address. */
    public static HttpServer startShops(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/catalogs", exchange -> catalogs(exchange, null));
        server.createContext("/search", exchange -> catalogs(exchange, query(exchange).get("term").toLowerCase()));
        server.createContext("/address", StubServer::address);
        server.start();
        return server;
    }

    /** The network-location server. */
    public static HttpServer startLocation(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", StubServer::locate);
        server.start();
        return server;
    }

    private static void catalogs(HttpExchange exchange, String term) throws IOException {
        Map<String, String> query = query(exchange);
        boolean delivery = "delivery".equals(query.get("type"));
        long category = Long.parseLong(query.get("category"));
        boolean located = query.containsKey("lat");
        double lat = located ? Double.parseDouble(query.get("lat")) : 0, lon = located ? Double.parseDouble(query.get("lon")) : 0;
        List<Shop> shops = new ArrayList<>();
        for (Shop shop : data.shops) {
            if (Arrays.stream(shop.categories).anyMatch(id -> id == category) && (delivery ? shop.delivery > 0 : shop.pickup)
                    && !(located && delivery && meters(shop.lat, shop.lon, lat, lon) > shop.delivery)) {
                shops.add(shop);
            }
        }
        if (located && !delivery) {
            shops.sort(Comparator.comparingDouble(shop -> meters(shop.lat, shop.lon, lat, lon)));
        }
        List<Map<String, Object>> catalogs = new ArrayList<>();
        for (Shop shop : shops) {
            Map<String, Object> catalog = new HashMap<>(Map.of("sid", shop.sid, "name", shop.name, "info", shop.info));
            if (term != null) {
                long count = Arrays.stream(shop.goods).filter(goods -> goods.toLowerCase().contains(term)).count();
                if (count == 0) {
                    continue;
                }
                catalog.put("count", count);
            }
            catalogs.add(catalog);
        }
        send(exchange, 200, Map.of("catalogs", catalogs));
    }

    /** The addresses within 1 km, nearest first. */
    private static void address(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        double lat, lon;
        try {
            lat = Double.parseDouble(query.get("lat"));
            lon = Double.parseDouble(query.get("lon"));
        } catch (NullPointerException | NumberFormatException e) {
            send(exchange, 400, Map.of("error", "lat and lon must be numbers"));
            return;
        }
        List<Address> addresses = new ArrayList<>();
        for (Address address : data.addresses) {
            if (meters(address.lat, address.lon, lat, lon) <= 1000) {
                addresses.add(address);
            }
        }
        addresses.sort(Comparator.comparingDouble(address -> meters(address.lat, address.lon, lat, lon)));
        send(exchange, 200, Map.of("addresses", addresses));
    }

    /** The mean position of the known networks; precise when a known Wi-Fi network is among them. */
    private static void locate(HttpExchange exchange) throws IOException {
        JsonObject request = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
        if (!request.has("uuid")) {
            send(exchange, 400, Map.of("error", "uuid is missing"));
            return;
        }
        List<Network> known = new ArrayList<>();
        for (JsonElement element : request.getAsJsonArray("wifi")) {
            String mac = element.getAsJsonObject().get("mac").getAsString();
            Arrays.stream(data.wifi).filter(wifi -> wifi.mac.equalsIgnoreCase(mac)).forEach(known::add);
        }
        boolean wifi = !known.isEmpty();
        for (JsonElement element : request.getAsJsonArray("cells")) {
            Network cell = gson.fromJson(element, Network.class);
            Arrays.stream(data.cells).filter(c -> c.mcc == cell.mcc && c.mnc == cell.mnc && c.lac == cell.lac && c.cid == cell.cid).forEach(known::add);
        }
        if (known.isEmpty()) {
            send(exchange, 200, Map.of("error", "none of these networks is known"));
            return;
        }
        double lat = known.stream().mapToDouble(network -> network.lat).average().getAsDouble();
        double lon = known.stream().mapToDouble(network -> network.lon).average().getAsDouble();
        send(exchange, 200, Map.of("latitude", "" + lat, "longitude", "" + lon, "precision", wifi ? "100" : "3000"));
    }

    /** The distance on the Earth's surface, by the equirectangular approximation. */
    private static double meters(double lat1, double lon1, double lat2, double lon2) {
        double x = Math.toRadians(lon2 - lon1) * Math.cos(Math.toRadians((lat1 + lat2) / 2));
        double y = Math.toRadians(lat2 - lat1);
        return Math.sqrt(x * x + y * y) * 6371000;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) {
                query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, Object answer) throws IOException {
        byte[] body = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
