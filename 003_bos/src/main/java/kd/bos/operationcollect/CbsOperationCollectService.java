/*
 * Contract for a service that returns a list of collected operation entries on demand.
 */
package kd.bos.operationcollect;

import java.util.List;

public interface CbsOperationCollectService
{
    List<CollectInfo> collect();
}
