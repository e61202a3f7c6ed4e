package kd.bos.mservice.debug;

public class ScriptExecutorFactory {
	
	// Thread debugging is not supported here; setup and clear are no-ops.
	public static void setupThreadDebug(String debugTarget, DebugThreadType threadType){
	}
	
	public static void clearThreadDebug(String debugTarget) {
	}
	
	/**
	 * Always null, since setup records nothing.
	 */
	public static String getThreadDebugId() {
		return null;
	}
	
	/**
	 * Always main, whatever type setup received.
	 */
	public static DebugThreadType getDebugThreadType() {
		return DebugThreadType.main;
	}
}
