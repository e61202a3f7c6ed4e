/*
 * Subclass that only changes the argument order of the platform's constructor.
 */
package kd.bos.kdtx.common.idemponent.consts;

/**
 * The platform's enum text (kd.bos.bundle), with the default text first.
 */
public class MultiLangEnumBridge extends kd.bos.bundle.MultiLangEnumBridge {

    public MultiLangEnumBridge(String defaultText, String resourceKey, String project) {
        // Reorders to the parent's order: project, resource key, default text.
        super(project, resourceKey, defaultText);
    }
}
