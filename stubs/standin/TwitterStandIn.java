/*
 * A stand-in for Twitter's REST API v1.1 and image host, which can't be reached here: one account,
 * and what is posted to it. Sign-in is not rebuilt: it refuses a request without an OAuth header.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class TwitterStandIn {
	public record Posted(String text, String latitude, String longitude, byte[] photo) {
	}

	private final String user;
	private final long id;
	/** Oldest first, and a line for each request answered */
	public final List<Posted> statuses = new CopyOnWriteArrayList<>();
	public final List<String> log = new CopyOnWriteArrayList<>();
	public byte[] image;
	private final HttpServer server;

	public TwitterStandIn(long id, String name, String screenName, String description, int followers) throws IOException {
		this.id = id;
		// The account as JSON, less its statuses count and its image's address.
		user = "{\"id\":" + id + ",\"name\":" + quote(name) + ",\"screen_name\":" + quote(screenName)
				+ ",\"description\":" + quote(description) + ",\"followers_count\":" + followers;
		BufferedImage picture = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		Arrays.fill(((DataBufferInt) picture.getRaster().getDataBuffer()).getData(), 0xF9A825);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(picture, "png", png);
		image = png.toByteArray();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::answer);
		server.start();
	}

	public String restBaseURL() {
		return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/1.1/";
	}

	private void answer(HttpExchange exchange) throws IOException {
		String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
		if (route.startsWith("GET /profile_images/")) {
			// Not image/*: the JVM would turn that into an image source, not the stream the app reads.
			send(exchange, route, 200, "application/octet-stream", image);
			return;
		}
		Map<String, String> params = new HashMap<>();
		readForm(exchange.getRequestURI().getRawQuery(), params);
		byte[] body = exchange.getRequestBody().readAllBytes();
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		byte[] photo = type.startsWith("multipart/form-data") ? readParts(type.substring(type.indexOf("boundary=") + 9), body, params) : null;
		readForm(photo == null ? new String(body, UTF_8) : null, params);
		String text = params.getOrDefault("status", "");
		if (exchange.getRequestHeaders().getFirst("Authorization") == null) {
			error(exchange, route, 401, 215, "Bad Authentication data.");
		} else if (route.equals("GET /1.1/account/verify_credentials.json")
				|| route.equals("GET /1.1/users/show.json") && String.valueOf(id).equals(params.get("user_id"))) {
			// users/show is answered only for this account's user_id. A lookup of any other user,
			// or by screen_name, gets 404 in this stub, where Twitter would return that user.
			sendJson(exchange, route, 200, account(exchange));
		} else if (route.equals("GET /1.1/statuses/home_timeline.json")) {
			String account = account(exchange);
			StringJoiner timeline = new StringJoiner(",", "[", "]");
			// Returns every status, newest first, and ignores count, since_id and max_id.
			// Twitter's home_timeline returns 20 by default and pages by those parameters.
			for (int i = statuses.size() - 1; i >= 0; i--) {
				timeline.add(status(i, account));
			}
			sendJson(exchange, route, 200, timeline.toString());
		} else if (!route.matches("POST /1.1/statuses/update(_with_media)?.json")) {
			error(exchange, route, 404, 34, "Sorry, that page does not exist.");
		} else if (text.isEmpty()) {
			error(exchange, route, 403, 170, "Missing required parameter: status.");
		} else if (text.codePointCount(0, text.length()) > 140) {
			error(exchange, route, 403, 186, "Status is over 140 characters.");
		} else {
			statuses.add(new Posted(text, params.get("lat"), params.get("long"), photo));
			sendJson(exchange, route, 200, status(statuses.size() - 1, account(exchange)));
		}
	}

	private String account(HttpExchange exchange) {
		// The image address comes from the request's Host header and is the same for every
		// account. Twitter points to its own image host, with a name for each user.
		return user + ",\"statuses_count\":" + statuses.size() + ",\"profile_image_url\":"
				+ quote("http://" + exchange.getRequestHeaders().getFirst("Host") + "/profile_images/account_normal.png") + "}";
	}

	private String status(int index, String account) {
		Posted posted = statuses.get(index);
		// GeoJSON order: longitude first.
		String coordinates = posted.latitude() == null ? "null" : "{\"type\":\"Point\",\"coordinates\":[" + posted.longitude() + "," + posted.latitude() + "]}";
		// Status ids are the list position plus one, unlike Twitter's large generated ids.
		return "{\"id\":" + (index + 1) + ",\"text\":" + quote(posted.text())
				+ ",\"coordinates\":" + coordinates + ",\"user\":" + account + "}";
	}

	private void error(HttpExchange exchange, String route, int httpCode, int code, String message) throws IOException {
		sendJson(exchange, route + " refused: " + message, httpCode, "{\"errors\":[{\"code\":" + code + ",\"message\":" + quote(message) + "}]}");
	}

	private void sendJson(HttpExchange exchange, String line, int code, String json) throws IOException {
		send(exchange, line, code, "application/json;charset=utf-8", json.getBytes(UTF_8));
	}

	private void send(HttpExchange exchange, String line, int code, String type, byte[] body) throws IOException {
		log.add(line);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private static void readForm(String form, Map<String, String> params) {
		for (String pair : form == null || form.isEmpty() ? new String[0] : form.split("&")) {
			String[] keyValue = pair.split("=", 2);
			params.put(URLDecoder.decode(keyValue[0], UTF_8), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], UTF_8) : "");
		}
	}

	/** Puts the text parts into params and returns the bytes of the file part. */
	private static byte[] readParts(String boundary, byte[] body, Map<String, String> params) {
		byte[] file = new byte[0];
		Matcher part = Pattern.compile("name=\"([^\"]*)\"(; filename)?.*?\r\n\r\n(.*?)\r\n--" + Pattern.quote(boundary), Pattern.DOTALL)
				.matcher(new String(body, ISO_8859_1));
		while (part.find()) {
			if (part.group(2) != null) {
				file = part.group(3).getBytes(ISO_8859_1);
			} else {
				params.put(part.group(1), new String(part.group(3).getBytes(ISO_8859_1), UTF_8));
			}
		}
		return file;
	}

	private static String quote(String text) {
		StringBuilder quoted = new StringBuilder("\"");
		for (char c : text.toCharArray()) {
			quoted.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		}
		return quoted.append('"').toString();
	}
}
