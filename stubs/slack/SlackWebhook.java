// Stand-in for Slack's incoming webhook (an outside server): takes the webhook's JSON POSTs on a
// loopback port, hands on each message's text and answers as the webhook does.
// Run: java stubs/slack/SlackWebhook.java PORT   (prints each message on its own line)
package slack;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SlackWebhook {
  private static final Pattern TEXT = Pattern.compile("\"text\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

  public static HttpServer start(int port, Consumer<String> messages) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    // Any path and any Content-Type are accepted here, whereas Slack refuses webhook URLs it does
    // not know.
    server.createContext("/", exchange -> {
      Matcher text = TEXT.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      // Only a string text field counts here, while Slack also takes payloads with attachments but
      // no text.
      boolean ok = "POST".equals(exchange.getRequestMethod()) && text.find();
      if (ok) messages.accept(unescape(text.group(1)));
      byte[] answer = (ok ? "ok" : "invalid_payload").getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(ok ? 200 : 400, answer.length);
      exchange.getResponseBody().write(answer);
      exchange.close();
    });
    server.start();
    return server;
  }

  /** Reads a JSON string's escapes. */
  private static String unescape(String json) {
    StringBuilder text = new StringBuilder();
    for (int i = 0; i < json.length(); i++) {
      char c = json.charAt(i);
      if (c == '\\') {
        c = json.charAt(++i);
        switch (c) {
          case 'b': c = '\b'; break;
          case 'f': c = '\f'; break;
          case 'n': c = '\n'; break;
          case 'r': c = '\r'; break;
          case 't': c = '\t'; break;
          case 'u': c = (char) Integer.parseInt(json.substring(i + 1, i + 5), 16); i += 4; break;
          default: break; // \" \\ \/
        }
      }
      text.append(c);
    }
    return text.toString();
  }

  public static void main(String[] args) throws IOException {
    HttpServer server = start(Integer.parseInt(args[0]), System.out::println);
    System.out.println("Slack webhook stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/");
  }
}
