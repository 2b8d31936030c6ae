package com.alrivia.freeswitch.eventspitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class FreeSwitchEventSpitterTest extends EventSpitterTest {
	@Test
	public void indexesEventsFromTheEventSocket() throws Exception {
		// An unknown service name falls back to FreeSWITCH. The stand-in URL-encodes each value
		// and sends framing headers and logon replies, which give no documents.
		List<Map<String, Object>> documents = run("esl", 8082, "unknownspitter",
				"Event-Name: CHANNEL_CREATE\nCaller-Caller-ID-Name: Smith, John: Sales 100%\n\n"
						+ "Event-Name: CHANNEL_ANSWER\n\nEvent-Name: CHANNEL_HANGUP\n",
				"freeswitch", 3);
		for (Map<String, Object> document : documents) {
			assertFalse(document.containsKey("Content-Length"));
			assertFalse(document.containsKey("Content-Type"));
			assertFalse(document.containsKey("Reply-Text"));
			if ("CHANNEL_CREATE".equals(document.get("Event-Name"))) {
				assertEquals("Smith, John: Sales 100%", document.get("Caller-Caller-ID-Name"));
			}
		}
	}
}
