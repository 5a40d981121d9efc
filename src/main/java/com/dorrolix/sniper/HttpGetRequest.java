/*
 * Builds a GET request from a base URL plus URL-encoded key=value pairs and sends it with
 * HttpURLConnection, returning the body as one string. The URL is checked against a pattern at
 * construction. addParam calls chain and send comes last: it throws ConnectException when the
 * network is down and returns null on an I/O failure.
 */
package com.dorrolix.sniper;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HttpGetRequest {
  private static final Logger LOG = Logger.getLogger(HttpGetRequest.class.getName());

  private String url;
  private StringBuilder params;
  private Context context;

  public HttpGetRequest(final Context context, String url) {
    this.context = context;
    // The pattern needs an http, https or file scheme and a last character other than punctuation
    // such as "." or "?". Any other URL is logged and stored as null.
    if (!url.matches("^(https?|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]")) {
      LOG.log(Level.SEVERE, "Url is wrong: " + url);
      this.url = null;
    } else {
      this.url = url;
    }
    // Starts with "?", and each addParam appends "key=value&", so two params give "?a=1&b=2&" with
    // the trailing "&" sent as is.
    this.params = new StringBuilder("?");
  }

  public HttpGetRequest addParam(String key, String value) {
    try {
      // Only the value is encoded and the key goes in raw. Form encoding turns a space into "+".
      String encoded = URLEncoder.encode(value, "UTF-8");
      params.append(key).append("=").append(encoded).append("&");
    } catch (UnsupportedEncodingException e) {
      LOG.log(Level.SEVERE, "", e);
    }
    return this;
  }

  public String send() throws ConnectException {
    if (!Utils.isNetworkAvailable(this.context)) {
      LOG.severe("Can't send request, because internet is down");
      throw new ConnectException("Internet is down");
    }

    HttpURLConnection con = null;
    try {
      // With no params, the query part is just "?".
      URL requestUrl = new URL(url + params.toString());
      con = (HttpURLConnection) requestUrl.openConnection();

      // optional default is GET
      con.setRequestMethod("GET");

      int responseCode = con.getResponseCode();
      LOG.fine(String.format("'GET' request\n  url: %s\n  response code: %d", url, responseCode));

      // A 301 only logs its Location header, and reading continues as for any other code.
      if (responseCode == HttpURLConnection.HTTP_MOVED_PERM) {
        LOG.fine(con.getHeaderField("Location"));
      }

      BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
      String inputLine;
      StringBuffer response = new StringBuffer();

      // readLine drops line breaks, so a multi-line body comes back joined into one line.
      while ((inputLine = in.readLine()) != null) {
        response.append(inputLine);
      }
      in.close();

      LOG.fine("Response: " + response.toString());

      return response.toString();

    } catch (IOException e) {
      // I/O errors are logged and end in null, including a status of 400 or above, which makes
      // getInputStream throw.
      LOG.log(Level.SEVERE, "Exception at sending request to: '" + url + "'", e);
    } finally {
      if (con != null) con.disconnect();
    }

    return null;
  }
}
