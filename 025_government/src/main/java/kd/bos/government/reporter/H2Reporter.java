/*
 * Storage reporter marked deprecated whose single and batch methods both discard their input.
 */
package kd.bos.government.reporter;

import kd.bos.govern.GovernPoJo;
import kd.bos.govern.StorageReporter;

@Deprecated
public class H2Reporter implements StorageReporter {
    @Override
    public void reporter(GovernPoJo object) {

    }

    @Override
    public void reporter(GovernPoJo... objects) {

    }
}
