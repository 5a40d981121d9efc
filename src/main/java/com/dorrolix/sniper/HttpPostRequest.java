/*
 * Sends form-style data by POST with HttpURLConnection and returns the response body as one
 * string. The body is built by chaining addParam, which appends encoded key=value& pairs, and
 * addParamData, which appends raw text. send writes the body, reads the reply, and returns null
 * when the network is unavailable or any I/O step fails.
 */
package com.dorrolix.sniper;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

public class HttpPostRequest {

  /**
   * Passed to setConnectTimeout in milliseconds. No read timeout is set.
   */
  private int timeout;
  private String url;
  private StringBuilder data;
  private Context context;

  public HttpPostRequest(final Context context, String url, int timeout) {
    this.context = context;
    this.url = url;
    this.timeout = timeout;
    this.data = new StringBuilder();
  }

  public HttpPostRequest addParam(String key, String value) {
    try {
      String encoded = URLEncoder.encode(value, "UTF-8");
      // Each pair ends with "&", so addParam("a","1") then addParam("b","x y") gives "a=1&b=x+y&".
      this.data.append(key).append("=").append(encoded).append("&");
    } catch (UnsupportedEncodingException e) {
      Log.e("HttpPostRequest", "", e);
    }
    return this;
  }

  public HttpPostRequest addParamData(String data) {
    // Appended as given, with no encoding and no separator. Only the trailing "&" left by an
    // earlier addParam separates it from the pairs before it.
    this.data.append(data);
    return this;
  }

  public String send() {
    if (!Utils.isNetworkAvailable(this.context)) {
      Log.e("HttpPostRequest", "Internet connection is not available");
      return null;
    }
    HttpURLConnection conn = null;
    try {
      conn = (HttpURLConnection) (new URL(this.url)).openConnection();
      conn.setRequestMethod("POST");
      conn.setConnectTimeout(this.timeout);
      conn.setDoInput(true);
      // Output must be enabled before getOutputStream. The body is written and closed before
      // getResponseCode, which waits for the reply.
      conn.setDoOutput(true);
      OutputStream os = conn.getOutputStream();
      BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
      writer.write(data.toString());
      writer.flush();
      writer.close();
      os.close();
      int responseCode = conn.getResponseCode();
      Log.d("HttpPostRequest", String.format(Locale.ENGLISH, "'POST' request\n" +
          "  url: '%s'\n  data: '%s'\n  response code: %d", url, data.toString(), responseCode));
      // A status of 400 or above makes getInputStream throw, so such replies go to the catch and
      // return null.
      BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
      String inputLine;
      StringBuffer response = new StringBuffer();

      // readLine drops line breaks, so the returned body has its lines joined together.
      while ((inputLine = in.readLine()) != null) {
        response.append(inputLine);
      }
      in.close();
      Log.d("HttpPostRequest", "Response: " + response.toString());
      return response.toString();

    } catch (IOException e) {
      Log.e("HttpPostRequest", "Exception at sending request to: '" + url + "'", e);
      return null;
    } finally {
      if (conn != null) conn.disconnect();
    }
  }
}
