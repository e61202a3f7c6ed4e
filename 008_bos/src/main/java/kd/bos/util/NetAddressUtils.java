/*
 * Finds this host's own IP address and host name by scanning network interfaces, and caches the
 * first usable address in static fields. It also extracts the client address from an HTTP request
 * and probes local TCP ports. init does the scan once, under the class lock, for the address
 * family chosen by java.net.preferIPv6Addresses. getLocalIpAddress and getLocalHostName only read
 * what init filled in. The port helpers connect to the host's own address to see whether something
 * already listens on a port.
 */
package kd.bos.util;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.SystemUtils;

public class NetAddressUtils {
  /**
   * Read once at class load, so changing the setting later has no effect on which address family
   * init looks for.
   */
  private static final boolean isPreferIPv6 =
      Boolean.parseBoolean(SystemProperties.getWithEnv("java.net.preferIPv6Addresses"));
  /**
   * Declared volatile so that getLocalIpAddress can read it without taking the lock once init has
   * published it.
   */
  private static volatile String sLocalIP;
  private static String sLocalHostName;
  private static InetAddress inet4Address;
  private static InetAddress inet6Address;

  /**
   * Calling this repeatedly is harmless: the early returns make later calls cheap once an address
   * of the preferred family is stored. Any IOException, including a SocketException from interface
   * queries, is rethrown as an Error, so failing to resolve the host is fatal to the caller.
   */
  private static synchronized void init() {
    if ((isPreferIPv6) && (inet6Address != null)) {
      return;
    }
    if ((!isPreferIPv6) && (inet4Address != null)) {
      return;
    }
    try {
      Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();

      // on non-Windows systems, walk the net interfaces in reverse order
      if (!SystemUtils.IS_OS_WINDOWS) {
        List<NetworkInterface> netIFs = Collections.list(ifaces);
        Collections.reverse(netIFs);
        ifaces = Collections.enumeration(netIFs);
      }

      // The outer loop stops as soon as an address of the preferred family is found, so the first
      // qualifying interface in walk order wins. The inner break takes the first qualifying
      // address on that interface.
      while (ifaces.hasMoreElements() && (isPreferIPv6 ? inet6Address == null : inet4Address == null)) {
        NetworkInterface iface = ifaces.nextElement();
        if (!isValidNI(iface)) {
          continue;
        }
        Enumeration<InetAddress> inetAddrs = iface.getInetAddresses();
        while (inetAddrs.hasMoreElements()) {
          InetAddress inetAddr = inetAddrs.nextElement();

          if (isPreferIPv6) {
            if (isValidV6Address(inetAddr)) {
              inet6Address = inetAddr;
              break;
            }
          } else if (isValidV4Address(inetAddr)) {
            inet4Address = inetAddr;
            break;
          }
        }
      }

      if (isPreferIPv6) {
        // If no interface qualifies, this falls back to the address the JVM resolves for the local
        // host name.
        if (inet6Address == null)
          inet6Address = InetAddress.getLocalHost();
        sLocalIP = inet6Address.getHostAddress();
        // Strips the scope suffix of an IPv6 literal, so "2001:db8::1%2" becomes "2001:db8::1".
        // The host name is still taken from the address object, which is left unchanged.
        int delim = sLocalIP.indexOf('%');
        sLocalIP = delim < 0 ? sLocalIP : sLocalIP.substring(0, delim);
        sLocalHostName = inet6Address.getHostName();
      } else {
        if (inet4Address == null)
          inet4Address = InetAddress.getLocalHost();
        sLocalIP = inet4Address.getHostAddress();
        sLocalHostName = inet4Address.getHostName();
      }
    } catch (IOException e) {
      throw new Error("Can't get ip address.", e);
    }
  }

  /**
   * Fast path: after the first successful init, the volatile field is returned without locking.
   */
  public static String getLocalIpAddress() {
    if (sLocalIP != null) {
      return sLocalIP;
    }
    init();
    return sLocalIP;
  }

