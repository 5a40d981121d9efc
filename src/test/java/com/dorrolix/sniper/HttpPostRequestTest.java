/*
 * Runs a local JDK HTTP server that echoes a POST body with a prefix. Checks that HttpPostRequest
 * form-encodes its parameters in order and returns the reply, and that it returns null when no
 * network is active.
 */
package com.dorrolix.sniper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpPostRequestTest {

  @Test
  public void formBodyReachesServerAndAnswerComesBackUnlessOffline() throws Exception {
    // Port 0 lets the system choose a free port, which is read back through getAddress to build
    // the URL.
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.createContext("/echo", exchange -> {
      byte[] body = ("got " + new String(exchange.getRequestBody().readAllBytes(), "UTF-8")).getBytes("UTF-8");
      exchange.sendResponseHeaders(exchange.getRequestMethod().equals("POST") ? 200 : 405, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    try {
      Context context = RuntimeEnvironment.getApplication();
      String url = "http://localhost:" + server.getAddress().getPort() + "/echo";
      // addParam encodes values as UTF-8 form data, turning the space into a plus and the umlaut
      // into two percent bytes. addParamData's text is added as given, after an ampersand.
      assertEquals("got name=Jo+%C3%BC&score=7&x=1",
          new HttpPostRequest(context, url, 2000).addParam("name", "Jo ü").addParam("score", "7").addParamData("x=1").send());
      // With no active network, send returns null.
      shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
      assertNull(new HttpPostRequest(context, url, 2000).addParam("a", "b").send());
    } finally {
      server.stop(0);
    }
  }
}
