// Stand-in for the host platform: one plug-in web API request.
package kd.bos.entity.api;

import java.util.Map;

public class WebApiContext {
    private final Map<String, String> requestHeaders;
    private final Map<String, Object> data;

    public WebApiContext(Map<String, String> requestHeaders, Map<String, Object> data) {
        this.requestHeaders = requestHeaders;
        this.data = data;
    }

    public Map<String, String> getRequestHeaders() {
        return requestHeaders;
    }

    public Map<String, Object> getData() {
        return data;
    }
}
