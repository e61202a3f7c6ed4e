/*
 * Holds a limiting scene's fixed settings, set once in the constructor. It also holds include and
 * exclude package strings, which can be changed later and are split into lists on each read.
 */
package kd.bos.limiter.scene;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A limiting scene: at most maxCount requests per window. Include and exclude packages are
 * comma-separated.
 */
public class Scene {

    private final String code;
    private final String name;
    private final long windowTime;
    private final TimeUnit windowTimeUnit;
    private final long maxCount;
    private final boolean async;
    /**
     * These two are not final, so setters may replace them after construction, and the lists
     * follow the new value on their next read.
     */
    private String includePackage;
    private String excludePackage;

    public Scene(String code, String name, long windowTime, TimeUnit windowTimeUnit, long maxCount, boolean async) {
        this.code = code;
        this.name = name;
        this.windowTime = windowTime;
        this.windowTimeUnit = windowTimeUnit;
        this.maxCount = maxCount;
        this.async = async;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public long getWindowTime() {
        return windowTime;
    }

    public TimeUnit getWindowTimeUnit() {
        return windowTimeUnit;
    }

    public long getMaxCount() {
        return maxCount;
    }

    public boolean isAsync() {
        return async;
    }

    public String getIncludePackage() {
        return includePackage;
    }

    public void setIncludePackage(String includePackage) {
        this.includePackage = includePackage;
    }

    public List<String> getIncludePackages() {
        // Each call builds a new list from the current string.
        return split(includePackage);
    }

    public String getExcludePackage() {
        return excludePackage;
    }

    public void setExcludePackage(String excludePackage) {
        this.excludePackage = excludePackage;
    }

    public List<String> getExcludePackages() {
        return split(excludePackage);
    }

    /**
     * Splits on commas, trims each part and drops empty ones, so " a, b,,c " gives [a, b, c]. A
     * null string gives an empty list, never null.
     */
    private static List<String> split(String packages) {
        List<String> list = new ArrayList<>();
        if (packages != null) {
            for (String pack : packages.split(",")) {
                if (!pack.trim().isEmpty()) {
                    list.add(pack.trim());
                }
            }
        }
        return list;
    }
}
