// Stand-in for the HTTP client's request base (com.dvx.net): it can't be had here. Holds the URL.
package com.dvx.net.request;

public class BaseRequest {
    private String url;

    public BaseRequest url(String url) {
        this.url = url;
        return this;
    }

    public String getUrl() {
        return url;
    }
}
