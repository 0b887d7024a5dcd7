// Stand-in for the licence server, which can't be had here. It listens on localhost, on the port that
// url_license_1..3 in src/main/res/values/strings.xml name, prints each request's method and path,
// and refuses every key (HTTP 403). Start it with: java stubs/LicenseServer.java
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

public class LicenseServer {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
        server.createContext("/", exchange -> {
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
        });
        server.start();
        System.out.println("Licence server stand-in on http://localhost:8765/, refusing every key");
    }
}
