// Stands in for the gallery's wallpaper image server. Run alone with
//   java stubs/ImageServer.java DIR PORT
// or from tests through ImageServer.start(dir, port) (port 0 picks a free one).
//   POST /images  (form params start, limit) -> {"statuscode":1,"total_count":"N","imageData":[{"id":..,"name":..}..]}
//                 listing DIR's pictures sorted by name; statuscode 0 when start is past the end.
//   GET /images/<name>[?height=N] -> the picture, scaled to height N when asked.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

public class ImageServer {

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java stubs/ImageServer.java DIR PORT");
            System.exit(2);
        }
        HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("ImageServer serving " + args[0] + " on http://localhost:" + server.getAddress().getPort() + "/");
    }

    /**
     * Starts serving dir on localhost; port 0 takes a free port (see getAddress().getPort()).
     */
    public static HttpServer start(File dir, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/images", exchange -> {
            try {
                handle(dir, exchange);
            } catch (Exception e) {
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "ImageServer");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return server;
    }

    static List<String> listPictures(File dir) {
        List<String> names = new ArrayList<>();
        String[] files = dir.list();
        if (files != null) {
            for (String name : files) {
                if (type(name) != null && new File(dir, name).isFile()) {
                    names.add(name);
                }
            }
        }
        names.sort(null);
        return names;
    }

    private static String type(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".png")) return "png";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "jpeg";
        return null;
    }

    private static void handle(File dir, HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        if ("POST".equals(exchange.getRequestMethod()) && (path.equals("/images") || path.equals("/images/"))) {
            try (InputStream in = exchange.getRequestBody()) {
                params.putAll(parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            }
            send(exchange, 200, "application/json", page(listPictures(dir), params).getBytes(StandardCharsets.UTF_8));
        } else if ("GET".equals(exchange.getRequestMethod()) && path.startsWith("/images/")) {
            String name = path.substring("/images/".length());
            File file = new File(dir, name);
            if (name.isEmpty() || name.contains("/") || type(name) == null || !file.isFile()) {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            int height = number(params.get("height"), 0);
            if (height > 0) {
                body = scale(body, height, type(name));
            }
            send(exchange, 200, "image/" + type(name), body);
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String page(List<String> names, Map<String, String> params) {
        int start = Math.max(0, number(params.get("start"), 0));
        int limit = number(params.get("limit"), names.size());
        StringBuilder json = new StringBuilder();
        if (start >= names.size() || limit <= 0) {
            json.append("{\"statuscode\":0,\"total_count\":\"").append(names.size()).append("\",\"imageData\":[]}");
            return json.toString();
        }
        json.append("{\"statuscode\":1,\"total_count\":\"").append(names.size()).append("\",\"imageData\":[");
        int end = (int) Math.min(names.size(), (long) start + limit);
        for (int i = start; i < end; i++) {
            if (i > start) json.append(',');
            json.append("{\"id\":\"").append(i + 1).append("\",\"name\":\"").append(escape(names.get(i))).append("\"}");
        }
        return json.append("]}").toString();
    }

    /**
     * Scales the picture to the given height, keeping its shape; the bytes unchanged if unreadable.
     */
    private static byte[] scale(byte[] picture, int height, String format) throws IOException {
        BufferedImage source = ImageIO.read(new java.io.ByteArrayInputStream(picture));
        if (source == null) {
            return picture;
        }
        int width = Math.max(1, (int) Math.round(source.getWidth() * (double) height / source.getHeight()));
        boolean alpha = "png".equals(format);
        BufferedImage scaled = new BufferedImage(width, height, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = scaled.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(source, 0, 0, width, height, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(scaled, format, out);
        return out.toByteArray();
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> params = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static int number(String text, int fallback) {
        try {
            return text == null ? fallback : Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String escape(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
