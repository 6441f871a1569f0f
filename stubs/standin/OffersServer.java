/*
 * Stand-in for the co-registration offers API (an ad service that can't be had here), reached at
 * the URL the code names, https://api.offers-service.example/rest/offers/coreg, through a JVM hosts
 * file that sends that name to this machine. It serves TLS with the key and self-signed certificate
 * for that name that the build makes with keytool (target/offers-tls.p12, password "standin"); the
 * tests trust that certificate.
 *   GET /rest/offers/coreg?cid=&at=&...  for a campaign (cid and token) listed in
 *   campaigns.properties beside it: 200 with the URL-encoded JSON of its landing pages
 *   (confirmURI, continueURI, each carrying the request's cid); for any other: 404.
 * Run on its own: java standin.OffersServer [port] (default 443, which needs root).
 */
package standin;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The constructor does everything in order: it loads the campaign table from the classpath, builds
 * the TLS context from the keystore file and binds to loopback only. It then starts serving at
 * once, so a new instance is already listening, and stop() closes it without delay. The handler
 * splits the raw query itself, so a repeated parameter keeps its last value and a name without "="
 * maps to an empty string.
 */
public class OffersServer {

    static final String PAGES = "http://api.offers-service.example/mobileapp/";

    private final HttpsServer server;
    private final Properties campaigns = new Properties();

    public OffersServer(int port) throws IOException {
        campaigns.load(OffersServer.class.getResourceAsStream("campaigns.properties"));
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server.createContext("/rest/offers/coreg", exchange -> {
            try {
                Map<String, String> query = new HashMap<String, String>();
                String raw = exchange.getRequestURI().getRawQuery();
                for (String pair : raw == null ? new String[0] : raw.split("&")) {
                    String[] nameValue = pair.split("=", 2);
                    query.put(URLDecoder.decode(nameValue[0], "UTF-8"),
                            nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
                }
                String cid = query.get("cid");
                String token = query.get("at");
                byte[] body;
                if (cid != null && token != null && token.equals(campaigns.getProperty(cid))) {
                    String encodedCid = URLEncoder.encode(cid, "UTF-8");
                    String json = "{\"confirmURI\":\"" + PAGES + "confirm.do?cid=" + encodedCid
                            + "\",\"continueURI\":\"" + PAGES + "continue.do?cid=" + encodedCid + "\"}";
                    body = URLEncoder.encode(json, "UTF-8").getBytes("UTF-8");
                    exchange.sendResponseHeaders(200, body.length);
                } else {
                    body = "No offer for this campaign".getBytes("UTF-8");
                    exchange.sendResponseHeaders(404, body.length);
                }
                OutputStream out = exchange.getResponseBody();
                out.write(body);
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    private static SSLContext tls() throws IOException {
        char[] password = "standin".toCharArray();
        try (InputStream in = new FileInputStream("target/offers-tls.p12")) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, password);
            KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            managers.init(keys, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(managers.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        new OffersServer(port);
        System.out.println("Offers stand-in listening on 127.0.0.1:" + port);
    }
}
