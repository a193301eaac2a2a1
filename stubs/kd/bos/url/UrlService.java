// Stand-in for the host platform: file URLs are relative to the session's client context path.
package kd.bos.url;

import kd.bos.context.RequestContext;

public class UrlService {
    public static String getAttachmentFullUrl(String path) {
        return RequestContext.get().getClientFullContextPath() + path;
    }
}
