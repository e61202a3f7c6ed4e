package kd.bos.ksql.visitor;

/**
 * A node of the KSQL statement tree.
 */
public interface TreeNode {
}
