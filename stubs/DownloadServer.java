/*
 * Stand-in for the servers that can't be had here: GitHub's latest-release endpoint of yt-dlp and
 * the video sites. It serves the files of one folder on 127.0.0.1 only.
 *
 *   java stubs/DownloadServer.java PORT FOLDER
 *
 * GET /repos/yt-dlp/yt-dlp/releases/latest  a JSON release whose assets are the folder's files
 * GET /NAME                                  the file NAME of the folder
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.StringJoiner;

public class DownloadServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        File folder = new File(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/repos/yt-dlp/yt-dlp/releases/latest", exchange -> {
            // Unlike GitHub, whose release also has fields such as tag_name, this release holds
            // only assets with name and browser_download_url.
            StringJoiner assets = new StringJoiner(",", "{\"assets\":[", "]}");
            for (File file : folder.listFiles(File::isFile)) {
                assets.add("{\"name\":\"" + file.getName() + "\",\"browser_download_url\":\"http://127.0.0.1:"
                        + port + "/" + file.getName() + "\"}");
            }
            answer(exchange, 200, assets.toString().getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath().substring(1));
            if (file.isFile() && file.getParentFile().equals(folder)) {
                answer(exchange, 200, Files.readAllBytes(file.toPath()));
            } else {
                answer(exchange, 404, new byte[0]);
            }
        });
        server.start();
        System.out.println("DownloadServer on http://127.0.0.1:" + port + "/ serving " + folder);
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(status, head ? -1 : body.length == 0 ? -1 : body.length);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
