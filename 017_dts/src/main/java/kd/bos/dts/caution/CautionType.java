/*
 * Results of GidCaution.compare: before, after, inside, or window open.
 */
package kd.bos.dts.caution;

public enum CautionType {
    left, right, in, running
}
