/*
 * Finds network endpoints: a connected socket to the event source, the Logstash hosts to index
 * into, and local addresses to monitor. Each method scans the host's network interfaces and keeps
 * the addresses whose text matches private IPv4 patterns. getESLSocket tries the FreeSWITCH config
 * file first and then local addresses. getLogstashAddresses prefers a system property and falls
 * back to fixed host sets. getMonitoringAddressList uses only the interfaces.
 */
package com.alrivia.freeswitch.fsutils;

import com.google.common.base.Charsets;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FSUtil {
	private static final Logger log = LoggerFactory.getLogger(FSUtil.class);

	public static Socket getESLSocket(int port) throws IOException {
		// The listen address is read from the FreeSWITCH event-socket config only when that file
		// exists.
		File f = new File("/etc/freeswitch/configs/event_socket.xml");
		if (f.exists() && f.isFile()) {
			try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f), Charsets.UTF_8))) {
				for (String line = br.readLine(); line != null; line = br.readLine()) {
					if (!line.contains("listen-ip")) {
						continue;
					}
					String[] split = line.split("\"");

					// Wildcard listen addresses cannot be connected to directly
					if ("::".equals(split[split.length - 2])) {
						continue;
					}
					if ("0.0.0.0".equals(split[split.length - 2])) {
						continue;
					}
					// Connects on port 8021 here, not on the port argument; a failed connect is
					// caught below and also ends the scan of the file.
					return new Socket(split[split.length - 2], 8021);
				}
			} catch (Exception e) {
				log.debug("Unable to read event_socket file", e);
			}
		} else {
			log.debug("no file to parse at " + f.getAbsolutePath());
		}
		// Loopback is tried first, then each matching private address in interface order.
		List<InetAddress> addressList = Lists.newArrayList(InetAddress.getByName("127.0.0.1"));

		try {
			Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
			while (e.hasMoreElements()) {
				NetworkInterface n = e.nextElement();
				Enumeration<InetAddress> ee = n.getInetAddresses();
				while (ee.hasMoreElements()) {
					InetAddress i = ee.nextElement();
					// IPv6 addresses never match these patterns, so only IPv4 addresses are tried.
					if (i.getHostAddress().matches("(^192\\.168\\..*)|(^10\\..*)|(^172\\.1[6-9]\\..*)|(^172\\.2[0-9]\\..*)|(^172\\.3[0-1]\\..*)")) {
						addressList.add(i);
					}
				}
			}
		} catch (SocketException e) {
			log.debug("Unable to get local network interfaces", e);
		}

		for (InetAddress i : addressList) {
			try {
				// The first address that accepts a connection wins; each failure is logged at
				// debug level and the next address is tried.
				return new Socket(i, port);
			} catch (Exception e) {
				log.debug("Unable to connect to esl on " + i + " " + e.getClass() + (e.getMessage() != null ? ": " + e.getMessage() : ""));
			}
		}

		// Reached only when the file gave no socket and every listed address failed.
		throw new IOException("Unable to connect on any interface.");
	}

	/**
	 * Returns the comma-separated hosts of the logstash.addresses property when it is set. Else it
	 * returns one fixed host set if a local address matches; otherwise, including when interfaces
	 * cannot be listed, it returns the other set.
	 */
	public static String[] getLogstashAddresses() {
		String addresses = System.getProperty("logstash.addresses");
		if (!Strings.isNullOrEmpty(addresses)) {
			// Hosts are split on commas without trimming, so any spaces around a name stay in it.
			return addresses.split(",");
		}

		try {
			Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
			while (e.hasMoreElements()) {
				NetworkInterface n = e.nextElement();
				Enumeration<InetAddress> ee = n.getInetAddresses();
				while (ee.hasMoreElements()) {
					InetAddress i = ee.nextElement();
					// A 172.16/12 local address selects the first set of Logstash hosts
					if (i.getHostAddress().matches("(^172\\.1[6-9]\\..*)|(^172\\.2[0-9]\\..*)|(^172\\.3[0-1]\\..*)")) {
						return new String[] { "172.31.1.85", "172.31.1.86", "172.31.1.87", "172.31.1.88" };
					}
				}
			}
		} catch (SocketException e) {
			log.debug("Unable to get local network interfaces", e);
		}

		return new String[] { "10.132.0.85", "10.132.0.86", "10.132.0.87", "10.132.0.88" };
	}

	public static List<InetAddress> getMonitoringAddressList() {
		List<InetAddress> addressList = new ArrayList<>();
		try {
			Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
			while (e.hasMoreElements()) {
				NetworkInterface n = e.nextElement();
				Enumeration<InetAddress> ee = n.getInetAddresses();
				while (ee.hasMoreElements()) {
					InetAddress i = ee.nextElement();
					// Unlike the list in getESLSocket, 127.x addresses are kept here, and nothing
					// is added by default when no address matches.
					if (i.getHostAddress().matches("(^127\\..*)|(^192\\.168\\..*)|(^10\\..*)|(^172\\.1[6-9]\\..*)|(^172\\.2[0-9]\\..*)|(^172\\.3[0-1]\\..*)")) {
						addressList.add(i);
					}
				}
			}
		} catch (SocketException e) {
			// On failure the addresses gathered so far, possibly none, are still returned.
			log.error("Cannot bind to any interfaces.", e);
		}
		return addressList;
	}
}
