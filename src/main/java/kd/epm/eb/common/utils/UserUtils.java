package kd.epm.eb.common.utils;

import kd.bos.context.RequestContext;

/**
 * The signed-in user of the current request.
 */
public class UserUtils {

    private UserUtils() {
    }

    /**
     * Each call reads the current request context again; nothing is cached.
     */
    public static Long getUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
