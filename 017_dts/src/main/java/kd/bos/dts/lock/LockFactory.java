/*
 * Builds a DistributedLock for a non-empty key and rejects null or empty keys with a KDException.
 */
package kd.bos.dts.lock;

import kd.bos.dts.exception.DtsErrorCode;
import kd.bos.exception.KDException;

public class LockFactory {
	  public static Lock create(String lockKey) {
	        if(lockKey != null && lockKey.length() != 0){
	            //key超过100，以hash code作为key的一部分
	            if(lockKey.length() > 100){
	                // Appending the hash code makes the key longer, not shorter.
	                lockKey = lockKey + lockKey.hashCode();
	            }
	            return new DistributedLock(lockKey);
	        }else{
	            throw new KDException(DtsErrorCode.cannotbenullOrOverSize,"lockKey:" + lockKey);
	        }
	    }
}
