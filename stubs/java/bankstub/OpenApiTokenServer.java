/*
 * Stands in for the token endpoints of the Cosmic open platform (苍穹开放平台), which the receipt
 * business configuration tests before uploading receipts through the open API. HTTP on 127.0.0.1
 * only; both endpoints take a POST whose body is one JSON object:
 *   /api/getAppToken.do  {appId, appSecuret, accountId}  -> {status:true, data:{app_token}}
 *        only for the app id and secret the server was started with
 *   /api/login.do        {user, apptoken, accountId}     -> {status:true, data:{access_token}}
 *        only for the user it was started with and an app token it gave out
 * A refused request gets {status:false, errorCode, message} and no data.
 * Usage: OpenApiTokenServer <port> <appId> <appSecret> <user>
 */
package bankstub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class OpenApiTokenServer {
    private final String appId;
    private final String appSecret;
    private final String user;
    private final Set<String> appTokens = ConcurrentHashMap.newKeySet();

    private OpenApiTokenServer(String appId, String appSecret, String user) {
        this.appId = appId;
        this.appSecret = appSecret;
        this.user = user;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 4) {
            System.err.println("usage: OpenApiTokenServer <port> <appId> <appSecret> <user>");
            System.exit(2);
        }
        HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2], args[3]);
        System.out.println("open-platform tokens on 127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the server; port 0 picks a free port, read it back with getAddress().getPort(). */
    public static HttpServer start(int port, String appId, String appSecret, String user) throws IOException {
        OpenApiTokenServer tokens = new OpenApiTokenServer(appId, appSecret, user);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/getAppToken.do", exchange -> tokens.handle(exchange, true));
        server.createContext("/api/login.do", exchange -> tokens.handle(exchange, false));
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange, boolean appToken) throws IOException {
        JSONObject req;
        try (InputStream in = exchange.getRequestBody()) {
            req = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            req = null;
        }
        JSONObject answer;
        if (req == null || !"POST".equals(exchange.getRequestMethod())) {
            answer = refuse("400", "a POST with a JSON body is expected");
        } else if (appToken) {
            if (!appId.equals(req.getString("appId")) || !appSecret.equals(req.getString("appSecuret"))) {
                answer = refuse("401", "wrong appId or appSecuret");
            } else {
                String token = UUID.randomUUID().toString();
                appTokens.add(token);
                answer = grant("app_token", token);
            }
        } else if (!appTokens.contains(req.getString("apptoken"))) {
            answer = refuse("401", "unknown apptoken");
        } else if (!user.equals(req.getString("user"))) {
            answer = refuse("401", "unknown user " + req.getString("user"));
        } else {
            answer = grant("access_token", UUID.randomUUID().toString());
        }
        byte[] body = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static JSONObject grant(String key, String token) {
        JSONObject answer = new JSONObject();
        answer.put("status", true);
        answer.put("errorCode", "0");
        answer.put("data", new JSONObject(Map.of(key, token)));
        return answer;
    }

    private static JSONObject refuse(String code, String message) {
        JSONObject answer = new JSONObject();
        answer.put("status", false);
        answer.put("errorCode", code);
        answer.put("message", message);
        return answer;
    }
}
