/*
 * Checks the request classes against a MockWebServer started fresh for each test: a test queues
 * canned replies, calls one request method, then reads back what the server received to check
 * method, path, headers and body, and checks the parsed reply. Most tests use a plain anonymous
 * subclass; others override filterResult, pass a short socket timeout, or use HttpBaseRequest. The
 * server hands out queued replies in order, one per request, so each call needs its own enqueue.
 */
package cn.yj.tools.http;

import cn.yj.tools.http.enums.ReqMethod;
import cn.yj.tools.http.request.AbstractRequest;
import cn.yj.tools.http.request.HttpBaseRequest;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.apache.http.client.config.RequestConfig;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class RequestTest {
    /**
     * The non-ASCII value checks that replies are decoded as UTF-8; assertJsonReply expects
     * Boolean true, Integer 1 and this string.
     */
    private static final String JSON_REPLY = "{\"ok\":true,\"n\":1,\"msg\":\"好\"}";

    private final MockWebServer server = new MockWebServer();
    /**
     * JUnit builds a new test instance per test, so each test gets its own server and request
     * object; the connection-reuse checks rely on one object serving both calls.
     */
    private final AbstractRequest request = new AbstractRequest() { };

    @Before
    public void start() throws Exception {
        server.start();
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    /**
     * Queues one reply and returns this server's URL for /api; the path is the same on every call.
     */
    private String reply(String body) {
        server.enqueue(new MockResponse().setBody(body));
        return server.url("/api").toString();
    }

    /**
     * Pairs alternate key then value, e.g. params("q", "a b&c", "none", null) gives {q="a b&c",
     * none=null}; an odd count throws ArrayIndexOutOfBoundsException and null values are kept.
     */
    private static Map<String, Object> params(Object... keysAndValues) {
        Map<String, Object> params = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return params;
    }

    private static HashMap<String, String> header(String name, String value) {
        HashMap<String, String> headers = new HashMap<>();
        headers.put(name, value);
        return headers;
    }

    private static void assertJsonReply(Map<String, Object> result) {
        assertEquals(true, result.get("ok"));
        // Comparing with int 1 requires the number to be parsed as Integer, not Long.
        assertEquals(1, result.get("n"));
        assertEquals("好", result.get("msg"));
    }

    @Test
    public void getSendsEncodedQueryAndHeadersAndParsesJson() throws Exception {
        String url = reply(JSON_REPLY);
        // The space becomes "+" and "&" becomes "%26", the null "none" entry is left out, and the
        // map under "headers" is sent as request headers rather than as a query value, giving path
        // "/api?q=a+b%26c".
        Map<String, Object> result = request.httpGet(url, params("q", "a b&c", "none", null, "headers", header("X-A", "1")));
        RecordedRequest received = server.takeRequest();
        assertEquals("GET", received.getMethod());
        assertEquals("/api?q=a+b%26c", received.getPath());
        assertEquals("1", received.getHeader("X-A"));
        assertJsonReply(result);
        // Only a thread whose class is named IdleConnectionMonitorThread must be a daemon; if no
        // such thread exists the loop checks nothing.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getSimpleName().equals("IdleConnectionMonitorThread")) {
                assertTrue("the pool's monitor thread keeps the program from ending", thread.isDaemon());
            }
        }
    }

    @Test
    public void postSendsJsonBodyAndHeaders() throws Exception {
        String url = reply(JSON_REPLY);
        Map<String, Object> result = request.httpPost(url, params("name", "严"), header("X-A", "1"));
        RecordedRequest received = server.takeRequest();
        assertEquals("POST", received.getMethod());
        // The body is the params map as compact JSON with the character sent as raw UTF-8, not
        // escaped.
        assertEquals("{\"name\":\"严\"}", received.getBody().readUtf8());
        assertEquals("1", received.getHeader("X-A"));
        assertJsonReply(result);
    }

    @Test
    public void putSendsPutWithJsonBody() throws Exception {
        String url = reply(JSON_REPLY);
        assertJsonReply(request.httpPutResMap(url, params("name", "put"), null));
        RecordedRequest put = server.takeRequest();
        assertEquals("PUT", put.getMethod());
        assertEquals("{\"name\":\"put\"}", put.getBody().readUtf8());
        assertJsonReply(request.httpPutResMap(reply(JSON_REPLY), params(), null));
        // The sequence number counts requests on one connection from 0, so 1 means the second PUT
        // used the first PUT's connection.
        assertEquals("the second PUT reuses the pooled connection", 1, server.takeRequest().getSequenceNumber());
    }

    @Test
    public void patchSendsPatchWithJsonBody() throws Exception {
        String url = reply(JSON_REPLY);
        assertJsonReply(request.httpPatch(url, params("name", "patch")));
        RecordedRequest patch = server.takeRequest();
        assertEquals("PATCH", patch.getMethod());
        assertEquals("{\"name\":\"patch\"}", patch.getBody().readUtf8());
        assertJsonReply(request.httpPatch(reply(JSON_REPLY), params()));
        assertEquals("the second PATCH reuses the pooled connection", 1, server.takeRequest().getSequenceNumber());
    }

    @Test
    public void deleteKeepsHeadersOutOfTheQuery() throws Exception {
        String url = reply(JSON_REPLY);
        // The integer 7 is written as "7" in the query, and the header map is removed from it as
        // with GET.
        assertJsonReply(request.httpDelete(url, params("id", 7, "headers", header("X-A", "1"))));
        RecordedRequest received = server.takeRequest();
        assertEquals("DELETE", received.getMethod());
        assertEquals("/api?id=7", received.getPath());
        assertEquals("1", received.getHeader("X-A"));
    }

    @Test
    public void httpSendUsesTheGivenMethod() throws Exception {
        String url = reply(JSON_REPLY);
        assertJsonReply(request.httpSend(url, ReqMethod.PUT, params("id", 7), null));
        assertEquals("PUT", server.takeRequest().getMethod());
    }

    @Test
    public void plainReplyComesBackAsStringButNotAsMap() throws Exception {
        String url = reply("plain text");
        assertEquals("plain text", request.httpPostResString(url, params()));
        // A second reply is queued because the first request consumed the first one.
        url = reply("plain text");
        try {
            request.httpGet(url, params());
            fail("a reply that is not JSON was parsed as a Map");
        } catch (Exception expected) {
            // fastjson refuses it
        }
    }

    @Test
    public void getFileReturnsTheBodyAsStream() throws Exception {
        String url = reply("file content");
        // The stream holds the reply body and is closed by try-with-resources; the 12-byte body is
        // expected to arrive in one read of the 64-byte buffer.
        try (InputStream in = request.httpSendGetFile(url, params())) {
            byte[] buffer = new byte[64];
            int read = in.read(buffer);
            assertEquals("file content", new String(buffer, 0, read, StandardCharsets.UTF_8));
        }
    }

    @Test
    public void formDataSendsFileAndFields() throws Exception {
        File file = File.createTempFile("upload", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), "file body".getBytes(StandardCharsets.UTF_8));
        Map<String, File> files = new HashMap<>();
        files.put("doc", file);
        String url = reply(JSON_REPLY);
        // The null "empty" field is still sent, as a part with no content.
        assertJsonReply(request.postFormDataString(url, files, params("title", "报告", "empty", null)));
        String body = server.takeRequest().getBody().readUtf8();
        assertTrue(body.contains("name=\"doc\"; filename=\"" + file.getName() + "\""));
        assertTrue(body.contains("file body"));
        // Text fields carry a UTF-8 text/plain type and 8bit transfer encoding, so the Chinese
        // value appears unescaped between the blank line and the closing CRLF.
        assertTrue(body.contains("name=\"title\"\r\nContent-Type: text/plain; charset=UTF-8\r\n"
                + "Content-Transfer-Encoding: 8bit\r\n\r\n报告\r\n"));
        // For the null field the blank line after the headers is followed directly by the part's
        // closing CRLF.
        assertTrue(body.contains("name=\"empty\"\r\nContent-Type: text/plain; charset=UTF-8\r\n"
                + "Content-Transfer-Encoding: 8bit\r\n\r\n\r\n"));
    }

    @Test
    public void baseRequestAddsKeyAndToken() throws Exception {
        String url = reply(JSON_REPLY);
        new HttpBaseRequest().httpGet(url, params());
        RecordedRequest received = server.takeRequest();
        // Only HttpBaseRequest is expected to add key=value to the query and a token header; the
        // token's value is not checked.
        assertEquals("value", received.getRequestUrl().queryParameter("key"));
        assertNotNull(received.getHeader("token"));
        // The URL-only httpPost overload also carries the token header.
        assertJsonReply(new HttpBaseRequest().httpPost(reply(JSON_REPLY)));
        assertNotNull(server.takeRequest().getHeader("token"));
    }

    @Test
    public void filterResultChangesTheResult() throws Exception {
        AbstractRequest filtering = new AbstractRequest() {
            @Override
            @SuppressWarnings("unchecked")
            protected <T> T filterResult(T t) {
                return t instanceof Map ? (T) ((Map<String, Object>) t).get("data") : t;
            }
        };
        String url = reply("{\"code\":0,\"data\":{\"id\":3}}");
        // The reply {"code":0,"data":{"id":3}} parses to a Map, the override returns its "data"
        // map {"id":3}, so "id" gives 3.
        assertEquals(3, filtering.httpGet(url, params()).get("id"));
    }

    @Test
    public void socketTimeoutComesFromTheRequestConfig() throws Exception {
        // Three delayed replies serve the two timed-out calls and the final default call, one each
        // in order.
        for (int i = 0; i < 3; i++) {
            server.enqueue(new MockResponse().setBody(JSON_REPLY).setHeadersDelay(1, TimeUnit.SECONDS));
        }
        String url = server.url("/slow").toString();
        // A 200 ms socket timeout is shorter than the 1 second header delay, so reading the reply
        // fails.
        AbstractRequest impatient = new AbstractRequest(RequestConfig.custom().setSocketTimeout(200).build()) { };
        try {
            impatient.httpGet(url, params());
            fail("a slow reply did not time out");
        } catch (Exception expected) {
            // the socket timeout
        }
        try {
            // A null files map still sends the upload, which must honour the same timeout.
            impatient.postFormData(url, null, params());
            fail("a slow reply to an upload did not time out");
        } catch (Exception expected) {
            // the same socket timeout
        }
        // The shared default request waits out the 1 second delay, showing the short timeout stays
        // with the impatient instance.
        assertJsonReply(request.httpGet(url, params()));
    }

    @Test
    public void closedPortThrows() throws Exception {
        int port;
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening there,
        // so the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        try {
            request.httpGet("http://localhost:" + port + "/api", params());
            fail("a closed port gave a result");
        } catch (Exception expected) {
            // connection refused
        }
    }

    @Test
    public void installUrlAppendsParams() {
        // An existing query gets the new pair after "&"; a null map returns the URL unchanged.
        assertEquals("http://h/p?a=1&b=2", AbstractRequest.installUrl("http://h/p?a=1", params("b", 2)));
        assertEquals("http://h/p", AbstractRequest.installUrl("http://h/p", null));
    }
}
