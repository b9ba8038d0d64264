/*
 * A small HTTP server for tests, bound to a free port on the loopback address and started as soon
 * as it is built. serve registers a handler that returns a fixed body, and serveInHalves lets a
 * test hold a response halfway through with two latches. url builds addresses from the bound port,
 * and close stops the server without waiting, so it fits try-with-resources.
 */
package com.ralratra.orgen;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

/**
 * An HTTP server on 127.0.0.1 that answers each path with a fixed body and content type.
 */
final class TestServer implements AutoCloseable {
    private final HttpServer server;

    TestServer() throws IOException {
        // Port 0 lets the system pick a free port and backlog 0 takes the system default; contexts
        // can still be added after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    String serve(String path, final String type, final byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // A known length sets Content-Length; an empty body passes 0, which HttpServer treats
            // as chunked.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return url(path);
    }

    /**
     * Sends the first half of the body, counts down sent, and sends the rest once release opens.
     */
    String serveInHalves(String path, final byte[] body, final CountDownLatch sent, final CountDownLatch release) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Integer halves: a 5-byte body goes out as 2 bytes, then 3.
                out.write(body, 0, body.length / 2);
                // Flushes so the client receives the first half before the handler blocks on
                // release.
                out.flush();
                sent.countDown();
                release.await();
                out.write(body, body.length / 2, body.length - body.length / 2);
            } catch (InterruptedException e) {
                // The handler may throw only IOException, so the interrupt is wrapped.
                throw new IOException(e);
            }
        });
        return url(path);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // A delay of 0 stops at once, without waiting for open exchanges.
        server.stop(0);
    }
}
