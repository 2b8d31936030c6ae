package com.alrivia.freeswitch.eventspitter;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class AsteriskEventSpitterTest extends EventSpitterTest {
	@Test
	public void indexesEventsFromTheManagerInterface() throws Exception {
		// Nothing is skipped for this source, so the login reply and a framing-like header are
		// kept; the colon-free block gives no document. Values are plain, not URL-encoded.
		List<Map<String, Object>> documents = run("ami", 5038, "amieventspitter",
				"Event: Newchannel\nChannel: SIP/100\nCallerIDName: Smith+Jones 100%\n\nno colon here\n\nEvent: Hangup\nContent-Type: text/plain\n",
				"asterisk", 3);
		Map<Object, Map<String, Object>> byEvent = new HashMap<>();
		for (Map<String, Object> document : documents) {
			byEvent.put(document.getOrDefault("Event", document.get("Response")), document);
		}
		assertEquals("Authentication accepted", byEvent.get("Success").get("Message"));
		assertEquals("SIP/100", byEvent.get("Newchannel").get("Channel"));
		assertEquals("Smith+Jones 100%", byEvent.get("Newchannel").get("CallerIDName"));
		assertEquals("text/plain", byEvent.get("Hangup").get("Content-Type"));
	}
}
