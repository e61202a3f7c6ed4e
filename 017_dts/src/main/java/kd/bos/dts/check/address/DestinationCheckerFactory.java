/*
 * Hands out one shared checker for each destination type and region, picking the implementation by
 * matching the type name against the known destination types.
 */
package kd.bos.dts.check.address;

import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dts.exception.DtsErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.datasync.DestinationType;

public class DestinationCheckerFactory {

	private static ConcurrentHashMap<String, DestinationChecker> outputMap = new ConcurrentHashMap<>();
	
	
	public static DestinationChecker getChecker(String destType, String region) {
		
		String key = destType + region;
		// computeIfAbsent builds each checker at most once per key; an unsupported type throws
		// KDException and nothing is stored, so a later call with that key throws again.
		return outputMap.computeIfAbsent(key, x -> {
			if (DestinationType.FULLTEXT.getName().equals(destType)) {
				return new DestinationESChecker(region);
			} else if (DestinationType.HBASE.getName().equals(destType)) {
				return new DestinationHbaseChecker(region);
			} else if (DestinationType.MONGODB.getName().equals(destType)) {
				return new DestinationMongoChecker(region);
			}  else if (DestinationType.BUSINESSDB.getName().equals(destType)) {
				return new BusinessdbChecker(region);
			}
			else {
				throw new KDException(DtsErrorCode.unsupport, "unsupport destination type:" + destType);
			}
		});
	}
}
