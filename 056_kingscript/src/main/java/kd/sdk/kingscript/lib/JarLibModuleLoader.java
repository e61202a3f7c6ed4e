/*
 * Finds script modules packed inside jars on the class path, extracts them under the
 * working-directory folder script_modules, and returns one LibModule per package.json found there.
 * loadJarModules runs the extraction once per JVM and fills a shared static list. Each class path
 * file is filtered by includeJars; shortened-command-line index jars are first expanded through
 * their manifest Class-Path, one level deep. Every jar entry under script/ ending in .tgz is
 * written out, unpacked next to itself as an npm package, then deleted, with checkInsideDir
 * keeping every written path inside its target directory.
 */
package kd.sdk.kingscript.lib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.log.Logs;
import kd.sdk.kingscript.performance.Collector;
import kd.sdk.kingscript.performance.Cost;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.utils.IOUtils;

/**
 * 自动提取jar包内含的模块
 */
public final class JarLibModuleLoader {

    public static final String SCRIPT_MODULES_DIR = "script_modules";

    private static final String scriptDirName = "script/";
    private static final String tgzExt = ".tgz";
    /**
     * Shared by all callers; filled only by the first loadJarModules call.
     */
    private static final List<LibModule> modules = new ArrayList<>(32);
    /**
     * Set before extraction starts, so if extraction throws, later calls skip it and return the
     * list as it stands (empty).
     */
    private static final AtomicBoolean loaded = new AtomicBoolean();

    public static synchronized List<LibModule> loadJarModules() {
        if (loaded.compareAndSet(false, true)) {
            try (Cost cost = Collector.cost("JarLibModuleLoader.loadJarModules", "").logOnClose()) {
                extractLibModuleInPathJars(SCRIPT_MODULES_DIR);
                String targetDirPath = SCRIPT_MODULES_DIR + '/';
                // 在目标目录中查找所有的 "package.json" 文件
                File root = new File(targetDirPath);
                // Searches recursively, so any package.json nested inside a module also becomes a
                // separate module rooted at its own directory.
                List<File> packageJsonFiles = findPackageJsonFiles(root);
                // 每个 "package.json" 所在目录作为一个模块
                for (File packageJsonFile : packageJsonFiles) {
                    LibModule module = new LibModule(packageJsonFile.getParentFile().getAbsolutePath());
                    modules.add(module);
                }
            }
            Logs.getLogger().info("loadJarModules("+ modules.size() +"): "+ modules.stream().map(m -> m.getPath()).collect(Collectors.toList()));
        }
        // Returns the shared mutable list itself; getModules gives a read-only view of the same
        // list.
        return modules;
    }

    public static List<LibModule> getModules() {
        return Collections.unmodifiableList(modules);
    }

    public static List<File> findPackageJsonFiles(File directory) {
        List<File> packageJsonFiles = new ArrayList<>();
        findPackageJsonFilesHelper(directory, packageJsonFiles);
        return packageJsonFiles;
    }

    private static void findPackageJsonFilesHelper(File directory, List<File> packageJsonFiles) {
        // listFiles returns null for a missing path or a non-directory, so a missing
        // script_modules folder yields no modules instead of an error.
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }

