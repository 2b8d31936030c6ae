package com.alrivia.freeswitch.eventspitter;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

/**
 * Describes one event source: its port, logon text, index prefix, document type, ignored line
 * prefixes and whether its values are URL-encoded.
 */
public interface SystemType {
	public int getPort();

	public void logon(Writer w) throws IOException;

	public String getIndexPrefix();

	public String getEventType();

	public List<String> skipLinesWithThisPrefix();

	public boolean urlEncodesValues();
}
