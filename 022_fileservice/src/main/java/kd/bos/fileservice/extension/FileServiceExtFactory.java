/*
 * Hands out one shared FileServiceExt with no added behaviour, created once when the class loads.
 */
package kd.bos.fileservice.extension;

public class FileServiceExtFactory {
    private static final FileServiceExt DEFAULT_EXT = new FileServiceExt() {
    };

    public static FileServiceExt getDefaultFileServiceExt() {
        return DEFAULT_EXT;
    }
}
