/*
 * Stand-in for the Lingee service's user-info endpoint, which can't be had here. It serves
 * GET /console/api/open/auth/token/userinfo on localhost and checks the Bearer token for real:
 * its HS256 signature with the shared secret and its exp. A good token gets code 0 with the
 * token's sub, tenantCode and accountId; any other gets a non-zero code and a message.
 */
package lingee;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class LingeeUserInfoServer {
    private final HttpServer server;
    private final String secret;

    /**
     * Starts at once on the given port of localhost, 0 for a free one.
     */
    public LingeeUserInfoServer(int port, String secret) throws IOException {
        this.secret = secret;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/console/api/open/auth/token/userinfo", this::userInfo);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void userInfo(HttpExchange exchange) throws IOException {
        JSONObject answer = new JSONObject();
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        JSONObject claims = null;
        try {
            claims = check(authorization);
        } catch (Exception e) {
            answer.put("message", "bad token: " + e.getMessage());
        }
        if (claims != null) {
            JSONObject data = new JSONObject();
            data.put("sub", claims.getString("sub"));
            data.put("tenantCode", claims.getString("tenantCode"));
            data.put("accountId", claims.getString("accountId"));
            answer.put("code", 0);
            answer.put("data", data);
        } else {
            answer.put("code", 401);
            answer.putIfAbsent("message", "token signature or expiry check failed");
        }
        byte[] body = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Returns the token's claims, or null when its signature or exp does not hold.
     */
    private JSONObject check(String authorization) throws Exception {
        String token = authorization.substring("Bearer ".length());
        if (token.startsWith("tua2_")) {
            token = token.substring("tua2_".length());
        }
        int lastDot = token.lastIndexOf('.');
        String signingInput = token.substring(0, lastDot);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        byte[] expected = mac.doFinal(signingInput.getBytes(StandardCharsets.UTF_8));
        byte[] given = Base64.getUrlDecoder().decode(token.substring(lastDot + 1));
        if (!MessageDigest.isEqual(expected, given)) {
            return null;
        }
        String payload = signingInput.substring(signingInput.indexOf('.') + 1);
        JSONObject claims = JSON.parseObject(new String(Base64.getUrlDecoder().decode(payload), StandardCharsets.UTF_8));
        return claims.getLongValue("exp") > System.currentTimeMillis() / 1000 ? claims : null;
    }
}
