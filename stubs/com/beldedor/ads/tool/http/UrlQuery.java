// Stand-in for the ad tool library's query builder: the library can't be had here. toString()
// gives the added params URL-encoded as k=v&k=v.
package com.beldedor.ads.tool.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class UrlQuery {

    private final Map<String, Object> params = new LinkedHashMap<String, Object>();

    public UrlQuery addParams(Map<String, Object> more) {
        params.putAll(more);
        return this;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, Object> e : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}
