package kd.bos.cache.tempfile;

/**
 * The temp-file extension used when none is configured.
 */
public class DefaultTempFileExtensionImpl implements TempFileExtension {
}
