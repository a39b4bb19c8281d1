// Stand-in of the web server that the banner's images, videos and downloads come from: a plain HTTP
// server on loopback that serves the files of one folder and prints each request it answers.
package com.jalvinor.example.standin;

import com.jalvinor.example.Host;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class FileServer {
    private static final Map<Integer, HttpServer> SERVERS = new HashMap<>();

    /** args "port folder": the folder's files are then at http://127.0.0.1:port/name. */
    public static synchronized void attach(Host host, String args) throws IOException {
        String[] parts = args.trim().split("\\s+");
        int port = Integer.parseInt(parts[0]);
        File root = new File(parts[1]);
        if (SERVERS.containsKey(port)) {
            SERVERS.remove(port).stop(0);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            File file = new File(root, exchange.getRequestURI().getPath());
            host.print("FileServer: " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
            if (file.isFile()) {
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        SERVERS.put(port, server);
    }
}
