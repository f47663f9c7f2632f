// The video ad server's routes on the stand-in (AdServer): the config and the ad come from the
// files under video/; the reports are taken and answered with an empty 200.
package standin.adserver;

import java.nio.file.Files;
import java.nio.file.Paths;

public final class VideoAdRoutes {
    public static final String HOST = "video-api.example";

    private VideoAdRoutes() {
    }

    public static void install(AdServer server) {
        server.route(HOST + "/v1/config", r -> Files.readAllBytes(Paths.get("stubs/standin/adserver/video/config.json")))
                .route(HOST + "/v1/ad", r -> Files.readAllBytes(Paths.get("stubs/standin/adserver/video/ad.json")))
                .route(HOST + "/v1/report/", r -> new byte[0]);
    }
}
