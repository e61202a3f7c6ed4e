/*
 * Picks an IPv4 address to name this host: findFirstNonLoopbackHostInfo walks the network
 * interfaces and wraps its pick in a HostInfo, which can pack it into an int. The constructor's
 * options are never read.
 */
package kd.bos.trace.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the address this host is reached at.
 */
public class InetUtils {

	private static final Logger logger = LoggerFactory.getLogger(InetUtils.class);

	public InetUtils(InetUtilsProperties properties) {
	}

	/**
	 * The first IPv4 address of an interface that is up and not loopback; the local host address
	 * when there is none.
	 */
	public HostInfo findFirstNonLoopbackHostInfo() {
		try {
			Enumeration<NetworkInterface> nics = NetworkInterface.getNetworkInterfaces();
			while (nics != null && nics.hasMoreElements()) {
				NetworkInterface nic = nics.nextElement();
				if (!nic.isUp() || nic.isLoopback()) {
					continue;
				}
				Enumeration<InetAddress> addresses = nic.getInetAddresses();
				while (addresses.hasMoreElements()) {
					InetAddress address = addresses.nextElement();
					if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
						return new HostInfo(address);
					}
				}
			}
			// Reached when no interface that is up has an IPv4 address; getLocalHost may give an
			// IPv6 address, for which getIpAddressAsInt yields 0.
			return new HostInfo(InetAddress.getLocalHost());
		} catch (Exception e) {
			logger.warn("InetUtils.findFirstNonLoopbackHostInfo error:" + e);
			// Any failure, such as an UnknownHostException from getLocalHost, ends with the
			// loopback address, so callers always get a HostInfo.
			return new HostInfo(InetAddress.getLoopbackAddress());
		}
	}

	public static class HostInfo {

		private final InetAddress address;

		HostInfo(InetAddress address) {
			this.address = address;
		}

		/**
		 * The IPv4 address as an int, e.g. 10.0.0.1 gives 0x0A000001; 0 for an IPv6 address.
		 */
		public int getIpAddressAsInt() {
			byte[] b = address.getAddress();
			if (b.length != 4) {
				return 0;
			}
			// Bytes are signed, so 192 is stored as -64; without & 0xff its sign would fill the
			// higher bits of the int.
			return (b[0] & 0xff) << 24 | (b[1] & 0xff) << 16 | (b[2] & 0xff) << 8 | (b[3] & 0xff);
		}
	}
}
