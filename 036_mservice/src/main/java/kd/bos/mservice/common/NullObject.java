package kd.bos.mservice.common;

import java.io.Serializable;

/**
 * Empty serializable class that exposes one shared static instance.
 */
public class NullObject implements Serializable {

	private static final long serialVersionUID = 1L;
	public final static NullObject instance = new NullObject();

}
