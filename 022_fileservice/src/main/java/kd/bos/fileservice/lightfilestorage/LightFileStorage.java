/*
 * Stores files in a local folder and maps every path given to it onto that folder. Each call
 * recomputes the root from a system property and resolves the path against it, refusing paths that
 * escape the root or point at the root itself. Upload can pick a numbered sibling name instead of
 * overwriting, and returns the stored path relative to the root. There is no ticket and no
 * connection, so close and setConfig have nothing to do.
 */
package kd.bos.fileservice.lightfilestorage;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.filestorage.spi.FileStorageConfig;
import kd.bos.filestorage.spi.FileStorageService;

/**
 * Light-weight store: files in a local folder (setting "lightfilestorage.root", default
 * java.io.tmpdir/lightfilestorage), addressed by their path under it.
 */
public class LightFileStorage implements FileStorageService {
    private static final String ROOT_KEY = "lightfilestorage.root";

    @Override
    public void setConfig(FileStorageConfig fileStorageConfig) {
        // the folder comes from its own setting
    }

    @Override
    public String upload(InputStream inputStream, String filePath, String fileName,
                         boolean isCreateNewFileWhenExists, Map<String, String> headers) throws Exception {
        // The target is the given filePath; the fileName argument is not used for it.
        Path file = resolve(filePath);
        if (isCreateNewFileWhenExists) {
            // keep the stored file: "a.txt" becomes "a(1).txt", "a(2).txt" ...
            String name = file.getFileName().toString();
            int dot = name.lastIndexOf('.');
            String base = dot > 0 ? name.substring(0, dot) : name;
            String ext = dot > 0 ? name.substring(dot) : "";
            // The first free name wins, e.g. with "a.txt" and "a(1).txt" present the file becomes
            // "a(2).txt". A name that starts with a dot, such as ".env", keeps its whole name as
            // the base and becomes ".env(1)".
            for (int i = 1; Files.exists(file); i++) {
                file = file.resolveSibling(base + "(" + i + ")" + ext);
            }
        }
        // Missing parent folders are created first, so a fresh nested path uploads without setup.
        Files.createDirectories(file.getParent());
        // When the flag is false an existing file is overwritten.
        Files.copy(inputStream, file, StandardCopyOption.REPLACE_EXISTING);
        // Returns the path under the root with forward slashes and a leading "/", e.g.
        // "/docs/a.txt"; resolve strips that slash when the path comes back.
        return "/" + root().relativize(file).toString().replace('\\', '/');
    }

    @Override
    public void download(String fullFilePath, OutputStream outputStream, String userAgent) throws Exception {
        // Files.copy does not close the caller's output stream.
        Files.copy(existing(fullFilePath), outputStream);
    }

    @Override
    public InputStream getInputStream(String fullFilePath, String userAgent) throws Exception {
        return Files.newInputStream(existing(fullFilePath));
    }

    @Override
    public void delete(String fullFilePath) throws Exception {
        // A missing file is not an error.
        Files.deleteIfExists(resolve(fullFilePath));
    }

    @Override
    public boolean exists(String fullFilePath) {
        // A directory at the path counts as absent.
        return Files.isRegularFile(resolve(fullFilePath));
    }

    @Override
    public long getFileSize(String fullFilePath) throws Exception {
        Path file = resolve(fullFilePath);
        // Returns -1 for a missing path or a directory.
        return Files.isRegularFile(file) ? Files.size(file) : -1;
    }

    @Override
    public String getTicket() {
        return null;
    }

    @Override
    public List<String> getForbiddenExtensions() {
        return Collections.emptyList();
    }

    @Override
    public void close() {
        // no connection to release
    }

    private static Path root() {
        String root = System.getProperty(ROOT_KEY);
        if (root == null || root.isEmpty()) {
            root = Paths.get(System.getProperty("java.io.tmpdir"), "lightfilestorage").toString();
        }
        // Read on every call, so a changed property applies to the next call.
        return Paths.get(root).toAbsolutePath().normalize();
    }

    /**
     * Paths that leave the folder are refused.
     */
    private static Path resolve(String path) {
        Path root = root();
        // Leading slashes or backslashes are stripped so an absolute-looking path stays under the
        // root; normalize then folds "..", e.g. "../x" lands outside the root.
        Path file = root.resolve(path.replaceFirst("^[/\\\\]+", "")).normalize();
        // An empty path or "/" resolves to the root itself and is refused like an escaping path.
        if (!file.startsWith(root) || file.equals(root)) {
            throw new KDException(BosErrorCode.fileserviceException, "Invalid file path: " + path);
        }
        return file;
    }

    private static Path existing(String path) {
        Path file = resolve(path);
        if (!Files.isRegularFile(file)) {
            throw new KDException(BosErrorCode.downloadFailed, "file not found: " + path);
        }
        return file;
    }
}
