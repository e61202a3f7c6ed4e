/*
 * Implements ConsistenceChecker without any real comparison: setRegion ignores its argument,
 * getDiffCount reports zero, checkPksExists returns null and checkPksNotIn throws
 * UnsupportedOperationException.
 */
package kd.bos.dts.check.consistence.checker;

import java.util.Set;

import kd.bos.dts.check.consistence.ConsistenceChecker;

public class ConsistenceMongoChecker implements ConsistenceChecker {

	@Override
	public void setRegion(String region) {

	}

	@Override
	public long getDiffCount(long sourceCount, String entityNumber) {
		return 0;
	}

	@Override
	public Set<Object> checkPksExists(String entityNumber, Set<Object> pks, Class<?> idType) {
		return null;
	}

	@Override
	public Set<Object> checkPksNotIn(String entityNumber, Set<Object> allSourcepks, Class<?> idType) {

		throw new UnsupportedOperationException();
	}
}
