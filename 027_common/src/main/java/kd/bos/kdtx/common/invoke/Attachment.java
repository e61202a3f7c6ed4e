/*
 * A HashMap from string keys to values; for the map to serialize, every value must itself be
 * serializable.
 */
package kd.bos.kdtx.common.invoke;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Values that travel with a branch call to the branch.
 */
public class Attachment extends HashMap<String, Object> implements Serializable {

    private static final long serialVersionUID = 1L;
}
