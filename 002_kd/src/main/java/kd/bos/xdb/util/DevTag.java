package kd.bos.xdb.util;

/*
 * Tag for developer
 */

public final class DevTag {

    /**
     * Intentionally empty, so calling it does nothing at runtime.
     */
    public static void expandArrayParameters() {

    }

}
