/*
 * Tells whether the JVM runs in a container by checking an environment variable, a marker file and
 * PID 1's cgroup text, in that order.
 */
package kd.bos.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * 运行环境
 */
public class EnvUtils {

	/**
	 * 是否运行在容器中(Docker 或 Kubernetes)
	 */
	public static boolean isRunningInsideContainer() {
		// The Kubernetes service variable or a /.dockerenv file is enough on its own.
		if (System.getenv("KUBERNETES_SERVICE_HOST") != null || Files.exists(Paths.get("/.dockerenv"))) {
			return true;
		}
		Path cgroup = Paths.get("/proc/1/cgroup");
		try {
			if (Files.isReadable(cgroup)) {
				String text = new String(Files.readAllBytes(cgroup), StandardCharsets.UTF_8);
				// The fallback looks for container words in PID 1's cgroup file. When the file is
				// missing, unreadable or fails to read, the result is false.
				return text.contains("docker") || text.contains("kubepods") || text.contains("containerd");
			}
		} catch (IOException e) {
			DisCardUtil.discard();
		}
		return false;
	}
}
