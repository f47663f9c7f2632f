// Stand-in for the recommended-ad server's routes (the server itself can't be had here). Both hosts
// (global and China) answer hutui_ads with the list in recommend/hutui_ads.json and video_ads with the
// config of the ad named by __ad_id in recommend/video_ads.json, AvidDecode-encoded; each ad's
// resource is the zip of its folder under recommend/games/, and the list's resourceSize is its length.
package standin.adserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RecommendedAdRoutes {

    private static final File DIR = new File("stubs/standin/adserver/recommend");

    private static final Pattern AD_ID = Pattern.compile("(?:^|&)__ad_id=([^&]*)");

    public static void install(AdServer server) {
        for (String host : new String[] {"ads-api.global.example", "ads-api.china.example"}) {
            server.route(host + "/hutui_ads", request -> AdServer.encoded(list()));
            server.route(host + "/video_ads", request -> {
                Matcher m = AD_ID.matcher(request.query);
                JSONObject config = m.find() ? read("video_ads.json").optJSONObject(m.group(1)) : null;
                return config == null ? null : AdServer.encoded(config);
            });
        }
        server.route("recommend-res.example/", request -> resource(request.path.substring(1).replace(".zip", "")));
    }

    /** The list the server answers, decoded. */
    public static JSONObject list() throws IOException {
        try {
            JSONObject list = read("hutui_ads.json");
            JSONArray ads = list.getJSONArray("ads");
            for (int i = 0; i < ads.length(); i++) {
                JSONObject ad = ads.getJSONObject(i);
                ad.put("resourceSize", String.valueOf(resource(ad.getString("resourceName")).length));
            }
            return list;
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** The zip of the game folder recommend/games/name, or null when there is none. */
    private static byte[] resource(String name) throws IOException {
        return AdServer.zip(new File(DIR, "games/" + name));
    }

    private static JSONObject read(String name) throws IOException {
        try {
            return new JSONObject(new String(Files.readAllBytes(new File(DIR, name).toPath()), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
