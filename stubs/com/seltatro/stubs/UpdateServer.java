// Stand-in for the update server, which can't be had here: an HTTPS server on 127.0.0.1 (okhttp's
// mockwebserver) that serves the real bytes of the files it is given, honours "Range: bytes=N-" with
// 206 and Content-Range, answers 416 past the end and 404 for unknown paths. Its certificate is
// self-signed; a client trusts it through certificate.
package com.seltatro.stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

public class UpdateServer implements AutoCloseable {
  private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");

  public final HeldCertificate certificate =
      new HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").addSubjectAlternativeName("localhost").build();
  private final MockWebServer server = new MockWebServer();
  private final Map<String, byte[]> files = new ConcurrentHashMap<>();
  private final Set<String> slow = ConcurrentHashMap.newKeySet();

  public UpdateServer() throws IOException {
    server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
    server.setDispatcher(new Dispatcher() {
      @Override
      public MockResponse dispatch(RecordedRequest request) {
        return respond(request);
      }
    });
    server.start(InetAddress.getByName("127.0.0.1"), 0);
  }

  /** Serves bytes at path and gives the https URL to fetch them from. */
  public String serve(String path, byte[] bytes) {
    files.put(path, bytes);
    return server.url(path).toString();
  }

  /** Serves bytes at path at 16 KB per 100 ms, so a download of them stays running for a while. */
  public String serveSlowly(String path, byte[] bytes) {
    slow.add(path);
    return serve(path, bytes);
  }

  /** The next request the server received, in order. */
  public RecordedRequest takeRequest() throws InterruptedException {
    return server.takeRequest();
  }

  private MockResponse respond(RecordedRequest request) {
    byte[] body = files.get(request.getPath());
    if (body == null) {
      return new MockResponse().setResponseCode(404);
    }
    String range = request.getHeader("Range");
    Matcher matcher = range == null ? null : RANGE.matcher(range);
    // lookingAt matches only the start of the header, so "bytes=100-199" gets a 206 from byte 100
    // to the end of the file rather than the 100 bytes an HTTP range request asks for, and a
    // suffix range such as "bytes=-500" matches nothing and gets the whole file with 200.
    if (matcher == null || !matcher.lookingAt()) {
      MockResponse response = new MockResponse().setBody(new Buffer().write(body));
      return slow.contains(request.getPath()) ? response.throttleBody(16 * 1024, 100, TimeUnit.MILLISECONDS) : response;
    }
    long start = Long.parseLong(matcher.group(1));
    if (start >= body.length) {
      return new MockResponse().setResponseCode(416).setHeader("Content-Range", "bytes */" + body.length);
    }
    return new MockResponse()
        .setResponseCode(206)
        .setHeader("Content-Range", "bytes " + start + "-" + (body.length - 1) + "/" + body.length)
        .setBody(new Buffer().write(body, (int) start, body.length - (int) start));
  }

  @Override
  public void close() throws IOException {
    server.shutdown();
  }
}
