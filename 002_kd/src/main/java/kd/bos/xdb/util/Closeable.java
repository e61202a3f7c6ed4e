/*
 * An AutoCloseable whose close throws no checked exception, so try-with-resources needs no catch.
 */
package kd.bos.xdb.util;

public interface Closeable extends AutoCloseable {

    @Override
    public void close();

}
