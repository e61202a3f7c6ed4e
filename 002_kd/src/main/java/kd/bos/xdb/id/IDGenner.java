/*
 * Contract for producing numeric and string IDs and recovering the creation time encoded in an ID.
 */
package kd.bos.xdb.id;

import java.util.Date;

public interface IDGenner {
	
	long id();
	
	String stringId36();
	
	String stringId39();
	
	Date getCreateTime(long id);
	
	Date getCreateTime(String id);

}
