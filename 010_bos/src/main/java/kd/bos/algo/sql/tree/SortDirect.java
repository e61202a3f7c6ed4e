/*
 * Two-value sort direction enum, separate from SortItem's own Ordering.
 */
package kd.bos.algo.sql.tree;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * Direction of a sort key.
 */
public enum SortDirect {

    ASC, DESC
}
