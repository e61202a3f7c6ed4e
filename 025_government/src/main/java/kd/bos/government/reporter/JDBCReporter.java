/*
 * Persists API metadata objects through ApiMetadataManager.save, with one save per object in both
 * the single and the batch form. Objects of any other type are skipped silently, without logging.
 */
package kd.bos.government.reporter;

import kd.bos.govern.GovernPoJo;
import kd.bos.govern.StorageReporter;
import kd.bos.government.metadata.api.ApiMetadataManager;
import kd.bos.trace.reporter.apicall.APIMetaData;

public class JDBCReporter implements StorageReporter {
    @Override
    public void reporter(GovernPoJo object) {
        if (object instanceof APIMetaData) {
            ApiMetadataManager.save((APIMetaData) object);
        }
    }

    @Override
    public void reporter(GovernPoJo ... objects) {
        for (GovernPoJo object : objects) {
            if (object instanceof APIMetaData) {
                ApiMetadataManager.save((APIMetaData) object);
            }
        }
    }
}
