/*
 * Runs Util.downloadWebSite against a local HttpServer that records each request's method and body
 * and always answers with five bytes. The tests check both what was sent and what was copied into
 * the output stream.
 */
package mivara.nativeservices;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;

import util.NameValuePair;

@RunWith(RobolectricTestRunner.class)
public class DownloadWebSiteTest {
    private HttpServer server;
    private String url;
    private String received;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Method and body are joined by a space, so a request with no body leaves a trailing
            // space, as in "GET ".
            received = exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), "utf-8");
            // The length 5 matches the five bytes of the reply.
            exchange.sendResponseHeaders(200, 5);
            exchange.getResponseBody().write("tiles".getBytes("utf-8"));
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void getWritesTheBody() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // With a null parameter list and GET, no body is sent.
        Util.downloadWebSite(url, null, "GET", out);

        assertEquals("tiles", out.toString("utf-8"));
        assertEquals("GET ", received);
    }

    @Test
    public void postSendsTheParamsUrlEncoded() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Two fields in order, one of them with a space, to show both joining and encoding.
        Util.downloadWebSite(url, Arrays.asList(new NameValuePair("q", "a b"), new NameValuePair("n", "1")), "POST", out);

        // Fields are joined with & in list order, and the space is encoded as %20, not +.
        assertEquals("POST q=a%20b&n=1", received);
        assertEquals("tiles", out.toString("utf-8"));
    }
}
