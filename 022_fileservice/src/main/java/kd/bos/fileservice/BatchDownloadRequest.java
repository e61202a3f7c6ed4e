/*
 * Describes a zip to build as a tree: top-level files plus folders that hold their own files and
 * subfolders, each file giving its entry name and the url its content is read from.
 * AbstractFileService.zip walks this tree to build entry paths.
 */
package kd.bos.fileservice;

/**
 * Files and folders to pack into one zip: each file is an entry name and its storage url.
 */
public class BatchDownloadRequest {
    /**
     * Either array may be null; the zip step then skips it. Both are kept as given, without
     * copying.
     */
    private final File[] files;
    private final Dir[] dirs;

    public BatchDownloadRequest(File[] files, Dir[] dirs) {
        this.files = files;
        this.dirs = dirs;
    }

    public File[] getFiles() {
        return files;
    }

    public Dir[] getDirs() {
        return dirs;
    }

    /**
     * The name becomes the entry name under its folder path, e.g. "a.txt" in folder "docs" gives
     * "docs/a.txt".
     */
    public static class File {
        private final String name;
        private final String url;

        public File(String name, String url) {
            this.name = name;
            this.url = url;
        }

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }
    }

    /**
     * The name becomes one path level ending in "/". A folder with no files produces no zip entry.
     */
    public static class Dir {
        private final String name;
        private final File[] files;
        private final Dir[] dirs;

        public Dir(String name, File[] files, Dir[] dirs) {
            this.name = name;
            this.files = files;
            this.dirs = dirs;
        }

        public String getName() {
            return name;
        }

        public File[] getFiles() {
            return files;
        }

        public Dir[] getDirs() {
            return dirs;
        }
    }
}
