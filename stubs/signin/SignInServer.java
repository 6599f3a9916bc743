// Stand-in for the outside HTTPS servers the sign-in code and the provider lookup talk to: the OAuth 2 token
// and profile endpoints of Microsoft (login.live.com, apis.live.net), Google (oauth2.googleapis.com,
// www.googleapis.com), Yandex (oauth.yandex.com, passport.yandex.com, login.yandex.ru) and Yahoo/AOL
// (api.login.yahoo.com), the token endpoint of Mail.ru (connect.mail.ru), and Thunderbird's autoconfig server
// (autoconfig.thunderbird.net). Not a real server of any of them: it listens on 127.0.0.1:443, and the JVM
// reaches it under those names through stubs/hosts (-Djdk.net.hosts.file) and trusts it through the keystore
// the build makes (-Djavax.net.ssl.trustStore, which it also uses as its own key store).
// Its answers are worked out from the request: the code "code-<address>" gives the access token
// "at-<address>" and the refresh token "rt-<address>" (expires_in 3600); "rt-<address>" gives a new
// "at-<address>"; a profile request with "Bearer at-<address>" answers <address> in the field its caller
// reads. Anything else gets 400 (token) or 401 (profile) with an error JSON. Autoconfig files come from
// stubs/autoconfig/<domain>.xml, and /v1.1/ lists them; other domains get 404.
package signin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SignInServer {

    private static final Pattern ADDRESS = Pattern.compile("[A-Za-z0-9._-]+@[A-Za-z0-9.-]+");
    private static HttpsServer server;

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    answer(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.split(":")[0];
        String path = exchange.getRequestURI().getPath();
        boolean post = "POST".equals(exchange.getRequestMethod());
        Map<String, String> form = readForm(exchange);
        String where = host + path;

        if (post && (where.equals("login.live.com/oauth20_token.srf")
                || where.equals("oauth2.googleapis.com/token")
                || where.equals("oauth.yandex.com/token")
                || where.equals("api.login.yahoo.com/oauth2/get_token")
                || where.equals("connect.mail.ru/oauth/token"))) {
            token(exchange, form, form.get("code"));
        } else if (!post && where.equals("apis.live.net/v5.0/me")) {
            profile(exchange, "{\"emails\":{\"account\":\"%s\"}}");
        } else if (!post && where.equals("www.googleapis.com/oauth2/v2/userinfo")) {
            profile(exchange, "{\"email\":\"%s\"}");
        } else if (!post && where.equals("api.login.yahoo.com/openid/v1/userinfo")) {
            profile(exchange, "{\"email\":\"%s\"}");
        } else if (!post && (where.equals("login.yandex.ru/info") || where.equals("passport.yandex.com/profile"))) {
            profile(exchange, "{\"default_email\":\"%s\"}");
        } else if (where.equals("autoconfig.thunderbird.net/v1.1/")) {
            // the directory listing: a link to each domain of stubs/autoconfig (Providers.getProvidersRemote reads it)
            StringBuilder listing = new StringBuilder("<html><body>\n");
            for (String name : new File("stubs/autoconfig").list()) {
                String domain = name.replaceAll("\\.xml$", "");
                listing.append("<a href=\"").append(domain).append("\">").append(domain).append("</a>\n");
            }
            send(exchange, 200, "text/html; charset=utf-8", listing.append("</body></html>").toString());
        } else if (!post && host.equals("autoconfig.thunderbird.net") && path.startsWith("/v1.1/")) {
            File file = new File("stubs/autoconfig", path.substring("/v1.1/".length()) + ".xml");
            if (file.isFile()) {
                send(exchange, 200, "text/xml; charset=utf-8", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain; charset=utf-8", "Not Found");
            }
        } else {
            send(exchange, 404, "text/plain; charset=utf-8", "Not Found");
        }
    }

    /**
     * authorization_code: "code-<address>"; refresh_token: "rt-<address>".
     */
    private static void token(HttpExchange exchange, Map<String, String> form, String code) throws IOException {
        String address;
        if ("refresh_token".equals(form.get("grant_type"))) {
            address = addressOf(form.get("refresh_token"), "rt-");
        } else {
            address = addressOf(code, "code-");
        }
        if (address == null) {
            send(exchange, 400, "application/json; charset=utf-8", "{\"error\":\"invalid_grant\",\"error_description\":\"unknown code or refresh token\"}");
            return;
        }
        send(exchange, 200, "application/json; charset=utf-8", "{\"access_token\":\"at-" + address + "\",\"refresh_token\":\"rt-" + address
                + "\",\"expires_in\":3600,\"token_type\":\"Bearer\"}");
    }

    private static void profile(HttpExchange exchange, String json) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String address = authorization != null && authorization.startsWith("Bearer ") ? addressOf(authorization.substring(7), "at-") : null;
        if (address == null) {
            send(exchange, 401, "application/json; charset=utf-8", "{\"error\":\"invalid_token\"}");
            return;
        }
        send(exchange, 200, "application/json; charset=utf-8", String.format(json, address));
    }

    private static String addressOf(String value, String prefix) {
        if (value == null || !value.startsWith(prefix)) {
            return null;
        }
        String address = value.substring(prefix.length());
        return ADDRESS.matcher(address).matches() ? address : null;
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
