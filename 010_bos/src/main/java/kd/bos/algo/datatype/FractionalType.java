/*
 * Abstract parent for the non-integral numeric types such as Double and BigDecimal; it adds
 * nothing to NumericType.
 */
package kd.bos.algo.datatype;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public abstract class FractionalType extends NumericType {

	private static final long serialVersionUID = 4672395105471667450L;

	protected FractionalType(int ordinal, String name) {
		super(ordinal, name);
	}
}
