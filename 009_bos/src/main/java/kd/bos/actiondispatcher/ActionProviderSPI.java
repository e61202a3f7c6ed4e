/*
 * Supplies an extra action XML stream, read only when isEnable returns true.
 */
package kd.bos.actiondispatcher;

import java.io.InputStream;

public interface ActionProviderSPI {

    public  boolean isEnable();

    public  InputStream getActionFileInputStream();

}
