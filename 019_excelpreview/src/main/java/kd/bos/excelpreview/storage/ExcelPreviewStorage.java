/*
 * Stores, reads and removes cached byte content by string key, with a timeout given on each write.
 */
package kd.bos.excelpreview.storage;

import java.io.InputStream;

/**
 * storage interface
 *
 *
 */
public interface ExcelPreviewStorage {

    InputStream getInputStream(String key);

    void storage(String key, InputStream in, int timeOut);

    void remove(String key);
}
