/*
 * Lazily loads two classpath property files into static maps on first use and answers single
 * lookups from them: constant.properties serves getConstant and appid.properties serves
 * getAppIdName. Each getter sets its own init flag before loading, so each file is read at most
 * once per class loader, and later calls only query the map. Exceptions raised while loading or
 * looking up are rethrown as a RuntimeException that names the file.
 */
package kd.bos.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class PropertiesUtil {
    /**
     * Filled once by getConstant; keys are kept exactly as written in the file.
     */
    private static Map<String, String> constants = new HashMap();
    /**
     * Filled once by getAppIdName with lower-cased keys, which makes lookups case-insensitive.
     */
    private static Map<String, String> appIdNames = new HashMap();
    private static boolean initConstant = false;
    private static boolean initAppId = false;

    public static String getConstant(String key) {
        try {
            if (!initConstant) {
                // The flag is set before loading, so the file is read at most once, whatever the
                // outcome of this first attempt.
                initConstant = true;
                Properties properties = new Properties();
                InputStream inputStream = PropertiesUtil.class.getResourceAsStream("/resources/constant.properties");
                Throwable t = null;
                try {
                    // Properties.load(InputStream) decodes the file as ISO-8859-1, unlike
                    // appid.properties, which is read through a UTF-8 reader. Non-Latin values in
                    // this file therefore need unicode escapes.
                    properties.load(inputStream);
                    Enumeration enumeration = properties.propertyNames();
                    while (enumeration.hasMoreElements()) {
                        String name = (String)enumeration.nextElement();
                        String value = properties.getProperty(name);
                        constants.put(name, value);
                    }
                } catch (Throwable throwable) {
                    // Records the failure so the finally block can attach any close error to it as
                    // suppressed, instead of letting the close error replace it. This is the same
                    // order try-with-resources uses.
                    t = throwable;
                    throw throwable;
                } finally {
                    if (inputStream != null) {
                        if (t != null) {
                            try {
                                inputStream.close();
                            } catch (Throwable throwable) {
                                t.addSuppressed(throwable);
                            }
                        } else {
                            inputStream.close();
                        }
                    }
                }
            }
            // Returns null for a key the file does not define.
            return constants.get(key);
        } catch (Exception ex) {
            throw new RuntimeException("can't found constant.properties");
        }
    }

    public static String getAppIdName(String appId) {
        try {
            if (!initAppId) {
                initAppId = true;
                Properties properties = new Properties();
                InputStream inputStream = PropertiesUtil.class.getResourceAsStream("/resources/appid.properties");
                Throwable t = null;
                try {
                    // A UTF-8 reader lets the file hold non-ASCII names directly.
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
                    Throwable throwable = null;
                    try {
                        properties.load(inputStreamReader);
                        Enumeration enumeration = properties.propertyNames();
                        while (enumeration.hasMoreElements()) {
                            String name = (String)enumeration.nextElement();
                            String value = properties.getProperty(name);
                            // Keys are lower-cased when stored. Two keys that differ only by
                            // letter case collapse into one entry, and one value replaces the
                            // other.
                            appIdNames.put(name.toLowerCase(), value);
                        }
                    } catch (Throwable loadError) {
                        throwable = loadError;
                        throw loadError;
                    } finally {
                        if (inputStreamReader != null) {
                            if (throwable != null) {
                                try {
                                    inputStreamReader.close();
                                } catch (Throwable closeError) {
                                    throwable.addSuppressed(closeError);
                                }
                            } else {
                                inputStreamReader.close();
                            }
                        }
                    }
                } catch (Throwable readerError) {
                    // Outer handler for the raw stream, mirroring the reader's handler: the reader
                    // is closed in the inner finally first, and the stream is closed here
                    // afterwards.
                    t = readerError;
                    throw readerError;
                } finally {
                    if (inputStream != null) {
                        if (t != null) {
                            try {
                                inputStream.close();
                            } catch (Throwable closeError) {
                                t.addSuppressed(closeError);
                            }
                        } else {
                            inputStream.close();
                        }
                    }
                }
            }
            // The lookup key is lower-cased to match the stored keys. Null or empty ids skip this
            // step and are looked up unchanged, so a null id yields null.
            if (StringUtils.isNotEmpty(appId)) {
                appId = appId.toLowerCase();
            }
            return appIdNames.get(appId);
        } catch (Exception ex) {
            throw new RuntimeException("can't found appid.properties");
        }
    }
}