  public static synchronized String getLocalHostName() {
    init();
    return sLocalHostName;
  }

  private static boolean isValidNI(NetworkInterface ni) throws SocketException {
    // Interfaces whose names start with "docker" are skipped along with loopback interfaces and
    // interfaces that are down, so container bridge addresses are never picked.
    return !ni.isLoopback() && ni.isUp() && !ni.getName().startsWith("docker");
  }

  private static boolean isValidV4Address(InetAddress address) throws IOException {
    return !address.isAnyLocalAddress() && !address.isLinkLocalAddress() && !address.isLoopbackAddress() && address instanceof Inet4Address;
  }

  private static boolean isValidV6Address(InetAddress address) throws IOException {
    // Stricter than the IPv4 filter: site-local and multicast addresses are also rejected.
    return (!address.isAnyLocalAddress() && !address.isLinkLocalAddress() && !address.isLoopbackAddress() &&
            !address.isSiteLocalAddress() && !address.isMulticastAddress() && address instanceof Inet6Address);
  }

  public static final String getRemoteHost(HttpServletRequest request) {
    // Headers are tried in this order: X-Forwarded-For, Proxy-Client-IP, WL-Proxy-Client-IP, then
    // the socket peer address. A header that is missing, empty, or equal to "unknown" in any
    // letter case moves on to the next source. The chosen header value is returned exactly as
    // received, so a comma-separated forwarding chain comes back whole.
    String ip = request.getHeader("X-Forwarded-For");
    if ((ip == null) || (ip.length() == 0) || ("unknown".equalsIgnoreCase(ip))) {
      ip = request.getHeader("Proxy-Client-IP");
    }

    if ((ip == null) || (ip.length() == 0) || ("unknown".equalsIgnoreCase(ip))) {
      ip = request.getHeader("WL-Proxy-Client-IP");
    }

    if ((ip == null) || (ip.length() == 0) || ("unknown".equalsIgnoreCase(ip))) {
      ip = request.getRemoteAddr();
    }
    // Only the socket address can reach this check empty; the fallback guarantees a non-null
    // result.
    if ((ip == null) || (ip.length() == 0)) {
      ip = "unknown";
    }

    return ip;
  }

  /*
   * Ask whether port can be bind
   */
  public static boolean isAvailable(int port) throws UnknownHostException {
    // The probe targets the address that the local host name resolves to. A listener reachable
    // only on some other address is not seen.
    String localhost = InetAddress.getLocalHost().getHostAddress();
    return !isPortUsed(localhost, port);
  }

  /**
   * connect to localhost with port
   *
   * @param host localhost
   * @param port port to be check
   * @return port use status
   */
  private static boolean isPortUsed(String host, int port) {
    try {
      // A connection accepted within 100 ms means something is listening on the port. A refusal, a
      // timeout or any other IOException counts as free. try-with-resources closes the probe
      // socket in every case.
      try (Socket s = new Socket()) {
        s.connect(new InetSocketAddress(host, port), 100);
        return true;
      }
    } catch (IOException e) {
      return false;
    }
  }

  public static int getAvailablePort(int startPort) throws IOException {
    // Scans upward from startPort with one connect probe per port and stops before 65535. For
    // example, with startPort 8080 and 8080 taken, it returns 8081 if the probe on 8081 fails to
    // connect.
    for (int i = startPort; i < 65535; i++) {
      if (isAvailable(i)) {
        return i;
      }
    }
    throw new IOException("Can't not find available port from " + startPort);
  }

  public static String getBindedHostIP() {
    // Because of the default, an unset property yields the wildcard address. Only a property set
    // to a zero-length value leads to the interface scan.
    String ip = System.getProperty("server.bind.ip", "0.0.0.0");
    return ip != null && ip.length() > 0 ? ip : getLocalIpAddress();
  }

}
