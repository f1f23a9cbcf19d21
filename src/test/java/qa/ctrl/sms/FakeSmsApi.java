/*
 * Serves the single context /sms-requests from the HTTP server's own thread and records every call
 * into lists the test thread reads, while idleUntil pumps the Android main looper so responses and
 * broadcasts reach the code under test. The constructor installs the PATCH-capable URL handler
 * before binding the port. close must run, for example through try-with-resources, so the next
 * test can bind port 3030 again.
 */
package qa.ctrl.sms;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.OkUrlFactory;

/**
 * The SMS-request API inside a test, on localhost:3030 (R.string.url_sms_api): each GET takes the
 * next queued answer, then {"total":0}; each PATCH echoes its body. Every call is recorded.
 */
class FakeSmsApi implements AutoCloseable {

    /**
     * CopyOnWriteArrayList because the server thread appends while the test thread checks sizes
     * and reads entries.
     */
    final List<String> queries = new CopyOnWriteArrayList<>();
    final List<String> tokens = new CopyOnWriteArrayList<>();
    /** "/<_id> <body>" for each PATCH. */
    final List<String> patches = new CopyOnWriteArrayList<>();
    /** The status each PATCH answers with. */
    volatile int patchStatus = 200;
    /**
     * Polled once per GET in first-in, first-out order: answers A and B give A to the first fetch,
     * B to the second, then the empty answer every time after.
     */
    private final Queue<String> answers = new ConcurrentLinkedQueue<>();
    private final HttpServer server;

    FakeSmsApi(String... answers) throws IOException {
        usePatchCapableHttp();
        this.answers.addAll(List.of(answers));
        // The port is fixed, so only one instance can be open at a time; constructing a second one
        // while the first is open fails with an IOException.
        server = HttpServer.create(new InetSocketAddress("localhost", 3030), 0);
        server.createContext("/sms-requests", this::answer);
        server.start();
    }

    private void answer(HttpExchange exchange) throws IOException {
        // Recorded for every method, so tokens holds one entry per call in call order; a request
        // without the header records null.
        tokens.add(exchange.getRequestHeaders().getFirst("Authorization"));
        String body;
        int status = 200;
        if ("GET".equals(exchange.getRequestMethod())) {
            queries.add(exchange.getRequestURI().getQuery());
            body = answers.isEmpty() ? "{\"total\":0,\"data\":[]}" : answers.poll();
        } else {
            body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // A path such as "/sms-requests/a1" becomes "/a1", then a space and the raw body,
            // which gives entries like "/a1 {...}".
            patches.add(exchange.getRequestURI().getPath().substring("/sms-requests".length()) + " " + body);
            status = patchStatus;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        // The length is given up front so the response carries a Content-Length; close then ends
        // the exchange.
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /**
     * Android's HttpURLConnection accepts PATCH, the JVM's does not: hand http to OkHttp, once a JVM.
     */
    static void usePatchCapableHttp() {
        try {
            // Any call after the first in a JVM throws an Error, which the catch below absorbs, so
            // every test can call this.
            URL.setURLStreamHandlerFactory(new OkUrlFactory(new OkHttpClient()));
        } catch (Error alreadySet) {
            // Set by an earlier test in this JVM.
        }
    }

    /** Runs the main looper, where Volley and the broadcasts deliver, until done or 15 s pass. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // The condition is checked before the deadline, so an already-true condition returns at
        // once. Otherwise each pass idles the looper and then sleeps 50 ms to let the server and
        // network threads run.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
