/*
 * Mode switch for caches; the results of queued commands come back only as the list returned by
 * syncAndReturn.
 */
package kd.bos.cache;

import java.util.List;

/**
 * A cache whose commands run one by one (single mode) or are queued and sent together
 * (pipelined mode) until syncAndReturn.
 */
public interface Cacheable {

	void pipelinedMode();

	void singleMode();

	List<Object> syncAndReturn();
}
