/*
 * Turns any object into JSON text by handing it to the platform's SerializationUtils.
 */
package kd.epm.eb.common.utils;

import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * JSON text of objects.
 */
public class JSONUtils {

    private JSONUtils() {
    }

    public static String toString(Object value) {
        return SerializationUtils.toJsonString(value);
    }
}
