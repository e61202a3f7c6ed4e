/*
 * Receives group moves, gray to production and production to elimination.
 */
package kd.bos.instance;

public interface MainGroupChangeListener {

	public void grayToProductionNode(String sourceGroup,String targetGroup);
	
	public void productionToEliminateNode(String sourceGroup,String targetGroup);
}
