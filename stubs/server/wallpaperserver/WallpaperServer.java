// Stand-in for the online gallery's wallpaper server, which can't be had here; see README, stubs/.
package wallpaperserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Lists and serves the pictures of a folder, as the app's online gallery expects:
 * LIST_PATH answers {"urls": [{"destination": url}, ...]}, one absolute url per picture, built
 * from the request's Host header, and each picture is served at its url and at its url + "o".
 */
public class WallpaperServer {
    public static final String LIST_PATH = "/WalletWallpaper/WalletGetPics.php";
    public static final String PICTURES_PATH = "/WalletWallpaper/pics/";

    public static HttpServer start(File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(LIST_PATH, exchange -> {
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + PICTURES_PATH;
            String urls = pictures(folder).stream().map(name -> "{\"destination\": \"" + base + name + "\"}")
                    .collect(Collectors.joining(", "));
            send(exchange, 200, "application/json", ("{\"urls\": [" + urls + "]}").getBytes(StandardCharsets.UTF_8));
        });
        server.createContext(PICTURES_PATH, exchange -> {
            String name = exchange.getRequestURI().getPath().substring(PICTURES_PATH.length());
            List<String> pictures = pictures(folder);
            // url + "o" asks for the full picture, which is the same file here.
            if (!pictures.contains(name) && name.endsWith("o")) {
                name = name.substring(0, name.length() - 1);
            }
            if (pictures.contains(name)) {
                send(exchange, 200, "image/jpeg", Files.readAllBytes(new File(folder, name).toPath()));
            } else {
                send(exchange, 404, "text/plain", "no such picture".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        return server;
    }

    private static List<String> pictures(File folder) {
        String[] names = folder.list((dir, name) -> name.toLowerCase().matches(".*\\.(jpe?g|png)"));
        return names == null ? List.of() : Arrays.stream(names).sorted().collect(Collectors.toList());
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        File folder = new File(args.length > 0 ? args[0] : "stubs/wallpapers");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
        start(folder, port);
        System.out.println("Serving " + folder + " at http://127.0.0.1:" + port + LIST_PATH);
    }
}
