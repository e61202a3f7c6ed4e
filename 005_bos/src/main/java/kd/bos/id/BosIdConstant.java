/*
 * Names the resource project used to look up this package's messages.
 */
package kd.bos.id;

public interface BosIdConstant {

  String PROJECT_NAME = "bos-id";
}
