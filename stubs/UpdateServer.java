/*
 * Stand-in for the game's update server, which can't be had here: a plain HTTP server that
 * answers the game's update check (the form field act=version, POSTed to .../server.php) with
 * "version=VERSION|link=LINK" in cp1251, the version and link given at its start.
 * Start: java stubs/UpdateServer.java PORT VERSION LINK
 * The game keeps its own serverUrl; its JVM reaches this server as its HTTP proxy
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so the request's target is the full URL.
 */
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;

public class UpdateServer {

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(
            new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String form = new String(exchange.getRequestBody().readAllBytes(), "ISO-8859-1");
            byte[] body = new byte[0];
            if (exchange.getRequestURI().getPath().endsWith("/server.php")
                    && Arrays.asList(form.split("&")).contains("act=version")) {
                body = ("version=" + args[1] + "|link=" + args[2]).getBytes("windows-1251");
            }
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("Update server stand-in on 127.0.0.1:" + args[0]);
    }
}
