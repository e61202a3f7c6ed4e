/*
 * Has one constant, VERSION1, the only upload protocol version.
 */
package kd.bos.fileservice.impl;

/**
 * Protocol version sent in the "version" field of an upload.
 */
public enum FileServiceVersion {
    VERSION1
}
