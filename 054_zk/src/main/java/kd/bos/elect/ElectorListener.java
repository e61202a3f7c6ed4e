/*
 * Callback contract for gaining and losing election mastership on this node.
 */
package kd.bos.elect;

/**
 * Told when this node becomes the master of an election or stops being it.
 */
public interface ElectorListener {

    void notifyMaster();

    void notifyLostMaster();
}
