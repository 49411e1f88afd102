/*
 * Reads the local IPv4 address and MAC from the first network interface that is up, is not
 * loopback and has a hardware address. Each getter looks up the interface on its own, so the two
 * results can come from different interfaces if the network changes between the calls.
 */
package netty.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * 本机网卡的IP和MAC地址
 */
public class LocalMacIp {

	/**
	 * 第一块已启用的非回环网卡, 没有时为null
	 */
	private static NetworkInterface getInterface() throws SocketException {
		// The interfaces are scanned in the order the JDK reports them, and the first one that
		// qualifies wins.
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			// getHardwareAddress is null for interfaces without a MAC, so those are skipped.
			if (ni.isUp() && !ni.isLoopback() && ni.getHardwareAddress() != null) {
				return ni;
			}
		}
		return null;
	}

	public static String getLocalIP() throws Exception {
		NetworkInterface ni = getInterface();
		if (ni != null) {
			for (InetAddress address : Collections.list(ni.getInetAddresses())) {
				if (address instanceof Inet4Address) {
					return address.getHostAddress();
				}
			}
		}
		// This fallback runs when no interface qualifies or the chosen one has no IPv4 address; it
		// uses the host name's address, which may be a loopback address.
		return InetAddress.getLocalHost().getHostAddress();
	}

	public static String getLocalMac() throws SocketException {
		NetworkInterface ni = getInterface();
		if (ni == null) {
			// An empty string, not null, when no interface qualifies.
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : ni.getHardwareAddress()) {
			if (sb.length() > 0) {
				sb.append("-");
			}
			// Each byte is printed as two upper-case hex digits and negatives come out unsigned,
			// e.g. bytes 0x00, 0x1A, (byte) 0xFF give 00-1A-FF.
			sb.append(String.format("%02X", b));
		}
		return sb.toString();
	}
}
