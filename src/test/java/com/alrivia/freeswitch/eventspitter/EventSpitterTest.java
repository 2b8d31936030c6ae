package com.alrivia.freeswitch.eventspitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.settings.ImmutableSettings;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.NodeBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the program as a user does: an Elasticsearch node on 127.0.0.1:9300, the stand-in server
 * from stubs/ serving the given events, and ESLEventSpitter.main. Each source's test needs a JVM of
 * its own, because main reads the service name once and never returns.
 */
abstract class EventSpitterTest {
	private static final String[] COORDINATES = { "provider", "region", "datacenter", "cluster", "instance" };

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Returns the sources of the documents in today's index, after checking the fields all share. */
	List<Map<String, Object>> run(String source, int port, String serviceName, String events, String indexPrefix,
			int expected) throws Exception {
		Node node = NodeBuilder.nodeBuilder().clusterName("Logstash")
				.settings(ImmutableSettings.settingsBuilder().put("path.home", folder.newFolder().getPath())
						.put("network.host", "127.0.0.1").put("http.enabled", false)
						.put("discovery.zen.ping.multicast.enabled", false))
				.node();
		File file = folder.newFile();
		Files.write(file.toPath(), events.getBytes(StandardCharsets.UTF_8));
		Process standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				"stubs/target/stubs.jar", "stubs.EventSocketServer", source, String.valueOf(port), file.getPath())
				.inheritIO().start();
		try {
			System.setProperty("logstash.addresses", "127.0.0.1");
			System.setProperty("jazz.runtime.service.name", serviceName);
			for (String coordinate : COORDINATES) {
				System.setProperty("jazz.runtime.coordinates." + coordinate, "test-" + coordinate);
			}
			Thread spitter = new Thread(() -> ESLEventSpitter.main(new String[0]));
			spitter.setDaemon(true);
			spitter.start();

			long end = System.currentTimeMillis() + 60000;
			SearchHits hits = null;
			while ((hits == null || hits.getTotalHits() < expected) && System.currentTimeMillis() < end) {
				Thread.sleep(500);
				try {
					node.client().admin().indices().prepareRefresh().get();
					hits = node.client().prepareSearch(indexPrefix + "-*").get().getHits();
				} catch (ElasticsearchException e) {
					// The shards of a new index have not started yet
				}
			}
			assertNotNull(hits);
			assertEquals(expected, hits.getTotalHits());

			// Later passes find no event socket; each must close its client, or its threads pile up.
			int threads = Thread.activeCount();
			Thread.sleep(5000);
			assertTrue(Thread.activeCount() < threads + 20);

			String index = indexPrefix + "-" + DateTimeFormatter.ofPattern("yyyy.MM.dd").format(LocalDate.now(ZoneOffset.UTC));
			List<Map<String, Object>> documents = new ArrayList<>();
			for (SearchHit hit : hits) {
				assertEquals(index, hit.getIndex());
				assertEquals(source + "-event", hit.getType());
				Map<String, Object> document = hit.getSource();
				assertEquals(serviceName, document.get("jazz.runtime.service.name"));
				for (String coordinate : COORDINATES) {
					assertEquals("test-" + coordinate, document.get("jazz.runtime.coordinates." + coordinate));
				}
				assertNotNull(document.get("@timestamp"));
				documents.add(document);
			}
			return documents;
		} finally {
			standIn.destroy();
			node.close();
		}
	}
}
