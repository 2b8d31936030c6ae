/*
 * Tests FSUtil: connecting to an event socket on a loopback port and failing once nothing listens
 * there, splitting the logstash.addresses property on commas, and including loopback among the
 * monitoring addresses.
 */
package com.alrivia.freeswitch.fsutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class FSUtilTest {
	@Test
	public void connectsToTheEventSocketOnLoopbackAndFailsWhenNothingListens() throws Exception {
		int port;
		// Port 0 lets the system choose a free port, and the backlog lets the connect complete
		// without any accept call.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
				Socket s = FSUtil.getESLSocket(server.getLocalPort())) {
			port = server.getLocalPort();
			assertEquals(port, s.getPort());
			assertTrue(s.getInetAddress().isLoopbackAddress());
		}
		try {
			// The try block has closed the server, so this connect must throw IOException.
			FSUtil.getESLSocket(port).close();
			throw new AssertionError("connected with nothing listening");
		} catch (IOException expected) {
		}
	}

	@Test
	public void logstashAddressesComeFromTheProperty() {
		// System properties are JVM-wide, so this value stays set for later tests in the same run.
		System.setProperty("logstash.addresses", "127.0.0.1,127.0.0.2");
		assertArrayEquals(new String[] { "127.0.0.1", "127.0.0.2" }, FSUtil.getLogstashAddresses());
	}

	@Test
	public void monitoringAddressesHoldLoopback() {
		assertTrue(FSUtil.getMonitoringAddressList().stream().anyMatch(InetAddress::isLoopbackAddress));
	}
}
