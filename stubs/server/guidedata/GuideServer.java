// Stand-in for the guide data server (http://guide-data.example) and for the geocoding service
// (http://maps.googleapis.com/maps/api/geocode/xml), neither of which can be reached here. An HTTP
// server on loopback that the app reaches as its proxy (http.proxyHost/http.proxyPort), so that the
// app's URLs stay as they are. Each answer is computed from the request and guide-data.tsv; the
// thumbnails are the PNG files in thumbs/.
package guidedata;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GuideServer {
    static final File DIR = new File("stubs/server/guidedata");
    static final String[] ATTRIBUTES =
        { "href", "Heading", "Town", "County", "Location", "Type", "Date", "Comments", "Thumbnail" };

    /** Starts the server on a free loopback port and makes it the JVM's HTTP proxy. */
    public static HttpServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", GuideServer::handle);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
        return server;
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<String, String>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        List<String> rows = Files.readAllLines(new File(DIR, "guide-data.tsv").toPath(), StandardCharsets.UTF_8);
        byte[] body = null;
        if (path.equals("/guide/news.php")) {
            body = items(rows, "news", null, null);
        } else if (path.equals("/guide/county.php")) {
            body = items(rows, "site", query.get("query"), null);
        } else if (path.equals("/guide/month.php")) {
            body = items(rows, "event", query.get("county"), query.get("query"));
        } else if (path.equals("/guide/gallery.php")) {
            body = items(rows, "picture", query.get("county"), query.get("query"));
        } else if (path.startsWith("/thumbs/") && new File(DIR, "thumbs/" + path.substring(8)).isFile()) {
            body = Files.readAllBytes(new File(DIR, "thumbs/" + path.substring(8)).toPath());
        } else if (path.equals("/maps/api/geocode/xml") && query.containsKey("latlng")) {
            body = geocode(rows, query.get("latlng").split(","));
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    /** The rows of one kind, of the county and the month (the last word of Date) when given. */
    static byte[] items(List<String> rows, String kind, String county, String month) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Items>\n");
        for (String row : rows) {
            String[] f = row.split("\t", -1);
            if (!f[0].equals(kind)) continue;
            if (county != null && !county.equalsIgnoreCase(f[4])) continue;
            if (month != null && !f[7].endsWith(" " + month)) continue;
            xml.append("<Item");
            for (int i = 0; i < ATTRIBUTES.length && i + 1 < f.length; i++) {
                if (!f[i + 1].isEmpty()) xml.append(' ').append(ATTRIBUTES[i]).append("=\"").append(escape(f[i + 1])).append('"');
            }
            xml.append("/>\n");
        }
        return xml.append("</Items>\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    /** The nearest place (place rows: town, county, latitude, longitude) as a geocode answer. */
    static byte[] geocode(List<String> rows, String[] latlng) {
        double lat = Double.parseDouble(latlng[0]), lng = Double.parseDouble(latlng[1]);
        String[] nearest = null;
        double best = Double.MAX_VALUE;
        for (String row : rows) {
            String[] f = row.split("\t", -1);
            if (!f[0].equals("place")) continue;
            double d = Math.pow(Double.parseDouble(f[3]) - lat, 2) + Math.pow(Double.parseDouble(f[4]) - lng, 2);
            if (d < best) {
                best = d;
                nearest = f;
            }
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<GeocodeResponse>\n");
        if (nearest == null) {
            xml.append("<status>ZERO_RESULTS</status>\n");
        } else {
            // A Geocoding API result also holds short_name, formatted_address and geometry; this
            // one gives only the locality and administrative_area_level_2 long names.
            xml.append("<status>OK</status>\n<result>\n")
               .append(component(nearest[1], "locality"))
               .append(component(nearest[2], "administrative_area_level_2"))
               .append("</result>\n");
        }
        return xml.append("</GeocodeResponse>\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    static String component(String name, String type) {
        return "<address_component><long_name>" + escape(name) + "</long_name><type>" + type
            + "</type><type>political</type></address_component>\n";
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
