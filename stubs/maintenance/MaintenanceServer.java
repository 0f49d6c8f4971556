/*
 * Stand-in for the maintenance web service, which can't be reached from here. It answers
 * GET /20ans/webserv_api.php?appID=ID with {"under_maintenance": n}, n being what its operator set
 * for ID in the state file (lines ID=n, read again at each request; 0 when unset), and 404 to
 * anything else. It listens on this machine only.
 *
 * Run: java stubs/maintenance/MaintenanceServer.java PORT STATE_FILE
 * and start the app with -Dprinorix.mainUrlPrefix=http://127.0.0.1:PORT/
 */
package maintenance;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public final class MaintenanceServer {
    static final String PATH = "/20ans/webserv_api.php";

    /** Starts the server on PORT (0: any free port) of the loopback address. */
    public static HttpServer start(int port, Path stateFile) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            URI uri = exchange.getRequestURI();
            String query = uri.getRawQuery();
            int status = 404;
            String body = "not found";
            if (exchange.getRequestMethod().equals("GET") && uri.getPath().equals(PATH)
                    && query != null && query.startsWith("appID=")) {
                String appId = URLDecoder.decode(query.substring("appID=".length()), StandardCharsets.UTF_8);
                Properties state = new Properties();
                if (Files.exists(stateFile)) {
                    try (Reader reader = Files.newBufferedReader(stateFile)) {
                        state.load(reader);
                    }
                }
                status = 200;
                body = "{\"under_maintenance\": " + state.getProperty(appId, "0").trim() + "}";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("maintenance stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }
}
