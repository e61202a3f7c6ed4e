/*
 * Builds IDServiceImpl from IDServiceConf2ZK.conf() or a given configuration, and closes any
 * service that is AutoCloseable.
 */
package kd.bos.id;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

class IDServiceClient {

	static IDService createIDService() throws KDException {
		return new IDServiceImpl(IDServiceConf2ZK.conf());
	}

	static IDService createIDService(IDServiceConf conf) throws KDException {
		return new IDServiceImpl(conf);
	}

	@SuppressWarnings("resource")
	static void close(IDService ids) throws KDException {
		if (ids instanceof AutoCloseable) {
			try {
				((AutoCloseable) ids).close();
			}catch (Exception e) {
				// Rethrows KDException unchanged and wraps any other close failure in a
				// KDException with the bosId code.
				if (e instanceof KDException) {
					throw (KDException)e;
				}else {
					throw new KDException(BosErrorCode.bosId,e.getMessage(),e);				
				}
			}
		}
	}

}
