// Stand-in for the HTTP client's request (com.dvx.net): it can't be had here. A POST of form
// parameters; params() copies the map, so the caller may reuse its own.
package com.dvx.net.request;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class HttpRequest extends BaseRequest {
    private Map<String, String> params = new HashMap<>();

    public HttpRequest params(Map<String, String> params) {
        this.params = new HashMap<>(params);
        return this;
    }

    /** The params URL-encoded as k=v&... */
    public String body() throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (sb.length() > 0) sb.append('&');
            sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
        }
        return sb.toString();
    }
}
