// Local replacement for the Foursquare venue search server (GET /v2/venues/search on api.foursquare.com):
// an HTTP server on this machine that searches the venues it was given by distance, and a route that
// sends this JVM's requests for api.foursquare.com to it.
package com.foursquare.local;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ResponseCache;
import java.net.SecureCacheResponse;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocalVenueSearchServer implements AutoCloseable {
    public static final String FOURSQUARE_HOST = "api.foursquare.com";
    private static final double EARTH_RADIUS_METERS = 6371000;

    private static final class Venue {
        final String id, name;
        final double lat, lng;

        Venue(String id, String name, double lat, double lng) {
            this.id = id;
            this.name = name;
            this.lat = lat;
            this.lng = lng;
        }
    }

    private final List<Venue> mVenues = new CopyOnWriteArrayList<>();
    private final HttpServer mServer;

    public LocalVenueSearchServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every query parameter but ll, radius and limit is ignored, including the client
        // credentials and version that the Foursquare API requires, so no request is refused for
        // missing keys.
        mServer.createContext("/v2/venues/search", exchange -> {
            byte[] body = search(exchange.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        mServer.start();
    }

    public void addVenue(String id, String name, double lat, double lng) {
        mVenues.add(new Venue(id, name, lat, lng));
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /** Sends this JVM's requests for api.foursquare.com to this server (other hosts go out as usual). */
    public void routeFoursquareHere() {
        ResponseCache.setDefault(new Route(getPort()));
    }

    @Override
    public void close() {
        if (ResponseCache.getDefault() instanceof Route) ResponseCache.setDefault(null);
        mServer.stop(0);
    }

    /** Venues within "radius" metres of "ll", nearest first, at most "limit" of them. */
    String search(String query) {
        // Values are split from the raw query and are not URL-decoded, so an encoded comma in ll
        // (%2C) fails the ll check below, where the real API would decode it.
        Map<String, String> args = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) args.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        String ll = args.get("ll");
        if (ll == null || ll.split(",").length != 2) {
            return "{\"meta\":{\"code\":400,\"errorType\":\"param_error\",\"errorDetail\":\"Must provide parameter ll\"},\"response\":{}}";
        }
        double lat = Double.parseDouble(ll.split(",")[0]);
        double lng = Double.parseDouble(ll.split(",")[1]);
        // A radius or limit that is not a number throws out of the handler here instead of giving
        // Foursquare's param_error answer, and limit has no cap.
        double radius = args.containsKey("radius") ? Double.parseDouble(args.get("radius")) : 100000;
        int limit = args.containsKey("limit") ? Integer.parseInt(args.get("limit")) : 30;

        List<Object[]> found = new ArrayList<>();
        for (Venue v : mVenues) {
            int distance = (int) Math.round(distance(lat, lng, v.lat, v.lng));
            if (distance <= radius) found.add(new Object[] {distance, v});
        }
        Collections.sort(found, (a, b) -> Integer.compare((Integer) a[0], (Integer) b[0]));
        StringBuilder json = new StringBuilder("{\"meta\":{\"code\":200},\"response\":{\"venues\":[");
        for (int i = 0; i < Math.min(limit, found.size()); i++) {
            Venue v = (Venue) found.get(i)[1];
            if (i > 0) json.append(',');
            json.append("{\"id\":\"").append(escape(v.id)).append("\",\"name\":\"").append(escape(v.name))
                    .append("\",\"location\":{\"lat\":").append(v.lat).append(",\"lng\":").append(v.lng)
                    .append(",\"distance\":").append(found.get(i)[0]).append("}}");
        }
        return json.append("]}}").toString();
    }

    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_METERS * Math.asin(Math.sqrt(a));
    }

    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * The route: the JVM's HTTP client asks the response cache before it connects; for the
     * Foursquare host this cache fetches the answer from the local server instead.
     */
    private static final class Route extends ResponseCache {
        private final int mPort;

        Route(int port) {
            mPort = port;
        }

        @Override
        public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) throws IOException {
            if (!FOURSQUARE_HOST.equals(uri.getHost()) || !"GET".equals(method)) return null;
            URL local = new URL("http", "127.0.0.1", mPort, uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
            HttpURLConnection c = (HttpURLConnection) local.openConnection();
            c.setUseCaches(false);
            final int code = c.getResponseCode();
            final byte[] body;
            try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
                body = in == null ? new byte[0] : in.readAllBytes();
            }
            final Map<String, List<String>> responseHeaders = new HashMap<>(c.getHeaderFields());
            responseHeaders.put(null, Collections.singletonList("HTTP/1.1 " + code + " " + c.getResponseMessage()));
            // No TLS session backs this answer: the cipher suite and peer name are fixed values
            // and the server chain is empty, yet the client takes the response as coming from
            // api.foursquare.com.
            return new SecureCacheResponse() {
                @Override
                public Map<String, List<String>> getHeaders() {
                    return responseHeaders;
                }

                @Override
                public InputStream getBody() {
                    return new ByteArrayInputStream(body);
                }

                @Override
                public String getCipherSuite() {
                    return "TLS_AES_128_GCM_SHA256";
                }

                @Override
                public List<Certificate> getLocalCertificateChain() {
                    return null;
                }

                @Override
                public List<Certificate> getServerCertificateChain() {
                    return Collections.emptyList();
                }

                @Override
                public Principal getPeerPrincipal() {
                    return () -> "CN=" + FOURSQUARE_HOST;
                }

                @Override
                public Principal getLocalPrincipal() {
                    return null;
                }
            };
        }

        @Override
        public CacheRequest put(URI uri, URLConnection connection) {
            return null;
        }
    }
}
