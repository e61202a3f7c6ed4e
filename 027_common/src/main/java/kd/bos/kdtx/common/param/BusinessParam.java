/*
 * Has no fields; serialVersionUID 1L fixes the serialized form's version.
 */
package kd.bos.kdtx.common.param;

import java.io.Serializable;

/**
 * Query of the business entries of transactions.
 */
public class BusinessParam implements Serializable {

    private static final long serialVersionUID = 1L;
}
