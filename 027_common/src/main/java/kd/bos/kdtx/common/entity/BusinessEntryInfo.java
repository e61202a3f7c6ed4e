/*
 * Has no fields; serialVersionUID 1L fixes the serialized form's version.
 */
package kd.bos.kdtx.common.entity;

import java.io.Serializable;

/**
 * A business entry (bill) that a transaction works on.
 */
public class BusinessEntryInfo implements Serializable {

    private static final long serialVersionUID = 1L;
}