        for (File file : files) {
            if (file.isDirectory()) {
                findPackageJsonFilesHelper(file, packageJsonFiles);
            } else if (file.getName().equals("package.json")) {
                packageJsonFiles.add(file);
            }
        }
    }

    private static void extractLibModuleInPathJars(String targetDirPath) {
        // File.delete removes a directory only when it is empty, so files left by an earlier run
        // remain and same-named files are overwritten below.
        new File(targetDirPath).delete();
        // 读取系统的类路径变量
        String classpath = System.getProperty("java.class.path");
        // 使用路径分隔符拆分类路径
        String[] classpathElements = classpath.split(System.getProperty("path.separator"));

        for (String element : classpathElements) {
            File file = new File(element);
            // 确保是jar文件或者classpath-xx.jar的索引文件
            if (file.isFile() && (element.endsWith(".jar") || element.contains("generated-"))) {
                extractJarFile(element, targetDirPath, false);
            }
        }
    }

    private static String[] getShortenCommandJarPaths(JarFile jarFile) throws IOException {
        String name = jarFile.getName();
        // Only index jars (names like classpath12.jar or containing "generated-") are expanded;
        // for any other jar, or one with no manifest Class-Path, this returns null.
        if (name.matches(".*classpath\\d+.jar") || name.contains("generated-")) {
            Manifest manifest = jarFile.getManifest();
            if (manifest != null) {
                Attributes mainAttributes = manifest.getMainAttributes();
                if (mainAttributes != null) {
                    String value = mainAttributes.getValue("Class-Path");
                    if (value != null) {
                        String[] paths = value.split(" ");
                        List<String> ret = new ArrayList<>(paths.length);
                        for (String item : paths) {
                            // Paths.get(URI) needs an absolute URI, so each space-separated
                            // Class-Path item must be an absolute file URI.
                            Path path = Paths.get(URI.create(item));
                            File file = path.toFile();
                            if (file.isFile()) {
                                String s = file.getCanonicalPath();
                                if (includeJars(s)) {
                                    ret.add(s);
                                }
                            }
                        }
                        return ret.toArray(new String[ret.size()]);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Keeps index jars in a /Temp/ folder and any jar whose path contains /sdk-; backslashes are
     * turned into slashes first so Windows paths match too.
     */
    private static boolean includeJars(String jarFilePath) {
        jarFilePath = jarFilePath.replace('\\', '/');
        if (jarFilePath.contains("/Temp/classpath") || jarFilePath.contains("/Temp/generated-")) {
            return true;
        }
        return jarFilePath.contains("/sdk-");
    }

    private static void extractJarFile(String jarFilePath, String targetDirPath, boolean nonShortenCommandJar) {
        if (!includeJars(jarFilePath)) {
            return;
        }
        try (JarFile jarFile = new JarFile(jarFilePath)) {
            // Jars listed by an index jar are extracted with the flag set to true, so their own
            // manifests are not expanded again and recursion stops after one level.
            if (!nonShortenCommandJar) {
                String[] jarPaths = getShortenCommandJarPaths(jarFile);
                if (jarPaths != null) {
                    // 还找到classpath索引jar，继续展开这些jar
                    for (String path : jarPaths) {
                        extractJarFile(path, targetDirPath, true);
                    }
                }
            }

            Enumeration<JarEntry> entries = jarFile.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                String entryName = entry.getName();
                if (entryName.startsWith(scriptDirName) && entryName.endsWith(tgzExt)) {
                    // 将后缀名为 .tgz 的文件输出到 targetDirPath 目录中，文件名中的 '+' 转换为目录分隔符
                    entryName = entryName.substring(scriptDirName.length()).replace('+', '/');
                    String tgzPath = targetDirPath + File.separator + entryName;
                    checkInsideDir(targetDirPath, new File(tgzPath), entry.getName());
                    outTgzFile(jarFile.getInputStream(entry), tgzPath);
                    // Takes the text between the last '/' and the last '-', so the example gives
                    // foo; file names must contain a '-' after the last '/' for this substring to
                    // succeed.
                    String moduleName = entryName.substring(entryName.lastIndexOf('/') + 1, entryName.lastIndexOf('-'));
                    File tgzFile = new File(tgzPath);
                    // Unpacks into the tgz's own folder (script_modules/@kd in the example), so
                    // the module lands in script_modules/@kd/foo.
                    extractNpmTgzFile(tgzPath, tgzFile.getParentFile().getCanonicalPath(), moduleName);
                    tgzFile.delete();
                }
            }
        } catch (IOException ex) {
            throw new ScriptException("Try extract script module failed: "+ jarFilePath, ex);
        }
    }

    private static void outTgzFile(InputStream is, String destFilePath) throws IOException {
        File destFile = new File(destFilePath);
        destFile.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(destFile)) {
            IOUtils.copy(is, os);
        } finally {
            // Closes the jar entry stream even if writing fails, since the caller hands over a
            // stream it does not close itself.
            is.close();
        }
    }

    private static void extractNpmTgzFile(String tgzFilePath, String destDirPath, String moduleName) throws IOException {
        File destDir = new File(destDirPath);
        if (!destDir.exists()) {
            destDir.mkdirs();
        }

        FileInputStream fis = new FileInputStream(tgzFilePath);
        TarArchiveInputStream tarIn = new TarArchiveInputStream(new GZIPInputStream(fis));

        TarArchiveEntry entry;
        while ((entry = tarIn.getNextTarEntry()) != null) {
            String fileName = entry.getName();
            if (fileName.startsWith("package")) {
                fileName = moduleName + fileName.substring("package".length());
            }
            File newFile = new File(destDirPath + File.separator + fileName);
            // Checked before anything is created, so an entry such as ../x that resolves outside
            // destDirPath stops the extraction with an IOException.
            checkInsideDir(destDirPath, newFile, entry.getName());
            if (entry.isDirectory()) {
                newFile.mkdirs();
            } else {
                new File(newFile.getParent()).mkdirs();
                FileOutputStream fos = new FileOutputStream(newFile);
                // Copies only the current entry's bytes, because the tar stream ends each read at
                // the entry boundary.
                IOUtils.copy(tarIn, fos);
                fos.close();
            }
        }
        tarIn.close();
    }

    private static void checkInsideDir(String baseDirPath, File file, String entryName) throws IOException {
        String base = new File(baseDirPath).getCanonicalPath();
        // Appending the separator keeps a sibling such as script_modules2 from passing as inside
        // script_modules.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        String path = file.getCanonicalPath();
        if (!path.equals(base) && !path.startsWith(prefix)) {
            throw new IOException("Archive entry is outside of the target directory: " + entryName);
        }
    }
}
