// Stand-in of the video site's search page, on loopback, for tests and tries on this machine.
// Start it from the project's root: java stubs/SearchPageStub.java PORT
// GET /results?search_query=Q answers a page with one watch link for each video of stubs/videos.txt
// (id, tab, title) whose title holds every word of Q, case-insensitive.
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public class SearchPageStub {

    public static void main(String[] args) throws IOException {
        List<String> videos = Files.readAllLines(Paths.get("stubs", "videos.txt"));
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/results", exchange -> {
            String phrase = "";
            String query = exchange.getRequestURI().getRawQuery();
            for (String param : query == null ? new String[0] : query.split("&")) {
                if (param.startsWith("search_query=")) {
                    phrase = URLDecoder.decode(param.substring(13), StandardCharsets.UTF_8);
                }
            }
            StringBuilder page = new StringBuilder("<html><body>\n");
            for (String video : videos) {
                String[] v = video.split("\t", 2);
                if (holdsAllWords(v[1], phrase)) {
                    String title = escape(v[1]);
                    page.append("<a href=\"/watch?v=").append(v[0]).append("\" title=\"").append(title)
                            .append("\">").append(title).append("</a>\n");
                }
            }
            byte[] body = page.append("</body></html>\n").toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    static boolean holdsAllWords(String title, String phrase) {
        for (String word : phrase.toLowerCase().split("\\s+")) {
            if (!title.toLowerCase().contains(word)) return false;
        }
        return true;
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
