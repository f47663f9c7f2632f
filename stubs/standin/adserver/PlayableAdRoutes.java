// Stand-in for the playable ad server's routes (the server itself can't be had here). Both hosts
// (global and China) answer video_ads with the one-ad config in playable/config.json, AvidDecode-
// encoded; the ad's resource is the zip of the files in playable/space_run/, sent Base64-encoded as
// the SDK's encrypted archives are, and the config's fileSize is that length.
package standin.adserver;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class PlayableAdRoutes {

    private static final File DIR = new File("stubs/standin/adserver/playable");

    public static void install(AdServer server) {
        AdServer.Route config = request -> {
            try {
                return AdServer.encoded(config());
            } catch (JSONException e) {
                throw new IOException(e);
            }
        };
        server.route("playable-api-global.example/video_ads", config);
        server.route("playable-api-cn.example/video_ads", config);
        server.route("playable-res.example/space_run.gip", request -> resource());
    }

    /** The config the server answers, decoded. */
    public static JSONObject config() throws IOException, JSONException {
        JSONObject config = new JSONObject(new String(Files.readAllBytes(new File(DIR, "config.json").toPath()), StandardCharsets.UTF_8));
        config.getJSONArray("ads").getJSONObject(0).put("fileSize", String.valueOf(resource().length));
        return config;
    }

    /** The ad's archive as it is served. */
    public static byte[] resource() throws IOException {
        return Base64.encode(AdServer.zip(new File(DIR, "space_run")), Base64.DEFAULT);
    }
}
