/*
 * Starts an HTTP server bound to the loopback address on a port the OS picks, with a catch-all
 * context that answers 404 with no body. Tests chain serve calls to add paths that answer 200 with
 * a fixed body, build absolute addresses with url, and stop the server by closing it, usually with
 * try-with-resources.
 */
package com.dradaza.audioyasin06;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * An HTTP server on this machine's loopback that serves given bodies; any other path is a 404.
 */
final class HttpFixture implements AutoCloseable {
    final HttpServer server;

    HttpFixture() throws IOException {
        // Port 0 asks the OS for any free port, which url reads back later; a backlog of 0 leaves
        // the queue length to the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // HttpServer routes each request to the context with the longest matching prefix, so this
        // "/" context only answers paths no serve call registered. The -1 length sends headers
        // with no body.
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
    }

    /** Serves the body at the path with the content type, after the delay. */
    HttpFixture serve(String path, String contentType, byte[] body, long delayMillis) {
        server.createContext(path, exchange -> {
            try {
                // With no executor set, HttpServer runs every handler on the single thread start
                // created, so this sleep also holds back every other request for that long. An
                // interrupt restores the flag and still sends the response.
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.getResponseHeaders().add("Content-Type", contentType);
            // The length is fixed up front, so the client knows where the body ends.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            } catch (IOException e) {
                // The client went away.
            }
        });
        return this;
    }

    HttpFixture serve(String path, String contentType, String body) {
        // Encodes the text as UTF-8 and serves it with no delay.
        return serve(path, contentType, body.getBytes(StandardCharsets.UTF_8), 0);
    }

    String url(String path) {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // A delay of 0 stops at once, without waiting for open exchanges to finish.
        server.stop(0);
    }
}
