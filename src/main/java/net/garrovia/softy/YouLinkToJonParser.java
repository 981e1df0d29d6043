/*
 * Runs a video-site search for a phrase and turns the result page into a JSON list of songs.
 * startEngine passes the phrase to PrepearePhrase, which builds the search URL and fetches the
 * page through downloadHtml. allLinks then scans every anchor in that HTML, keeps watch links, and
 * uses getHref and getSongTitle to fill a ModelSong for each one. getJsonFromArr wraps the list
 * under a songs key. Every method is static and works only on its arguments and YOU_URL, so calls
 * share no state.
 */
package net.garrovia.softy;

import android.annotation.SuppressLint;
import android.text.Html;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("DefaultLocale")
public class YouLinkToJonParser {

    // The setting softy.search.url points the search at another server, such as the stand-in in stubs/.
    final static String YOU_URL = System.getProperty("softy.search.url", "https://www.youtube.com/results?search_query=");

    @SuppressLint("DefaultLocale")
    public static String PrepearePhrase(String youSearchTerm) throws IOException {

        // If encoding throws, youLINK stays "" and that is what downloadHtml receives.
        String youLINK = "";

        try {
            // Form encoding turns a phrase like rock & roll into rock+%26+roll after
            // search_query=.
            youLINK = YOU_URL + URLEncoder.encode(youSearchTerm, "UTF-8");
            Log.d("SelectedItem", youLINK);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return downloadHtml(youLINK);
    }

    /**
     * Returns the whole response body as one string, or "" when any step throws; readLine strips
     * line breaks, so lines are joined with no separator.
     */
    public static String downloadHtml(String myUrl) {
        StringBuilder sb = null;
        HttpURLConnection conn = null;
        try {
            URL url = new URL(myUrl);
            conn = (HttpURLConnection) url.openConnection();
            // Both timeouts are in milliseconds, so each waits up to 18 seconds.
            conn.setReadTimeout(18000);
            conn.setConnectTimeout(18000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);

            conn.addRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_10_2) AppleWebKit/537.36(KHTML, like Gecko) Chrome/51.0.2704.84 Safari/537.36");
            conn.connect();

            int resp = conn.getResponseCode();
            Log.d("resp", Integer.toString(resp));
            Log.d("agent", System.getProperty("http.agent"));

            // getInputStream throws for error statuses such as 404, so the catch runs, sb stays
            // null and "" is returned.
            InputStream is = conn.getInputStream();

            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line;
            sb = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            is.close();

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            // Runs after both success and failure.
            if (conn != null) {
                conn.disconnect();
            }
        }
        // Nothing was read when the request failed early
        if (sb == null) {
            sb = new StringBuilder();
        }
        Log.d("fak", sb.toString());
        return sb.toString();
    }

    /**
     * Takes a search phrase and returns JSON; a failed download gives "", which has no anchors, so
     * the songs array comes back empty.
     */
    public static String startEngine(String searchPhrase) {

        String youPage = null;

        try {
            youPage = PrepearePhrase(searchPhrase);
        } catch (IOException e) {
            e.printStackTrace();
        }

        ArrayList<ModelSong> songs = allLinks(youPage);

        return getJsonFromArr(songs);
    }

    public static ArrayList<ModelSong> allLinks(String HTMLPage) {

        // With DOTALL, the non-greedy .+? spans line breaks but stops at the nearest </a>, so each
        // match is one anchor with its inner markup.
        Pattern anchorPattern = Pattern.compile("(<a[^>]+>.+?<\\/a>)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        Matcher matcher = anchorPattern.matcher(HTMLPage);

        ArrayList<String> anchors = new ArrayList<String>();
        ArrayList<ModelSong> songLinks = new ArrayList<ModelSong>();

        while (matcher.find()) anchors.add(matcher.group());

        for (String s : anchors) {
            // When the anchor begins with this href, split(" ")[1] is the whole href attribute,
            // and a value such as /watch?v=abc&list=xyz is dropped as a playlist link.
            if (s.toLowerCase().contains("<a href=\"/watch?v=") &&
                    !s.split(" ")[1].toLowerCase().contains("list")) {

                String songLink = getHref(s);
                String songName = getSongTitle(s);

                if (!songLink.isEmpty() && !songName.isEmpty()) {
                    ModelSong song = new ModelSong();
                    song.setSongLink(songLink);
                    song.setSongName(songName);
                    // The title doubles as the search phrase, which is renamed SearchPrase in the
                    // JSON.
                    song.setSongPhrases(songName);
                    song.setSongCount("");
                    songLinks.add(song);
                }
            }
        }

        Log.d("jsonstr", getJsonFromArr(songLinks));

        return songLinks;
    }

    private static String getHref(String s) {
        String link = "";
        int start = 0, length = 0;

        try {
            // Skips the six characters of href=" so start lands on the link's first character; a path
            // with no closing quote makes substring throw, which returns "".
            start = s.indexOf("href=") + 6;
            length = s.substring(start).indexOf("\"");
            link = s.substring(start, start + length);
            return "https://www.youtube.com" + link;

        } catch (Exception ex) {
            System.out.println(" get link exception: " + ex.getMessage());
            return "";
        }

    }

    private static String getSongTitle(String s) {
        int start = 0, length = 0;
        String title = "";

        try {
            // Skips the seven characters of title="; an anchor with no title, or a failure, gives "",
            // so allLinks drops the anchor.
            start = s.indexOf("title=") + 7;
            // A missing title= makes indexOf return -1 and start 6, so any value below 7 means no
            // title.
            if (start < 7) return "";
            length = s.substring(start).indexOf("\"");
            title = s.substring(start, start + length);

        } catch (Exception ex) {

            System.out.println(" get title exception: " + ex.getMessage());
        }

        // Decodes HTML entities in the title, such as &amp; to &.
        return Html.fromHtml(title).toString();

    }

    /**
     * Serializes the list under a songs key with pretty printing and HTML escaping off, so & and <
     * in titles stay literal; any failure returns "".
     */
    public static String getJsonFromArr(ArrayList<ModelSong> songLinks) {

        String myjsonString = "";

        try {
            JsonObject jsonOBJ = new JsonObject();

            Gson gson = new GsonBuilder()
                    .setPrettyPrinting().disableHtmlEscaping().create();

            // TypeToken keeps the generic element type, so Gson serializes the list through
            // ModelSong's fields.
            Type listType = new TypeToken<List<ModelSong>>() {
            }.getType();

            JsonElement listAsJsonArray = gson.toJsonTree(songLinks,
                    listType);

            jsonOBJ.add("songs", listAsJsonArray);

            myjsonString = gson.toJson(jsonOBJ);

            // Rename keys to the names the consumer expects
            myjsonString = myjsonString.replaceAll("songLink", "SongLink");
            // The renames act on the finished text, so the field names in ModelSong stay
            // unchanged.
            myjsonString = myjsonString.replaceAll("songPhrases", "SearchPrase");

        } catch (Exception ex) {
            System.out.println(" getJsonFromArr: " + ex.getMessage());
        }

        return myjsonString;
    }

}
