// Stand-in for the TL tags backend (a separate service, not available here): answers the app's
// GET /tags?ts=<s>&geo=<lat>,<lon>&countryonly=<0|1>&countrycode=<iso> (TagsApi) with the tags map TagsStore
// merges, computed from the query alone: address.country from the country code, locality/sublocality and a
// place from the coordinates as given (rounded to ~10 km / ~1 km cells), holidays only for fixed-date days of ts (UTC).
package standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class TagsBackendServer {
    private static final Map<String, String> FIXED_HOLIDAYS = new HashMap<>();
    static {
        FIXED_HOLIDAYS.put("01-01", "New Year's Day");
        FIXED_HOLIDAYS.put("12-25", "Christmas Day");
    }

    private final HttpServer mServer;

    private TagsBackendServer(HttpServer server) {
        mServer = server;
    }

    public static TagsBackendServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", TagsBackendServer::handle);
        server.start();
        return new TagsBackendServer(server);
    }

    public void stop() {
        mServer.stop(0);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        if (!"/tags".equals(exchange.getRequestURI().getPath())) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = new ObjectMapper().writeValueAsBytes(tags(query(exchange.getRequestURI().getRawQuery())));
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] keyValue = pair.split("=", 2);
                params.put(URLDecoder.decode(keyValue[0], "UTF-8"),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
            }
        }
        return params;
    }

    static Map<String, Object> tags(Map<String, String> params) {
        Map<String, Object> tags = new LinkedHashMap<>();
        Map<String, Object> address = new LinkedHashMap<>();
        String countryCode = params.get("countrycode");
        if (countryCode != null && !countryCode.trim().isEmpty()) {
            address.put("country", new Locale("", countryCode.trim()).getDisplayCountry(Locale.ENGLISH));
        }
        String geo = params.get("geo");
        if (geo != null && !geo.isEmpty() && "0".equals(params.get("countryonly"))) {
            String[] latLon = geo.split(",");
            double lat = Double.parseDouble(latLon[0].trim());
            double lon = Double.parseDouble(latLon[1].trim());
            address.put("locality", String.format(Locale.ROOT, "Area %.1f,%.1f", lat, lon));
            address.put("sublocality", String.format(Locale.ROOT, "Block %.2f,%.2f", lat, lon));
            Map<String, Object> place = new LinkedHashMap<>();
            place.put("name", "Place " + geo.trim());
            place.put("types", Collections.singletonList("point_of_interest"));
            tags.put("places", Collections.singletonList(place));
        }
        if (!address.isEmpty()) {
            tags.put("address", address);
        }
        if (params.get("ts") != null) {
            SimpleDateFormat monthDay = new SimpleDateFormat("MM-dd", Locale.ROOT);
            monthDay.setTimeZone(TimeZone.getTimeZone("UTC"));
            String holiday = FIXED_HOLIDAYS.get(monthDay.format(new Date(Long.parseLong(params.get("ts")) * 1000)));
            if (holiday != null) {
                tags.put("holidays", holiday);
            }
        }
        return tags;
    }
}
