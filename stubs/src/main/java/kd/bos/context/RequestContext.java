// Stand-in for the host platform: the request context, holding the signed-in user.
package kd.bos.context;

/**
 * The current request's context. One context for the process; a caller sets the user as a
 * sign-in would.
 */
public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    private long currUserId;

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }
}
