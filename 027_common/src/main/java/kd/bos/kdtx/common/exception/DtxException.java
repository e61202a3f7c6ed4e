/*
 * Checked exception carrying only a message, so callers must catch or declare it.
 */
package kd.bos.kdtx.common.exception;

public class DtxException extends Exception {
  public DtxException(String message) {
    super(message);
  }
}
