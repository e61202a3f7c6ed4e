/*
 * A per-thread, nestable threshold hint: creating one makes it current until it is closed, and get
 * returns the innermost hint still open.
 */
package kd.bos.xdb.temptable.pk;

public interface PKTempTableHint extends AutoCloseable {
	
	public static PKTempTableHint threshold(int threshold) {
		return PKTempTableHintImpl.threshold(threshold);
	}
	
	public static PKTempTableHint skip() {
		return PKTempTableHintImpl.skip();
	}
	
	public static PKTempTableHint get() {
		return PKTempTableHintImpl.get();
	}
	
	public int getThreshold();
	
	@Override
	public void close();

}
