/*
 * Two constants naming read and write access modes.
 */
package kd.bos.dlock;

public enum RWMode {

	READ,
	WRITE;
}
