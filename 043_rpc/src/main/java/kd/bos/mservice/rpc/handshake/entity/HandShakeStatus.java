/*
 * The handshake client parses the header with valueOf, so a node must send these names exactly.
 */
package kd.bos.mservice.rpc.handshake.entity;

/**
 * A node's answer to a handshake, sent in the response header named after this class: NORMAL
 * and BUSY take calls, REFUSE takes none.
 */
public enum HandShakeStatus {
	NORMAL, BUSY, REFUSE
}
