/*
 * Runs a JDK HttpServer on a free loopback port. Its single root handler copies each request's
 * query, body and two headers into public fields, then sleeps and replies. A test can therefore
 * set the reply before a call and read afterwards what was sent.
 */
package com.synerex.libs.sys.utils;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** Test helper: a localhost HTTP server answering status and answer after delayMillis; keeps the last request's parts and counts the requests. */
public class LocalHttpServer {

    /**
     * Volatile because the server's handler thread writes these fields while the test thread reads
     * them.
     */
    public volatile int status = 200, hits;
    public volatile long delayMillis;
    public volatile byte[] answer = "{}".getBytes(StandardCharsets.UTF_8);
    public volatile String query, body, authorization, contentType;

    private final HttpServer server;

    public LocalHttpServer() throws IOException {
        // Port 0 lets the OS choose a free port, read back in url; backlog 0 takes the system
        // default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            query = exchange.getRequestURI().getRawQuery();
            body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            authorization = exchange.getRequestHeaders().getFirst("Authorization");
            contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            hits++;
            try {
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and goes on to answer without the rest of the delay.
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(status, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }
}
