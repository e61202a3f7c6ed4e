/*
 * Callback that receives each new max event sequence number observed for a channel.
 */
package kd.bos.xdb.eventbus;

@FunctionalInterface
interface MaxEventSeqChangeListener {
    void onChanged(long seq);
}
