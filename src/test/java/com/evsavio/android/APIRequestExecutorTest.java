/*
 * Checks APIRequestExecutor against a local JDK HTTP server that records each request and answers
 * 200 with JSON on /ok and 401 on any other path. A 200 answer must reach only the JSON handler, a
 * 401 neither handler, and a closed server only the error handler, while the completion callback
 * runs in all three cases. The same executor is reused, and the server is stopped before the third
 * request so that the connection fails.
 */
package com.evsavio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class APIRequestExecutorTest {

    @Test
    public void postsFormWithAppIdAndHandsOnlyOkAnswersToTheJsonHandler() throws Exception {
        BlockingQueue<String> requests = new ArrayBlockingQueue<String>(4);
        // Port 0 lets the system pick a free port, which is read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(exchange.getRequestHeaders().getFirst("Authorization") + " " + body);
            boolean ok = exchange.getRequestURI().getPath().equals("/ok");
            byte[] answer = (ok ? "{\"token_count\": 7}" : "{\"message\": \"missing app id\"}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(ok ? 200 : 401, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        String base = "http://localhost:" + server.getAddress().getPort();
        APIRequestExecutor executor = new APIRequestExecutor(new PCSettings(null), "app-1");
        try {
            Result ok = submit(executor, base + "/ok");
            // The body is the form-encoded parameter list, so "dev 1" is sent as dev+1. The header
            // is the Basic credential the executor makes from app-1.
            assertEquals("Basic YXBwLTE= device_id=dev+1", requests.poll(10, TimeUnit.SECONDS));
            assertEquals(7, ok.json.get().getInt("token_count"));
            assertNull(ok.error.get());

            // The 401 answer still carries JSON, yet neither handler may get it.
            Result refused = submit(executor, base + "/unauthorized");
            assertNotNull(requests.poll(10, TimeUnit.SECONDS));
            assertNull(refused.json.get());
            assertNull(refused.error.get());
        } finally {
            server.stop(0);
        }

        // The server is stopped, so the connection fails and only the error handler is called.
        Result failed = submit(executor, base + "/ok");
        assertNull(failed.json.get());
        assertNotNull(failed.error.get());
    }

    private static class Result {
        final AtomicReference<JSONObject> json = new AtomicReference<JSONObject>();
        final AtomicReference<Exception> error = new AtomicReference<Exception>();
    }

    private static Result submit(APIRequestExecutor executor, String url) throws InterruptedException {
        final Result result = new Result();
        // The latch is the completion callback; the test fails if it isn't counted down within ten
        // seconds.
        CountDownLatch completed = new CountDownLatch(1);
        executor.submitAPIRequest(url,
                Arrays.<NameValuePair>asList(new BasicNameValuePair("device_id", "dev 1")),
                result.error::set, result.json::set, completed::countDown);
        assertTrue("completion callback ran", completed.await(10, TimeUnit.SECONDS));
        return result;
    }
}
