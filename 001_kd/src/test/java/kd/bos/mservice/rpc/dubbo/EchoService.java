/*
 * The remote contract the Dubbo tests call: a normal answer, a thrown error, and a probe of the
 * carried context.
 */
package kd.bos.mservice.rpc.dubbo;

public interface EchoService {

	/** the text, with the side that answered and the caller's tenant */
	String echo(String text);

	void fail(String message);

	/** the caller's account, whether the thread is managed and the provider's trace id; sets a response header */
	String probe();
}
