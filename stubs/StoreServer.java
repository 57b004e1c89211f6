/*
 * A stand-in for the store's servers, which can't be had here: one small HTTP server on this
 * machine's loopback, at the host and port that res/values/strings.xml gives every URL. Each answer
 * is computed from the request and catalog.txt beside this file; each report it receives is printed
 * as one line and kept for the tests. It serves no APK files. A package it doesn't hold is
 * answered 204 No Content, which the store takes as a reply without an app.
 *
 * Run from the project root: java stubs/StoreServer.java [port] [catalog]
 */
package com.syvaria.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StoreServer {

    public static final int PORT = 18766;
    public static final String CATALOG = "stubs/catalog.txt";

    private static final Pattern POSTED_PACKAGE = Pattern.compile("\"([^\",]+),(-?\\d+)\"");

    /** One line a report received: "<report> <parameters by name> jj_mid=.. jj_aid=..". */
    public final List<String> reports = new ArrayList<>();

    private final Map<String, String[]> mCatalog = new LinkedHashMap<>();
    private final HttpServer mServer;

    public static void main(String[] args) throws IOException {
        StoreServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : PORT,
                args.length > 1 ? args[1] : CATALOG);
        System.out.println("store server on http://127.0.0.1:" + server.mServer.getAddress().getPort()
                + "/ with " + server.mCatalog.size() + " apps");
    }

    public static StoreServer start(int port, String catalog) throws IOException {
        return new StoreServer(port, catalog);
    }

    private StoreServer(int port, String catalog) throws IOException {
        for (String line : Files.readAllLines(Paths.get(catalog), StandardCharsets.UTF_8)) {
            String[] app = line.split("\t");
            if (!line.startsWith("#") && app.length == 7) {
                mCatalog.put(app[0], app);
            }
        }
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
        params.putAll(parseForm(body));
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        try {
            if (path.startsWith("/store/")) {
                send(exchange, 200, "text/html", storePage());
            } else if (path.equals("/api/app/fetch")) {
                String[] app = mCatalog.get(params.get("pn"));
                if (app == null) {
                    exchange.sendResponseHeaders(204, -1);
                    exchange.close();
                } else {
                    send(exchange, 200, "application/json", appJson(app, base));
                }
            } else if (path.equals("/api/app/upgrade")) {
                send(exchange, 200, "application/json", upgradeAnswer(params.get("content"), base));
            } else if (path.startsWith("/report/")) {
                StringBuilder line = new StringBuilder(path.substring("/report/".length()));
                for (Map.Entry<String, String> param : params.entrySet()) {
                    String value = param.getValue();
                    int end = value.indexOf('\n');
                    line.append(' ').append(param.getKey()).append('=').append(end < 0 ? value : value.substring(0, end));
                }
                line.append(" jj_mid=").append(exchange.getRequestHeaders().getFirst("jj_mid"));
                line.append(" jj_aid=").append(exchange.getRequestHeaders().getFirst("jj_aid"));
                synchronized (reports) {
                    reports.add(line.toString());
                }
                System.out.println("report " + line);
                send(exchange, 200, "text/plain", "ok");
            } else {
                send(exchange, 404, "text/plain", "not found");
            }
        } catch (RuntimeException e) {
            send(exchange, 400, "text/plain", String.valueOf(e));
        }
    }

    private String storePage() {
        StringBuilder html = new StringBuilder("<html><head><title>Syvaria Store</title></head><body><ul>\n");
        for (String[] app : mCatalog.values()) {
            html.append("<li>").append(app[1]).append(" (").append(app[0]).append(") ").append(app[3])
                    .append(": ").append(app[6]).append("</li>\n");
        }
        return html.append("</ul></body></html>\n").toString();
    }

    /** Each posted "package,versionCode" that the catalog holds at a higher versioncode. */
    private String upgradeAnswer(String content, String base) {
        List<String> apps = new ArrayList<>();
        Matcher posted = POSTED_PACKAGE.matcher(String.valueOf(content));
        while (posted.find()) {
            String[] app = mCatalog.get(posted.group(1));
            if (app != null && Integer.parseInt(app[2]) > Integer.parseInt(posted.group(2))) {
                apps.add(appJson(app, base));
            }
        }
        return "{\"status\":1,\"apps\":[" + String.join(",", apps) + "]}";
    }

    private static String appJson(String[] app, String base) {
        return "{\"name\":" + quote(app[1]) + ",\"package\":" + quote(app[0])
                + ",\"iconurl\":" + quote(base + "/icon/" + app[0] + ".png")
                + ",\"versioncode\":" + app[2] + ",\"version\":" + quote(app[3])
                + ",\"minsdk\":" + app[4] + ",\"desc\":" + quote(app[6])
                + ",\"downloadurl\":" + quote(base + "/apk/" + app[0] + "-" + app[2] + ".apk")
                + ",\"type\":" + app[5] + "}";
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> params = new TreeMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int index = pair.indexOf('=');
                if (index > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, index), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(index + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
