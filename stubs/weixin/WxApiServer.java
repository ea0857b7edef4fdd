// Stand-in for WeChat's OAuth API server (https://api.weixin.qq.com), which this machine can't
// reach; a sign-in service is not rebuilt. It answers, on 127.0.0.1:443, the three calls that
// WXFactory makes, for the one account and tokens that the run gives it. stubs/hosts points the
// name here; its certificate is the trust store that the run names (javax.net.ssl.trustStore).
package weixin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

public class WxApiServer {

    private final JSONObject account;
    private String accessToken;
    private final String refreshToken;
    private final HttpsServer server;

    /** account holds openid, unionid, nickname and the other user-info fields. */
    public WxApiServer(JSONObject account, String accessToken, String refreshToken) throws Exception {
        this.account = account;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/sns/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : (raw == null ? "" : raw).split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
        }
        boolean valid = accessToken.equals(query.get("access_token"))
                && account.optString("openid").equals(query.get("openid"));
        Object body;
        switch (exchange.getRequestURI().getPath()) {
            case "/sns/auth":
                body = valid ? Map.of("errcode", 0, "errmsg", "ok") : Map.of("errcode", 40001, "errmsg", "invalid credential");
                break;
            case "/sns/userinfo":
                // lang is ignored here; WeChat uses it to choose the language of province and
                // city.
                body = valid ? account : Map.of("errcode", 40001, "errmsg", "invalid credential");
                break;
            case "/sns/oauth2/refresh_token":
                // Only refresh_token is checked here; WeChat also requires appid and grant_type.
                if (refreshToken.equals(query.get("refresh_token"))) {
                    accessToken = UUID.randomUUID().toString();
                    body = Map.of("access_token", accessToken, "expires_in", 7200, "refresh_token", refreshToken,
                            "openid", account.optString("openid"), "scope", "snsapi_userinfo");
                } else {
                    body = Map.of("errcode", 40030, "errmsg", "invalid refresh_token");
                }
                break;
            default:
                body = Map.of("errcode", -1, "errmsg", "unknown call");
        }
        byte[] bytes = (body instanceof Map ? new JSONObject((Map) body) : body).toString().getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
