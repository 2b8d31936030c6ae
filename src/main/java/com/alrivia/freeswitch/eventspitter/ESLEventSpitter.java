/*
 * Reads header-style events from a telephony event socket and bulk-indexes each one into
 * Elasticsearch, in an endless loop. main picks a SystemType from a system property. Each pass
 * then connects a transport client to the Logstash hosts, opens the socket through FSUtil and
 * sends the logon text. It turns each block of "key: value" lines ended by a blank line into one
 * document. Documents are batched and sent when a batch grows large or old, and again as the pass
 * ends; any failure restarts the loop after a pause.
 */
package com.alrivia.freeswitch.eventspitter;

import com.google.common.base.Charsets;
import com.alrivia.freeswitch.fsutils.FSUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.List;

import org.elasticsearch.action.WriteConsistencyLevel;
import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.base.Strings;
import org.elasticsearch.common.joda.time.DateTimeFieldType;
import org.elasticsearch.common.joda.time.Instant;
import org.elasticsearch.common.settings.ImmutableSettings;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ESLEventSpitter {
	private static final Logger log = LoggerFactory.getLogger(ESLEventSpitter.class);

	public static void main(String[] args) {
		SystemType system;

		// Only "amieventspitter" selects Asterisk; a missing, empty or any other value falls back
		// to FreeSWITCH.
		String serviceName = System.getProperty("jazz.runtime.service.name");

		if (Strings.isNullOrEmpty(serviceName)) {
			log.warn("No service name passed. Defaulting to esl");
			system = new FreeSwitchLogon();
		} else if ("amieventspitter".equals(serviceName)) {
			system = new AsteriskLogon();
		} else if ("esleventspitter".equals(serviceName)) {
			system = new FreeSwitchLogon();
		} else {
			log.warn("Unknown service name passed. Defaulting to esl.");
			system = new FreeSwitchLogon();
		}

		// Gives one index per day, e.g. prefix "freeswitch" yields names of the form
		// "freeswitch-YYYY.MM.DD".
		String indexFormat = system.getIndexPrefix() + "-%04d.%02d.%02d";

		final List<String> skips = system.skipLinesWithThisPrefix();

		// Each pass builds a new client and socket, and closes both when it ends. Any exception ends
		// the pass, and the next pass starts after a one-second pause.
		while (true) {
			int added = 0;

			try {
				// ignore_cluster_name lets the client use nodes whatever cluster name they report.
				final Settings settings = ImmutableSettings.settingsBuilder().put("cluster.name", "Logstash")
						.put("client.transport.ignore_cluster_name", true).build();

				TransportClient client = new TransportClient(settings);

				// Every Logstash host is reached on transport port 9300.
				for (String address : FSUtil.getLogstashAddresses()) {
					client = client.addTransportAddress(new InetSocketTransportAddress(address, 9300));
				}
				BulkRequestBuilder bulkRequest = client.prepareBulk();

				try (Socket s = FSUtil.getESLSocket(system.getPort())) {
					BufferedReader br = new BufferedReader(new InputStreamReader(s.getInputStream(), Charsets.UTF_8));

					OutputStreamWriter osw = new OutputStreamWriter(s.getOutputStream(), Charsets.UTF_8);
					system.logon(osw);
					osw.flush();

					boolean foundItems = false;
					long begin = System.currentTimeMillis();
					try {
						XContentBuilder obj = XContentFactory.jsonBuilder().startObject();

						// The label lets the inner skip loop jump straight to the next line.
						lines: for (String line = br.readLine(); line != null; line = br.readLine()) {
							// Lines with an ignored prefix are dropped entirely
							for (String skip : skips) {
								if (line.startsWith(skip)) {
									continue lines;
								}
							}

							// An empty line ends the current event
							if (line.equals("")) {
								// A blank line with no fields before it, such as a second blank
								// line in a row, makes no document.
								if (!foundItems) {
									continue;
								}

								// Joda's Instant reads its fields in UTC, so the index name uses
								// the UTC day.
								Instant timestamp = Instant.now();

								String index = String.format(indexFormat, timestamp.get(DateTimeFieldType.year()),
										timestamp.get(DateTimeFieldType.monthOfYear()),
										timestamp.get(DateTimeFieldType.dayOfMonth()),
										timestamp.get(DateTimeFieldType.hourOfDay()));

								obj = obj.field("jazz.runtime.service.name",
										System.getProperty("jazz.runtime.service.name"))
										.field("jazz.runtime.coordinates.provider",
												System.getProperty("jazz.runtime.coordinates.provider"))
										.field("jazz.runtime.coordinates.region",
												System.getProperty("jazz.runtime.coordinates.region"))
										.field("jazz.runtime.coordinates.datacenter",
												System.getProperty("jazz.runtime.coordinates.datacenter"))
										.field("jazz.runtime.coordinates.cluster",
												System.getProperty("jazz.runtime.coordinates.cluster"))
										.field("jazz.runtime.coordinates.instance",
												System.getProperty("jazz.runtime.coordinates.instance"))
										.field("@timestamp", timestamp.toDateTime()).endObject();
								// setCreate(true) makes each document a create rather than an
								// overwrite, and the type is the source's event type plus
								// "-event", e.g. "esl-event".
								bulkRequest.add(client.prepareIndex(index, system.getEventType() + "-event")
										.setCreate(true).setSource(obj).setConsistencyLevel(WriteConsistencyLevel.ONE)
										.setRefresh(true));
								added++;

								// Size and age are checked only when an event ends. The 5001st
								// event in a batch sends it, and so does the first event that ends
								// more than five seconds after the batch began. A quiet stream
								// holds its batch until the next event or the end of the pass.
								if ((System.currentTimeMillis() - begin) > 5000 || added > 5000) {
									// actionGet blocks until the bulk reply arrives; if it throws,
									// the batch and count are left unchanged, so the finally block
									// below sends the same batch again.
									client.bulk(bulkRequest.request()).actionGet();
									bulkRequest = client.prepareBulk();
									begin = System.currentTimeMillis();
									added = 0;
								}
								// A fresh builder is needed because the last one was closed with
								// endObject and handed to the batch.
								obj = XContentFactory.jsonBuilder().startObject();
								foundItems = false;
								continue;
							}

							// Only the first colon splits the line, so any later colons stay in
							// the value. The value is then URL-decoded where the source encodes it.
							int index = line.indexOf(':');
							if (index > -1) {
								String value = line.substring(index + 1).trim();
								// URLDecoder turns '+' into a space and throws on a malformed %
								// sequence, which ends the pass.
								obj = obj.field(line.substring(0, index).trim(), system.urlEncodesValues()
										? URLDecoder.decode(value, Charsets.UTF_8.name()) : value);
								foundItems = true;
							}
						}
					} finally {
						try {
							// Sends whatever is still batched when the socket closes or fails, and
							// waits for it before the client closes. A failure here is logged and
							// not retried.
							if (added > 0) {
								client.bulk(bulkRequest.request()).actionGet();
							}
						} catch (Exception e) {
							log.warn("Unable to post results in catch block. These results will be lost.", e);
						}
					}
				} finally {
					// Runs on every exit from the pass, after the final send has been tried.
					client.close();
				}
			} catch (Exception e) {
				log.warn("Error in parser. Retrying in 1 second", e);
			}

			try {
				// The pause follows both clean ends and failures, so a closed socket is reopened
				// after one second.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				log.warn("Unable to sleep", e);
			}
		}
	}

}
