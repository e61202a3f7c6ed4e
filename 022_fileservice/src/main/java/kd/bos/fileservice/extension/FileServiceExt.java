package kd.bos.fileservice.extension;

/**
 * Extension point of a FileService; the default one adds nothing.
 */
public interface FileServiceExt {
}
