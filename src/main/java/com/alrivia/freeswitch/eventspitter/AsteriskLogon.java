/*
 * Supplies the settings for an Asterisk manager-interface source: port 5038, a login action ended
 * by a blank line, index prefix "asterisk", document type "ami", no skipped lines and plain
 * values.
 */
package com.alrivia.freeswitch.eventspitter;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

public class AsteriskLogon implements SystemType {
	@Override
	public int getPort() {
		return 5038;
	}

	@Override
	public void logon(Writer w) throws IOException {
		w.write("Action: Login\nUserName: example_user\nSecret: SECRET_PLACEHOLDER\n\n");
	}

	@Override
	public String getIndexPrefix() {
		return "asterisk";
	}

	@Override
	public List<String> skipLinesWithThisPrefix() {
		// An empty list means no line is dropped before parsing.
		return Lists.newArrayList();
	}

	@Override
	public String getEventType() {
		return "ami";
	}

	@Override
	public boolean urlEncodesValues() {
		// The manager interface sends values plain.
		return false;
	}
}
