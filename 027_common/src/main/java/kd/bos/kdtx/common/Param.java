/*
 * Marker interface requiring every parameter type to be Serializable.
 */
package kd.bos.kdtx.common;

import java.io.Serializable;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface Param extends Serializable {}
