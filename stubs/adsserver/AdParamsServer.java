// Stand-in for the ads server that MainWebViewAdapter.fetchAdParams asks (the ads_url setting): it
// answers GET <path>?app=..&country=.. on localhost, at the setting's port, with
// {"params": {"banner": ..., "fullscreen": ...}}, ad unit ids named after the app and country.
// The start command and the tests that need it start it.
package adsserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class AdParamsServer {
  private static HttpServer server;

  public static synchronized void start(String adsUrl) throws IOException {
    if (server != null) {
      return;
    }
    URI uri = URI.create(adsUrl);
    server = HttpServer.create(new InetSocketAddress("localhost", uri.getPort()), 0);
    server.createContext(uri.getPath(), exchange -> {
      Map<String, String> query = new HashMap<>();
      String raw = exchange.getRequestURI().getRawQuery();
      for (String pair : raw == null ? new String[0] : raw.split("&")) {
        String[] kv = pair.split("=", 2);
        if (kv.length == 2) {
          query.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
      }
      String unit = query.getOrDefault("app", "") + "-" + query.getOrDefault("country", "").toLowerCase();
      byte[] body = ("{\"params\": {\"banner\": \"" + unit + "-banner\", \"fullscreen\": \"" + unit
          + "-fullscreen\"}}").getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
  }
}
