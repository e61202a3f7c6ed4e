/*
 * Thread kinds main and cmd; getDebugThreadType here always returns main.
 */
package kd.bos.mservice.debug;

public enum DebugThreadType {
	main,
	cmd
}
