// Stand-in for the host platform: the signed-in session of the current request.
package kd.bos.context;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();
    private final long userId;
    private final String userName;
    private final String api3rdAppId;
    private final String clientFullContextPath;

    public RequestContext(long userId, String userName, String api3rdAppId, String clientFullContextPath) {
        this.userId = userId;
        this.userName = userName;
        this.api3rdAppId = api3rdAppId;
        this.clientFullContextPath = clientFullContextPath;
    }

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static void set(RequestContext context) {
        CURRENT.set(context);
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public long getCurrUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getApi3rdAppId() {
        return api3rdAppId;
    }

    public String getClientFullContextPath() {
        return clientFullContextPath;
    }
}
