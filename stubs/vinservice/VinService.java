// Stand-in for the VIN service (https://rs.vinservice.example/Weblink2RS/vinservice/), an outside
// server that can't be had here. It serves HTTPS on 127.0.0.1:443 with a certificate issued for
// ws.vinservice.example, checks Basic credentials against the one account it is started with, and
// keeps the VINs that it receives for whoever started it.
package vinservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VinService {
    /** The VINs received, in order, across all accepted posts. */
    public final List<String> received = new CopyOnWriteArrayList<String>();

    private final String authorization;
    private final HttpsServer server;

    /** The key store holds the server's key; its path and password come from the stub.keystore setting. */
    public VinService(String customerId, String password) throws Exception {
        authorization = "Basic " + Base64.getEncoder().encodeToString((customerId + ":" + password).getBytes(StandardCharsets.UTF_8));

        char[] storePassword = "vinservice".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            keyStore.load(in, storePassword);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, storePassword);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/Weblink2RS/vinservice/auth", this::auth);
        server.createContext("/Weblink2RS/vinservice/vins", this::vins);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private boolean signedIn(HttpExchange exchange) throws IOException {
        if (authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            return true;
        }
        answer(exchange, 401);
        return false;
    }

    private void auth(HttpExchange exchange) throws IOException {
        if (signedIn(exchange)) {
            answer(exchange, 200);
        }
    }

    private void vins(HttpExchange exchange) throws IOException {
        if (!signedIn(exchange)) {
            return;
        }
        List<String> vins = new ArrayList<String>();
        try {
            JSONArray array = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("vins");
            for (int i = 0; i < array.length(); i++) {
                vins.add(array.getJSONObject(i).getString("vin"));
            }
        } catch (JSONException e) {
            answer(exchange, 400);
            return;
        }
        received.addAll(vins);
        answer(exchange, 200);
    }

    private static void answer(HttpExchange exchange, int status) throws IOException {
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }
}
