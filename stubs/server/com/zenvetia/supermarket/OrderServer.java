/*
 * Stand-in for the order server that PromotionAdActivity's check and PPMarketActivity's order
 * post to (through SuperStoreUtility), which cannot be had here.
 * See the README, "Stand-ins".
 * Start: java stubs/server/com/zenvetia/supermarket/OrderServer.java [port]   (default 18080, loopback only)
 * The check (a query with cc=1) answers "ok:1". An order body is form-decoded into "key:value"
 * lines and answers "ok:1" only when it is an order (CMD:order) with a product, a count above 0,
 * a price, a name and a phone; anything else gets an "error:" line.
 */
package com.zenvetia.supermarket;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class OrderServer {
    private final HttpServer mServer;

    public OrderServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
    }

    public int start() {
        mServer.start();
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII);
        boolean isCheck = query != null && ("&" + query + "&").contains("&cc=1&");
        String reply = isCheck ? "ok:1" : answerOrder(body);
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * "ok:1" for a complete order, otherwise "error:" and what is missing.
     */
    static String answerOrder(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String line : URLDecoder.decode(body, StandardCharsets.UTF_8).split("\n")) {
            int colon = line.indexOf(':');
            if (colon > 0)
                fields.put(line.substring(0, colon), line.substring(colon + 1).trim());
        }
        if (!"order".equals(fields.get("CMD")))
            return "error:not an order";
        for (String key : new String[]{"ProductName", "Price", "UserName", "UserMobile"})
            if (fields.getOrDefault(key, "").isEmpty())
                return "error:missing " + key;
        try {
            if (Integer.parseInt(fields.getOrDefault("BuyCount", "0")) < 1)
                return "error:missing BuyCount";
        } catch (NumberFormatException e) {
            return "error:bad BuyCount";
        }
        return "ok:1";
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        System.out.println("order server on http://localhost:" + new OrderServer(port).start() + "/order?app=viatalkbt");
    }
}
