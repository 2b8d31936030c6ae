/*
 * Supplies the FreeSWITCH event-socket settings: its port, logon text, index prefix, document
 * type, skipped header lines and URL-decoded values.
 */
package com.alrivia.freeswitch.eventspitter;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

public class FreeSwitchLogon implements SystemType {
	@Override
	public int getPort() {
		return 8082;
	}

	@Override
	public void logon(Writer w) throws IOException {
		// Authenticates, then subscribes to all events in plain text; each command ends with a
		// blank line.
		w.write("auth ClueCon\n\nevents plain all\n\n");
	}

	@Override
	public String getIndexPrefix() {
		return "freeswitch";
	}

	@Override
	public String getEventType() {
		return "esl";
	}

	@Override
	public List<String> skipLinesWithThisPrefix() {
		return Lists.newArrayList("Content-Length:", "Content-Type:", "Reply-Text:");
	}

	@Override
	public boolean urlEncodesValues() {
		return true;
	}
}
