/*
 * Names the two per-session worker roles that DebugManager keys its executors by.
 */
package kd.bos.script.debug;

/**
 * The threads of a debug session: main runs the session's calls, cmd its debugger commands.
 */
public enum DebugThreadType {
	main,
	cmd
}
