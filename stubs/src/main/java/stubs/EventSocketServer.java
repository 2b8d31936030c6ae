package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a FreeSWITCH event socket (esl) or an Asterisk manager interface (ami) server. It
 * listens on 127.0.0.1, serves one connection, answers the logon, sends each event of the events
 * file and then closes. The events file holds blocks of "Name: value" lines, with a blank line
 * between events.
 *
 * Usage: java -cp stubs.jar stubs.EventSocketServer esl|ami PORT EVENTS_FILE
 */
public class EventSocketServer {
	public static void main(String[] args) throws IOException {
		List<List<String>> events = new ArrayList<>();
		List<String> event = new ArrayList<>();
		for (String line : Files.readAllLines(Paths.get(args[2]), StandardCharsets.UTF_8)) {
			if (!line.trim().isEmpty()) {
				event.add(line);
			} else if (!event.isEmpty()) {
				events.add(event);
				event = new ArrayList<>();
			}
		}
		if (!event.isEmpty()) {
			events.add(event);
		}

		try (ServerSocket server = new ServerSocket(Integer.parseInt(args[1]), 1, InetAddress.getByName("127.0.0.1"));
				Socket s = server.accept()) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
			if ("esl".equals(args[0])) {
				out.write("Content-Type: auth/request\n\n");
				out.flush();
				for (String command = readCommand(in); command != null; command = readCommand(in)) {
					boolean subscribed = command.startsWith("events plain");
					String reply = command.startsWith("auth ") ? "+OK accepted"
							: subscribed ? "+OK event listener enabled plain" : "-ERR command not found";
					out.write("Content-Type: command/reply\nReply-Text: " + reply + "\n\n");
					if (subscribed) {
						break;
					}
				}
				for (List<String> e : events) {
					StringBuilder body = new StringBuilder();
					for (String line : e) {
						int colon = line.indexOf(':');
						body.append(line.substring(0, colon).trim()).append(": ")
								.append(URLEncoder.encode(line.substring(colon + 1).trim(), "UTF-8")).append('\n');
					}
					body.append('\n');
					out.write("Content-Length: " + body.toString().getBytes(StandardCharsets.UTF_8).length
							+ "\nContent-Type: text/event-plain\n\n" + body);
				}
			} else {
				out.write("Asterisk Call Manager/5.0.0\r\n");
				out.flush();
				readCommand(in);
				out.write("Response: Success\r\nMessage: Authentication accepted\r\n\r\n");
				for (List<String> e : events) {
					for (String line : e) {
						out.write(line + "\r\n");
					}
					out.write("\r\n");
				}
			}
			out.flush();
		}
	}

	/** Reads the lines up to a blank line, prints them and returns them, or null at the end. */
	private static String readCommand(BufferedReader in) throws IOException {
		StringBuilder command = new StringBuilder();
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			if (line.isEmpty()) {
				if (command.length() > 0) {
					System.out.println(command);
					return command.toString();
				}
			} else {
				command.append(command.length() > 0 ? "\n" : "").append(line);
			}
		}
		return null;
	}
}
