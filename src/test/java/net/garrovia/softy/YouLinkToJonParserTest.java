/*
 * Tests the parser end to end against a local search-page server and directly on hand-written
 * HTML. The class setup picks a free port, sets the "softy.search.url" property to point at it,
 * and starts stubs/SearchPageStub.java as a separate JVM. Each test compares results as "link
 * title" strings built by songs, or as exact JSON text.
 */
package net.garrovia.softy;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YouLinkToJonParserTest {

    static Process standIn;
    static String site;

    // Starts the stand-in of the video site (stubs/) and points the search at it before the parser loads.
    @BeforeClass
    public static void startStandIn() throws Exception {
        int port;
        // Port 0 lets the OS choose a free port. The socket is closed right away, so the server
        // can bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        site = "http://127.0.0.1:" + port;
        System.setProperty("softy.search.url", site + "/results?search_query=");
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        // The stub runs as a single-file source program under this JDK's java launcher. Its path
        // is relative, so tests must start from the project root.
        standIn = new ProcessBuilder(java, "stubs/SearchPageStub.java", "" + port).inheritIO().start();
        // Polls every 100 ms, up to 300 tries (about 30 s). If the server never answers, the
        // method still returns and the tests fail on connection.
        for (int i = 0; i < 300; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopStandIn() {
        // Ends the child JVM so the server does not outlive the test run.
        standIn.destroy();
    }

    // Each song of the JSON as "link title".
    static List<String> songs(String json) {
        List<String> songs = new ArrayList<>();
        // Expects a top-level object with a "songs" array; note the key "SongLink" has a capital
        // S.
        for (JsonElement song : JsonParser.parseString(json).getAsJsonObject().getAsJsonArray("songs")) {
            songs.add(song.getAsJsonObject().get("SongLink").getAsString() + " "
                    + song.getAsJsonObject().get("songName").getAsString());
        }
        return songs;
    }

    @Test
    public void searchReturnsTheMatchingVideosOfTheSite() {
        // The stub keeps only titles containing every query word case-insensitively, so "Songs"
        // matches "song".
        assertEquals(List.of("https://www.youtube.com/watch?v=v0000000004 Rock & Roll \"Love\" Song",
                        "https://www.youtube.com/watch?v=v0000000005 Silly Love Songs"),
                songs(YouLinkToJonParser.startEngine("love song")));
    }

    @Test
    public void allLinksKeepsTitledWatchLinksOnly() {
        // Only two anchors should survive: the playlist link with &list, the channel link and the
        // untitled thumbnail link are expected to be dropped. &amp; in the title decodes to &.
        String page = "<div><a href=\"/watch?v=a1\" class=\"x\" title=\"Tom &amp; Jerry\">Tom</a>"
                + "<a href=\"/watch?v=p1&amp;list=PL9\" title=\"A playlist\">P</a>"
                + "<a href=\"/channel/c1\" title=\"A channel\">C</a>"
                + "<a href=\"/watch?v=thumb\" class=\"t\"><img src=\"a.jpg\"></a>"
                + "<a href=\"/watch?v=b2\" title=\"Second\">2</a></div>";
        assertEquals(List.of("https://www.youtube.com/watch?v=a1 Tom & Jerry",
                        "https://www.youtube.com/watch?v=b2 Second"),
                songs(YouLinkToJonParser.getJsonFromArr(YouLinkToJonParser.allLinks(page))));
    }

    @Test
    public void jsonHasTheConsumersKeysPrettyAndUnescaped() {
        String page = "<a href=\"/watch?v=a1\" title=\"Tom &amp; Jerry's &lt;3\">Tom</a>";
        // Pins two-space pretty printing and decoded entities left unescaped in JSON. SearchPrase
        // repeats the title and songCount is empty.
        assertEquals("{\n  \"songs\": [\n    {\n"
                        + "      \"SongLink\": \"https://www.youtube.com/watch?v=a1\",\n"
                        + "      \"songName\": \"Tom & Jerry's <3\",\n"
                        + "      \"SearchPrase\": \"Tom & Jerry's <3\",\n"
                        + "      \"songCount\": \"\"\n    }\n  ]\n}",
                YouLinkToJonParser.getJsonFromArr(YouLinkToJonParser.allLinks(page)));
    }

    @Test
    public void downloadJoinsThePageIntoOneLineOrGivesNothing() {
        // The stub's page has line breaks; the expected string shows they are removed.
        assertEquals("<html><body></body></html>",
                YouLinkToJonParser.downloadHtml(site + "/results?search_query=nothing"));
        // Port 1 on loopback normally refuses connections; the failure must give "" rather than
        // throw.
        assertEquals("", YouLinkToJonParser.downloadHtml("http://127.0.0.1:1/"));
    }
}
