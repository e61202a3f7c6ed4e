/*
 * File storage addressed by url strings, with operations to create, open, test for and delete
 * files and directories.
 */
package kd.bos.algo.storage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A store of files by url, each with a timeout in milliseconds.
 */
public interface FileSystemStorage {

    /**
     * The timeout is passed through to the implementation, and only the create calls take one.
     */
    boolean createDirectory(String url, long timeout) throws IOException;

    OutputStream create(String url, long timeout) throws IOException;

    InputStream open(String url) throws IOException;

    boolean exists(String url) throws IOException;

    boolean delete(String url) throws IOException;

    String getName();
}
