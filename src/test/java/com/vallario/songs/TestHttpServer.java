/*
 * Runs a local HTTP server for tests and answers chosen paths with fixed or deliberately stalled
 * responses. Paths added through handle, serve or serveStalled all share one request counter,
 * which is bumped before the path's own handler runs. The constructor starts the server at once,
 * so callers chain serve or handle, build addresses with url, and end with stop.
 */
package com.vallario.songs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/** An HTTP server of the test's own on 127.0.0.1, at a port the system picks. */
class TestHttpServer {
    final HttpServer server;
    final AtomicInteger requests = new AtomicInteger();

    TestHttpServer() throws IOException {
        // Port 0 makes the system pick a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    /** Serves body with the given type and status at path. */
    TestHttpServer serve(String path, final int status, final String type, final byte[] body) {
        return handle(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().add("Content-Type", type);
                // The length is sent before the body, and a zero-length body switches the server
                // to chunked encoding.
                exchange.sendResponseHeaders(status, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
    }

    TestHttpServer handle(String path, final HttpHandler handler) {
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The count goes up before delegating, so requests whose handler throws are still
                // counted.
                requests.incrementAndGet();
                handler.handle(exchange);
            }
        });
        return this;
    }

    /** Serves 3 MiB at path, stalling after the first 2 MiB until release counts down. */
    TestHttpServer serveStalled(String path, final CountDownLatch release) {
        return handle(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // 3 * 1024 * 1024 = 3,145,728 bytes are declared, and only 2 MiB go out before the
                // wait.
                exchange.sendResponseHeaders(200, 3 * 1024 * 1024);
                OutputStream out = exchange.getResponseBody();
                out.write(new byte[2 * 1024 * 1024]);
                // The flush pushes the first 2 MiB to the client while the last MiB is held back.
                out.flush();
                try {
                    release.await();
                    out.write(new byte[1024 * 1024]);
                    out.close();
                } catch (InterruptedException | IOException e) {
                    // If the wait is interrupted or the client has gone, the exchange is closed
                    // short of the declared length.
                    exchange.close();
                }
            }
        });
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void stop() {
        // A delay of 0 stops without waiting for open exchanges to finish.
        server.stop(0);
    }
}
