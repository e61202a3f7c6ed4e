/*
 * Unchecked exception that PermissionManager.check throws to refuse a customer class.
 */
package kd.bos.security;

public class PermissionException extends RuntimeException {

    public PermissionException(String message) {
        super(message);
    }

}
