/*
 * load() scans the folder on a background thread, and check() only compares the current stack
 * against the list that scan fills, so calls made before the scan finishes are not refused. Both
 * return at once unless permission.check.cus.enable is true, and permission.check.cus.warn, true
 * by default, turns each refusal into a warning.
 */
package kd.bos.security;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects top-level class names from jars in the customer folder (permission.check.cus.path,
 * default /mservice/lib/cus/). check() then warns about or refuses calls made from those classes.
 */
public class PermissionManager {

    private static final Logger LOG = LoggerFactory.getLogger(PermissionManager.class);

    static final String CUS_PATH_DEFAULT = "/mservice/lib/cus/";
    public static final String CUS_PATH_KEY = "permission.check.cus.path";
    public static final String PERM_CHECK_ENABLE_KEY = "permission.check.cus.enable";
    private static final String PERM_CHECK_ENABLE_DEFAULT = "false";

    public static final String PERM_CHECK_WARN_KEY = "permission.check.cus.warn";
    private static final String PERM_CHECK_WARN_DEFAULT = "true";

    /**
     * Cap on collected class names; once the set reaches it, scanning stops across all jars.
     */
    public static final int MAX_SIZE = 200000;
    /**
     * Copy-on-write so check() can read while the scan thread appends; it is never cleared, so a
     * second load() appends the names again.
     */
    private static CopyOnWriteArrayList<String> CUS_CLASS_LIST = new CopyOnWriteArrayList<>();

    public static void load() {
        if (!permCheckEnable()) {
            return;
        }
        // Runs on a new thread so the caller does not wait for jar scanning; a failing jar is
        // logged and the next one is tried.
        new Thread(() -> {
            File folder = new File(System.getProperty(CUS_PATH_KEY, CUS_PATH_DEFAULT));
            if (folder.exists()) {
                File[] listOfFiles = folder.listFiles();
                // listFiles returns null when the path is not a directory or cannot be read.
                if (listOfFiles == null) {
                    return;
                }
                Set<String> classSet = new HashSet<>();
                boolean isBreakLoop = false;
                for (File file : listOfFiles) {
                    if (isBreakLoop) {
                        break;
                    }
                    if (!file.isFile() || !file.getName().endsWith(".jar")) {
                        continue;
                    }
                    JarFile jarFile = null;
                    try {
                        jarFile = new JarFile(file.getPath());
                        Enumeration<JarEntry> e = jarFile.entries();
                        while (e.hasMoreElements()) {
                            JarEntry je = e.nextElement();
                            if (je.isDirectory() || !je.getName().endsWith(".class")) {
                                continue;
                            }
                            // skip inner and anonymous classes
                            if (je.getName().endsWith(".class") && je.getName().contains("$")) {
                                continue;
                            }
                            // Drops the 6-character ".class" suffix and turns slashes into dots,
                            // so com/a/B.class becomes com.a.B.
                            String className = je.getName().substring(0, je.getName().length() - 6);
                            className = className.replace('/', '.');
                            classSet.add(className);
                            // Reaching 200000 breaks the entry loop here and, through isBreakLoop,
                            // the loop over jars.
                            if (classSet.size() >= MAX_SIZE) {
                                isBreakLoop = true;
                                break;
                            }
                        }
                    } catch (Exception e) {
                        LOG.error(e.getMessage());
                    } finally {
                        if (jarFile != null) {
                            try {
                                jarFile.close();
                            } catch (IOException e) {
                                LOG.error(e.getMessage());
                            }
                        }
                    }
                }
                // Names are published in a single addAll after every jar is read, not jar by jar.
                if (classSet.size() > 0) {
                    CUS_CLASS_LIST.addAll(classSet);
                }
            }
        }).start();
    }

    public static void check() {
        if (!permCheckEnable()) {
            return;
        }
        // [2] is the method being protected, [3] is the class that called it
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        // Frame 0 is getStackTrace and 1 is check(), so the protected method must call check()
        // directly or these indices shift.
        String className = stackTraceElements[3].getClassName();
        if (CUS_CLASS_LIST.contains(className)) {
            String msg = "No permission to access. " + stackTraceElements[2].getClassName();
            // With warnings on, the call proceeds after a log line; otherwise it is logged as an
            // error and refused.
            if (permCheckWarn()) {
                LOG.warn(msg);
                return;
            }
            LOG.error(msg);
            throw new PermissionException(msg);
        }
    }

    private static Boolean permCheckEnable() {
        // Read on every call, so the property can change at runtime; any value other than "true",
        // ignoring case, disables checking.
        return Boolean.parseBoolean(System.getProperty(PERM_CHECK_ENABLE_KEY, PERM_CHECK_ENABLE_DEFAULT));
    }

    private static Boolean permCheckWarn() {
        return Boolean.parseBoolean(System.getProperty(PERM_CHECK_WARN_KEY, PERM_CHECK_WARN_DEFAULT));
    }
    
}
