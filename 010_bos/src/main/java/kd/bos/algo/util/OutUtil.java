/*
 * Returns the JVM's standard output stream, System.out, to callers.
 */
package kd.bos.algo.util;

import java.io.PrintStream;

public class OutUtil {

    public static PrintStream getSystemOut() {
        return System.out;
    }

}
