// Stand-in for the LPR (licence plate reader) camera that the app's ViolatedLPRListener listens to:
// a TCP server on 127.0.0.1 that sends each plate it is given to every connected client as one JSON
// line {"name","plate","state"} (LPlateLPRGson), which SocketClient reads with readLine.
package com.garrovik.stubs.lpr;

import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class LprCameraServer {
    // the app's default LPR port
    public static final int DEFAULT_PORT = 50600;
    public static final String DEFAULT_NAME = "camera-1";

    private ServerSocket serverSocket;
    private final List<Socket> clients = new ArrayList<>();

    /**
     * Each stdin line "PLATE STATE [NAME]" is sent to the connected clients.
     */
    public static void main(String[] args) throws Exception {
        LprCameraServer camera = new LprCameraServer();
        camera.start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("LPR camera stand-in on 127.0.0.1:" + camera.getPort() + "; type PLATE STATE [NAME]");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            String[] parts = line.trim().split("\\s+");
            if (parts[0].isEmpty()) continue;
            int sent = camera.send(parts.length > 2 ? parts[2] : DEFAULT_NAME, parts[0], parts.length > 1 ? parts[1] : "");
            System.out.println("sent to " + sent + " client(s)");
        }
        camera.stop();
    }

    /**
     * Port 0 takes any free port, see getPort().
     */
    public synchronized void start(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        ServerSocket listening = serverSocket;
        Thread acceptor = new Thread(() -> {
            while (!listening.isClosed()) {
                try {
                    watch(listening.accept());
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, "lpr-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    // keeps the client until it closes its side
    private void watch(Socket client) {
        synchronized (clients) {
            clients.add(client);
        }
        Thread reader = new Thread(() -> {
            try (InputStream in = client.getInputStream()) {
                while (in.read() >= 0) {
                    // the camera ignores what clients send
                }
            } catch (IOException e) {
                // closed
            }
            drop(client);
        }, "lpr-client");
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Sends one plate read; returns how many clients it reached (0 when none is connected).
     */
    public int send(String name, String plate, String state) {
        JsonObject read = new JsonObject();
        read.addProperty("name", name);
        read.addProperty("plate", plate);
        read.addProperty("state", state);
        byte[] line = (read + "\n").getBytes(StandardCharsets.UTF_8);
        List<Socket> targets;
        synchronized (clients) {
            targets = new ArrayList<>(clients);
        }
        int sent = 0;
        for (Socket client : targets) {
            try {
                OutputStream out = client.getOutputStream();
                out.write(line);
                out.flush();
                sent++;
            } catch (IOException e) {
                drop(client);
            }
        }
        return sent;
    }

    public synchronized void stop() {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                // already closed
            }
            serverSocket = null;
        }
        List<Socket> open;
        synchronized (clients) {
            open = new ArrayList<>(clients);
        }
        for (Socket client : open) {
            drop(client);
        }
    }

    public synchronized int getPort() {
        return serverSocket.getLocalPort();
    }

    private void drop(Socket client) {
        synchronized (clients) {
            clients.remove(client);
        }
        try {
            client.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
