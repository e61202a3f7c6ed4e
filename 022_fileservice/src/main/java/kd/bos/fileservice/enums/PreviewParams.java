/*
 * Holds the string keys and values used in preview and download result maps.
 */
package kd.bos.fileservice.enums;

/**
 * Keys and values of the maps that preview and download return.
 */
public enum PreviewParams {
    STATUS("status"),
    SUCCESS("success"),
    ERROR("error"),
    EXCEED_ERROR("exceedError"),
    EXCEED_MAX_SIZE("exceedMaxSize"),
    DESCRIPTION("description"),
    CHARSET("charset");

    /**
     * The text actually used as the map key or value; the constant's name is never used for this.
     */
    private final String enumName;

    PreviewParams(String enumName) {
        this.enumName = enumName;
    }

    public String getEnumName() {
        return enumName;
    }
}
