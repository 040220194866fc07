package com.garrovik.mppsenforcementplus.webservice;

import com.garrovik.stubs.HttpsStandIn;

import java.io.IOException;
import java.util.Map;

/**
 * Test helper: an HTTPS server on a given port and path that answers every request with the text
 * in answer, and keeps the last request's URI.
 */
public class FixedAnswerServer extends HttpsStandIn {

    public volatile String answer = "<html>Service unavailable</html>";
    public volatile String lastUri;

    public FixedAnswerServer(String keyStoreFile, String keyStorePassword, int port, String path) throws IOException {
        super(keyStoreFile, keyStorePassword);
        serve(port, Map.of(path, exchange -> {
            lastUri = exchange.getRequestURI().toString();
            send(exchange, 200, "text/html", answer);
        }));
    }
}
