/*
 * Sends the client's HTTP requests and routes each reply to a listener. Each public fetch method
 * builds a request object (name, url, optional header and body, and a parse step) and passes it
 * with a listener to sendRequest. sendRequest checks the network gate, opens a connection, sets
 * the shared headers and writes any body. It then maps the status code to the listener's
 * not-modified, connected or failure callback and logs the elapsed time. Sending is synchronized
 * on the client, so one client runs its requests one at a time.
 */
package com.apptimize;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {

  static final String TAG = ApiClient.class.getSimpleName();

  private static final String[] STRINGS;

  static {
    String[] encoded = {
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", ""
    };
    STRINGS = new String[encoded.length];
    for (int n = 0; n < encoded.length; n++) {
      STRINGS[n] = decode(encoded[n]);
    }
  }

  final Config config;
  final Random random;
  private final Identity identity;
  private final NetworkGate connectivity;
  private final ParseContext parseContext;
  final String appKey;
  /**
   * Static, so setting it changes how sendRequest treats replies for every ApiClient at once.
   */
  public static boolean debugMode = false;

  public ApiClient(Config config, Random random, Identity identity, String appKey,
                   ParseContext parseContext, NetworkGate connectivity) {
    this.config = config;
    this.random = random;
    this.identity = identity;
    this.appKey = appKey;
    this.parseContext = parseContext;
    this.connectivity = connectivity;
  }

  /** Strings are stored XOR-encoded with a key that repeats every five characters. */
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    int index = 0;
    while (index < chars.length) {
      int key;
      // Trace: index 7 gives 7 % 5 = 2, so that character is XORed with 80, while index 4 falls to
      // the default key 90.
      switch (index % 5) {
        case 0:
          key = 111;
          break;
        case 1:
          key = 23;
          break;
        case 2:
          key = 80;
          break;
        case 3:
          key = 94;
          break;
        default:
          key = 90;
          break;
      }
      chars[index] = (char) (chars[index] ^ key);
      index++;
    }
    return new String(chars).intern();
  }

  /**
   * Reads the whole stream, turns the bytes into text with the charset named by STRINGS[36] and
   * parses a JSON array. Malformed JSON is logged and yields null, while read errors and an
   * unknown charset name are thrown as IOException.
   */
  JSONArray parseJson(InputStream response) throws IOException {
    final JSONArray jsonArray;
    try {
      jsonArray = new JSONArray(new String(DataUtils.readAll(response), STRINGS[36]));
    } catch (JSONException e) {
      ApptimizeLog.debugThrowable(TAG, STRINGS[35], e);
      return null;
    } 
    return jsonArray;
  }

  /**
   * One header value joins the identity key and the version string, and another carries the app
   * key. optionalHeader is set only when it is non-null, so a null leaves that header off.
   */
  private void setHeaders(HttpURLConnection urlConnection, String optionalHeader) {
    String clientHeader = STRINGS[3] + identity.key + STRINGS[4] + ErrorUtils.versionString();
    urlConnection.setRequestProperty(STRINGS[7], clientHeader);
    urlConnection.setRequestProperty(STRINGS[6], appKey);
    urlConnection.setRequestProperty(STRINGS[2], STRINGS[8]);
    urlConnection.setRequestProperty(STRINGS[1], STRINGS[5]);
    if (optionalHeader != null) {
      urlConnection.setRequestProperty(STRINGS[0], optionalHeader);
    }
  }

  private synchronized <T> void sendRequest(Request<T> request, ConnectionListener<T> responder) {
    // A skipped request returns before the try block, so no connection is opened and the finally
    // block's timing line is not logged.
    if (connectivity.shouldSkipNetwork()) {
      responder.onSkipped();
      return;
    }
    HttpURLConnection urlConnection = null;
    long startTime = parseContext.getClock().elapsedTime();
    ApptimizeLog.debug(TAG, STRINGS[33] + request.name + STRINGS[26] + request.url);
    // each way out of the request reports its completion with its own message parts
    String[] completion = {STRINGS[23], STRINGS[27], STRINGS[12]};
    try {
      urlConnection = openConnection(new URL(request.url));
      setHeaders(urlConnection, request.header);
      urlConnection.setRequestMethod(STRINGS[10]);

      if (request.body != null) {
        // HttpURLConnection rejects getOutputStream unless output was enabled first.
        urlConnection.setDoOutput(true);
        urlConnection.setRequestMethod(STRINGS[29]);
        urlConnection.setRequestProperty(STRINGS[14], STRINGS[24]);
        DataOutputStream outputStream = new DataOutputStream(urlConnection.getOutputStream());
        byte[] requestBytes = StreamUtils.encodeBody(request.body);
        // An empty encoded body is still sent. It only raises an EMPTY_BODY event.
        if (requestBytes.length == 0) {
          parseContext.getEventReporter().trackEvent(EventType.EMPTY_BODY);
        }
        outputStream.write(requestBytes);
        outputStream.flush();
        outputStream.close();
      }
      final int respCode = urlConnection.getResponseCode();
      // with debugMode set, a handled status is also reported through onFailure
      boolean handled = false;
      // Trace: a 304 with debugMode false calls onNotModified and sets handled, so nothing else
      // runs. With debugMode true, handled stays false, the 200 test fails and onFailure follows
      // as well. Any other status, such as 500, reaches only the warning and onFailure.
      if (respCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
        ApptimizeLog.debugTagged(TAG, STRINGS[11] + request.name);
        responder.onNotModified();
        handled = !debugMode;
      }
      if (!handled && respCode == HttpURLConnection.HTTP_OK) {
        BufferedInputStream responseStream = new BufferedInputStream(urlConnection.getInputStream());
        // request.parse runs before onConnected, so an IOException while parsing skips onConnected
        // and goes to the IOException branch, which calls onFailure.
        responder.onConnected(request.parse(responseStream), urlConnection);
        handled = !debugMode;
      }
      if (!handled) {
        ApptimizeLog.warningTagged(TAG, STRINGS[32]
            + request.name + STRINGS[28] + request.url + STRINGS[17] + respCode);
        responder.onFailure(urlConnection);
      }
      completion = new String[] {STRINGS[16], STRINGS[25], STRINGS[15]};
    } catch (MalformedURLException e) {
      ApptimizeLog.warningThrowable(TAG, STRINGS[30] + request.name + STRINGS[20], e);
      responder.onFailure(urlConnection);
      completion = new String[] {STRINGS[13], STRINGS[22], STRINGS[19]};

    } catch (IOException e) {
      ApptimizeLog.warningThrowable(TAG, STRINGS[34] +
          request.name + STRINGS[18], e);
      responder.onFailure(urlConnection);
      completion = new String[] {STRINGS[31], STRINGS[9], STRINGS[21]};
    } finally {
      if (urlConnection != null) {
        urlConnection.disconnect();
      }
      ErrorReporter.log(completion[0] + parseContext.getClock().elapsedSince(startTime) + completion[1]
          + request.name + completion[2] + request.url);
    }
  }

  /** Create a new {@link HttpURLConnection} for the given url */
  public HttpURLConnection openConnection(URL url) throws IOException {
    AppUtils.tagThreadStats();
    return (HttpURLConnection) url.openConnection();
  }

  /**
   * Runs the whole request on the calling thread. It returns whatever connection the capture
   * listener put in headerResponse, or null if it put none.
   */
  public synchronized HttpURLConnection fetchConnection(String path, String lastModified, RequestOptions requestOptions) {
    AtomicReference<HttpURLConnection> headerResponse = new AtomicReference<HttpURLConnection>();
    sendRequest(new ConnectionRequest(this, path, lastModified), new ConnectionCapture(this, headerResponse, requestOptions));
    return headerResponse.get();
  }

  public synchronized void fetchStringSet(String path, ConnectionListener<Set<String>> listener) {
    sendRequest(new StringSetParser(this, path), listener);
  }

  public synchronized void fetchObject(String path, String lastModified, ConnectionListener<JSONObject> listener) {
    sendRequest(new JsonObjectParser2(this, path, lastModified), listener);
  }

  public synchronized void fetchArray(String path, String body, String lastModified,
                                      ConnectionListener<JSONArray> listener) {
    sendRequest(new ArrayRequest(this, path, body, lastModified), listener);
  }
}
