/** Stand-in for the kd.bos platform's RequestContext: the current user, read from system property kd.user.id (default 1). */
package kd.bos.context;

public class RequestContext {

    private final String userId;

    private RequestContext(String userId) {
        this.userId = userId;
    }

    public static RequestContext get() {
        return new RequestContext(System.getProperty("kd.user.id", "1"));
    }

    public String getUserId() {
        return userId;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId.trim());
    }
}
