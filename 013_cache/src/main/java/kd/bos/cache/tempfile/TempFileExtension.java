package kd.bos.cache.tempfile;

/**
 * 临时文件扩展: the hook that TempFileExtensionFactory loads by class name
 * (-DTempFileExtension.impl.classname).
 */
public interface TempFileExtension {
}
