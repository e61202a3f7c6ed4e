/*
 * Stores files under a base directory on local disk, which the no-arg constructor picks
 * round-robin from the configured comma-separated temp directories. Each url is resolved as base +
 * "/" + url and normalized before use. Urls given to create or createDirectory are recorded so
 * that close can delete them recursively, and the created paths are also marked for deletion at
 * JVM exit.
 */
package kd.bos.algo.storage.local;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.config.AlgoConfiguration;
import kd.bos.algo.storage.FileSystemStorage;

import org.apache.commons.io.FilenameUtils;

public class LocalStorage implements FileSystemStorage, AutoCloseable {
    private static int index = 0;
    private static String[] tempDirs = AlgoConfiguration.IO_TMP_DIRS.getString().split(",");
    private String baseFilePath = null;
    private final Set<String> createdUrls = new HashSet<String>();

    public LocalStorage() {
        this(getBaseFilePath());
    }
    
    private static String getBaseFilePath() {
        // Successive no-arg instances cycle through the directories: with "a,b" configured they
        // get a, b, a, and so on.
        return tempDirs[index++ % tempDirs.length];
    }

    public LocalStorage(String baseFilePath) {
        super();
        this.baseFilePath = baseFilePath;
        // The base directory is created up front; mkdirs returning false because it already exists
        // is ignored.
        File baseFile = new File(FilenameUtils.normalize(baseFilePath));
        baseFile.mkdirs();
    }

    @Override
    public boolean createDirectory(String url, long timeout) throws IOException {
        // Recorded before the directory is made, so close also tries to delete urls whose creation
        // failed.
        createdUrls.add(url);
        String fullPath = baseFilePath + "/" + url;
        File file = new File(FilenameUtils.normalize(fullPath));
        boolean r = file.mkdirs();
        // At exit the JVM can remove a directory only if it is empty by then.
        file.deleteOnExit();
        return r;
    }

    @Override
    public OutputStream create(String url, long timeout) throws IOException {
        createdUrls.add(url);
        String fullPath = baseFilePath + "/" + url;
        File file = new File(FilenameUtils.normalize(fullPath));
        // Creates parent directories so a nested url such as "a/b/c" can be written without
        // calling createDirectory first.
        file.getParentFile().mkdirs();
        file.deleteOnExit();
        return new BufferedOutputStream(new FileOutputStream(file));
    }

    @Override
    public InputStream open(String url) throws IOException {
        String fullPath = baseFilePath + "/" + url;
        // FileInputStream throws FileNotFoundException when the path is absent.
        return new BufferedInputStream(new FileInputStream(FilenameUtils.normalize(fullPath)));
    }

    @Override
    public boolean exists(String url) {
        String fullPath = baseFilePath + "/" + url;
        File file = new File(FilenameUtils.normalize(fullPath));
        return file.exists();
    }

    @Override
    public boolean delete(String url) {
        String fullPath = baseFilePath + "/" + url;
        File file = new File(FilenameUtils.normalize(fullPath));
        return delete(file);
    }
    
    private boolean delete(File file) {
        // Deletes children first because File.delete fails on a non-empty directory; the return
        // value reflects only the top-level file.
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                delete(child);
            }
        }
        return file.delete();
    }

    @Override
    public String getName() {
        return "localfile";
    }

    /**
     * Removes the files and directories created by this instance, leaving the base directory, which
     * can be shared with other instances that got the same temp directory.
     */
    @Override
    public void close() throws Exception {
        for (String url : createdUrls) {
            delete(url);
        }
        createdUrls.clear();
    }

}
