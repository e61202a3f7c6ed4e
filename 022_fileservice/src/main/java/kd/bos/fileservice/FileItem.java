/*
 * Carries one upload: a display name, the target path and an open content stream, plus a flag
 * asking for a new file when the target exists. The item owns the stream until close releases it.
 */
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;

/**
 * A file to upload: display name, target path (file name included) and content.
 */
public class FileItem {
    private final String fileName;
    private final String path;
    private final InputStream inputStream;
    /**
     * False unless set.
     */
    private boolean createNewFileWhenExists;

    public FileItem(String fileName, String path, InputStream inputStream) {
        this.fileName = fileName;
        this.path = path;
        this.inputStream = inputStream;
    }

    public String getFileName() {
        return fileName;
    }

    public String getPath() {
        return path;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public boolean isCreateNewFileWhenExists() {
        return createNewFileWhenExists;
    }

    public void setCreateNewFileWhenExists(boolean createNewFileWhenExists) {
        this.createNewFileWhenExists = createNewFileWhenExists;
    }

    /**
     * Closes the content stream; may be called more than once.
     */
    public void close() {
        // A null stream is allowed; close then does nothing.
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                // already closed or unreadable: nothing left to release
            }
        }
    }
}
