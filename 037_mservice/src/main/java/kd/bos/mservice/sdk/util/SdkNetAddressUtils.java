/*
 * Finds one local IP address and host name by scanning network interfaces and keeps them in static
 * fields; it also probes local ports and reads OS and bind settings. init fills the cache under
 * the class lock. getLocalIpAddress reads the volatile IP without locking once it is set, while
 * getLocalHostName always goes through init, which returns at once when an address is already
 * held. Whether IPv4 or IPv6 is picked is fixed at class load by java.net.preferIPv6Addresses.
 */
package kd.bos.mservice.sdk.util;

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

import kd.bos.util.SystemProperties;

/**
 * 获取当前服务器操作系统、IP地址和主机名
 */
public class SdkNetAddressUtils {

    public static final String OS_NAME = getSystemProperty("os.name");
    /**
     * OS_NAME must stay declared above this field: static initialisers run in text order, so if
     * they were swapped the match would see null and give false.
     */
    public static final boolean IS_OS_WINDOWS = getOsMatchesName("Windows");

    /**
     * parseBoolean gives false for null or any text other than "true" (ignoring case), so IPv4 is
     * the default.
     */
    private static final boolean isPreferIPv6 = Boolean.parseBoolean(SystemProperties.getWithEnv("java.net.preferIPv6Addresses"));

    /**
     * volatile so the unlocked read in getLocalIpAddress sees the value written inside
     * synchronized init.
     */
    private static volatile String sLocalIP;
    private static String sLocalHostName;
    private static InetAddress inet4Address;
    private static InetAddress inet6Address;


    private synchronized static void init() {
        // Only the address of the active family is checked, so the scan and the name lookups run
        // once per class.
        if (isPreferIPv6) {
            if (inet6Address != null) return;
        } else {
            if (inet4Address != null) return;
        }

        try {
            Enumeration<NetworkInterface> netInterfaces;
            netInterfaces = NetworkInterface.getNetworkInterfaces();

            // 非Windows系统下倒序遍历网卡
            if (!IS_OS_WINDOWS) {
                // The first valid address wins, so on non-Windows systems the last qualifying
                // interface in system order is chosen.
                List<NetworkInterface> netIFs = Collections.list(netInterfaces);
                Collections.reverse(netIFs);
                netInterfaces = Collections.enumeration(netIFs);
            }

            Enumeration<NetworkInterface> ee = netInterfaces;
            // The outer condition stops the scan once the preferred address is set; the inner
            // break only leaves the address loop.
            while (ee.hasMoreElements() && (isPreferIPv6 ? inet6Address == null : inet4Address == null)) {
                NetworkInterface ni = ee.nextElement();
                if (isValidNI(ni)) {
                    Enumeration<InetAddress> addresses = ni.getInetAddresses();
                    while (addresses.hasMoreElements()) {
                        InetAddress address = addresses.nextElement();
                        if (isPreferIPv6) {
                            if (isValidV6Address(address)) {
                                inet6Address = address;
                                break;
                            }
                        } else {
                            if (isValidV4Address(address)) {
                                inet4Address = address;
                                break;
                            }
                        }
                    }
                }
            }
            String ipv6AddressSplitMarker = "%";
            if (isPreferIPv6) {
                // If no interface qualified, fall back to InetAddress.getLocalHost, whose address
                // may be of either family.
                if (inet6Address == null) inet6Address = InetAddress.getLocalHost();
                sLocalIP = inet6Address.getHostAddress();
                // Drops the IPv6 scope suffix, e.g. "2001:db8::1%2" becomes "2001:db8::1"; text
                // without "%" is kept as is.
                int delim = sLocalIP.indexOf(ipv6AddressSplitMarker);
                sLocalIP = (delim < 0) ? sLocalIP : sLocalIP.substring(0, delim);
                sLocalHostName = inet6Address.getHostName();
            } else {
                if (inet4Address == null) inet4Address = InetAddress.getLocalHost();
                sLocalIP = inet4Address.getHostAddress();
                sLocalHostName = inet4Address.getHostName();
            }
        } catch (IOException e) {
            // Any IOException, including one from getLocalHost, becomes an Error, which callers
            // catching Exception will not catch.
            throw new Error("Can't get ip address.", e);
        }
    }

    public static String getLocalIpAddress() {
        // Fast path: after the first init the field is non-null and no lock is taken.
        if (sLocalIP != null) return sLocalIP;
        init();
        return sLocalIP;
    }

    public synchronized static String getLocalHostName() {
        init();
        return sLocalHostName;
    }

    private static boolean isValidNI(NetworkInterface ni) throws SocketException {
        // Skips loopback interfaces, interfaces that are down and any whose name starts with
        // "docker".
        return !ni.isLoopback() && ni.isUp() && !ni.getName().startsWith("docker");
    }

    private static boolean isValidV4Address(InetAddress address) throws IOException {
        return !address.isAnyLocalAddress()
                && !address.isLinkLocalAddress()
                && !address.isLoopbackAddress()
                && address instanceof Inet4Address;
    }

    /**
     * Unlike the IPv4 check, this also rejects site-local and multicast addresses.
     */
    private static boolean isValidV6Address(InetAddress address) throws IOException {
        return !address.isAnyLocalAddress()
                && !address.isLinkLocalAddress()
                && !address.isLoopbackAddress()
                && !address.isSiteLocalAddress()
                && !address.isMulticastAddress()
                && address instanceof Inet6Address;
    }

    public static boolean isAvailable(int port) throws UnknownHostException {
        // Probes the address from InetAddress.getLocalHost, not the cached address chosen by init.
        return !isPortUsed(InetAddress.getLocalHost().getHostAddress(), port);
    }

    private static boolean isPortUsed(String host, int port) {
        try (Socket socket = new Socket()) {
            // A connect that succeeds within 100 ms means something is listening; refusal, timeout
            // or any other IOException counts as free.
            socket.connect(new InetSocketAddress(host, port), 100);
            return true;
        } catch (IOException exception) {
            return false;
        }
    }


    public static int getAvailablePort(int startPort) throws IOException {
        // Tries ports upward, each taking up to 100 ms; port 65535 is never tried. E.g. startPort
        // 8080 with 8080 busy returns 8081 if nothing answers there.
        for (int port = startPort; port < 65535; port++)
            if (isAvailable(port))
                return port;
        throw new IOException("Can't not find available port from " + startPort);
    }

    public static String getBindedHostIP() {
        // Because the default is non-empty, only an explicitly empty server.bind.ip falls through
        // to the detected address.
        String ip = System.getProperty("server.bind.ip", "0.0.0.0");
        if (null != ip && ip.length() > 0)
            return ip;
        return getLocalIpAddress();
    }

    private static String getSystemProperty(String property) {
        try {
            return System.getProperty(property);
        } catch (SecurityException ex) {
            // we are not allowed to look at this property
            return null;
        }
    }

    private static boolean getOsMatchesName(String osNamePrefix) {
        return isOSNameMatch(OS_NAME, osNamePrefix);
    }

    private static boolean isOSNameMatch(final String osName, final String osNamePrefix) {
        // A null OS name, as when the property cannot be read, matches nothing, so IS_OS_WINDOWS
        // becomes false.
        if (osName == null) {
            return false;
        }
        return osName.startsWith(osNamePrefix);
    }
}
