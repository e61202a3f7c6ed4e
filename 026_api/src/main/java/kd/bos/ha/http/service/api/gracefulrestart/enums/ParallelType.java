/*
 * Maps the form's parallelType number to a batching mode; the codes are fixed by the constructors
 * and looked up by a linear scan.
 */
package kd.bos.ha.http.service.api.gracefulrestart.enums;

/**
 * How the instances of an app are restarted: one at a time, in two halves, or all at once. The
 * code is the form's parallelType; 0 (a form that sets none) is one at a time.
 */
public enum ParallelType {
    ONE(0), HALF(1), ALL(2);

    private final int code;

    ParallelType(int code) {
        this.code = code;
    }

    /**
     * The type of the code, or null for an unknown code.
     */
    public static ParallelType codeOfType(int code) {
        // Unknown codes such as 3 or -1 fall through to null, so callers must handle a null type.
        for (ParallelType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return null;
    }
}
