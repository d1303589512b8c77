/*
 * STAND-IN: the podcast feed servers. The real feeds and their audio live on servers that can't
 * be reached here, so this small HTTP server on localhost serves the files of one folder
 * (stubs/www: RSS feeds made for the app, small audio files, a Shoutcast-style status page).
 * GET and HEAD of a file under the folder answer 200 with its bytes, anything else 404.
 *
 * Run it alone:  java -cp target/classes com.norneNix.almunchedhamoodalkhder.stubs.StubServer [folder] [port]
 */
package com.norneNix.almunchedhamoodalkhder.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class StubServer
    {
        /** The port the feed URLs in the resources name; the system property stub.port overrides it. */
        public static final int DEFAULT_PORT = 8642;

        private final HttpServer server;
        private final File root;

        private StubServer(File root, int port) throws IOException
            {
                this.root = root.getCanonicalFile();
                server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
                server.createContext("/", this::handle);
                server.start();
            }

        /** Starts a server for stubs/www on the default port (or stub.port). */
        public static StubServer start() throws IOException
            {
                return start(new File(System.getProperty("stub.root", "stubs/www")),
                        Integer.getInteger("stub.port", DEFAULT_PORT));
            }

        public static StubServer start(File root, int port) throws IOException
            {
                return new StubServer(root, port);
            }

        public int getPort()
            {
                return server.getAddress().getPort();
            }

        public void stop()
            {
                server.stop(0);
            }

        private void handle(HttpExchange exchange) throws IOException
            {
                File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
                boolean found = file.isFile() && file.getPath().startsWith(root.getPath())
                        && ("GET".equals(exchange.getRequestMethod()) || "HEAD".equals(exchange.getRequestMethod()));
                byte[] body = found ? Files.readAllBytes(file.toPath()) : "not found".getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", found ? contentType(file.getName()) : "text/plain");
                boolean head = "HEAD".equals(exchange.getRequestMethod());
                exchange.sendResponseHeaders(found ? 200 : 404, head ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody())
                    {
                        if (!head)
                            {
                                out.write(body);
                            }
                    }
            }

        private static String contentType(String name)
            {
                if (name.endsWith(".xml") || name.endsWith(".rss")) return "application/rss+xml";
                if (name.endsWith(".mp3")) return "audio/mpeg";
                if (name.endsWith(".html")) return "text/html";
                return "application/octet-stream";
            }

        public static void main(String[] args) throws IOException
            {
                File root = new File(args.length > 0 ? args[0] : "stubs/www");
                int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
                StubServer s = start(root, port);
                System.out.println("serving " + root + " on http://localhost:" + s.getPort() + "/");
            }
    }
