/*
 * Maps two result states to numeric status codes and text. valueOfStatus scans every constant and
 * returns the one whose code matches, or null for an unknown or null status.
 */
package kd.bos.algo.util;

public enum ResultEnum {

    EXISTS(0L, "already exists"),
    NOT_EXISTS(1L, "not existis");
    private String description;
    private Long status;
    ResultEnum(Long status, String description) {
        this.description = description;
        this.status = status;
    }

    public String getDescription() {
        return description;
    }

    public Long getStatus() {
        return status;
    }

    public static ResultEnum valueOfStatus(Long status) {
        ResultEnum result = null;
        ResultEnum[] types = values();
        for (ResultEnum type : types) {
            // Long.equals needs a Long argument with the same value: e.g. 0L gives EXISTS and 2L
            // gives null.
            if (type.status.equals(status)) {
                result = type;
            }
        }
        return result;
    }
}
