package kd.bos.xdb.xpm;

import kd.bos.xdb.xpm.config.XpmConfig;

/**
 * xdb performance and monitor
 */
public final class Xpm {

    /**
     * Delegates to XpmConfig, whose value follows the observed xdb.xpm.enable key.
     */
    public boolean isEnabled() {
        return XpmConfig.isEnabled();
    }

}
