/*
 * Hands out one shared provider, created once when the class loads.
 */
package kd.bos.exception;

/**
 * The provider gives each code's own message; codes made by {@link ErrorCode#of} read it from
 * their bundle in the current language.
 */
public class ErrorMessageProviderFactory {
    /**
     * The lang argument is ignored; any language choice happens inside getMessage through its
     * bundle lookup.
     */
    private static final ErrorMessageProvider provider = (errorCode, lang) -> errorCode.getMessage();

    private ErrorMessageProviderFactory() {
    }

    public static ErrorMessageProvider getProvider() {
        return provider;
    }
}
