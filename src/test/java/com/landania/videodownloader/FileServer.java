/*
 * Backs the download tests with an in-process HTTP server on a loopback port chosen by the system.
 * Tests set gated or dropFirst before a download starts and count down the shared gate to let held
 * responses finish. close frees any handler still waiting.
 */
package com.landania.videodownloader;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Serves one file on 127.0.0.1, honouring Range. With a gate, each response sends its first
 * kilobyte and waits for the gate; with dropFirst, the first response breaks off half way.
 */
public class FileServer implements AutoCloseable {

    public final byte[] data = new byte[64 * 1024];
    public final CountDownLatch gate = new CountDownLatch(1);
    public boolean gated;
    public boolean dropFirst;
    /**
     * Counted only while dropFirst is set, because the increment in serve sits behind that flag's
     * short-circuit.
     */
    public int requests;
    private final HttpServer server;

    public FileServer() throws IOException {
        // A position-dependent pattern, so a byte written at the wrong offset shows up in the
        // tests' array comparisons.
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 31 + i / 251);
        // Port 0 lets the system pick a free port, and url reads back the one it gave.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool, so a handler blocked on the gate does not hold up other requests, as when
        // three gated downloads run at once.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        server.start();
    }

    public String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private void serve(HttpExchange exchange) throws IOException {
        boolean drop = dropFirst && requests++ == 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        // Every non-digit is stripped, so a header of bytes=1024- gives 1024, and the reply
        // declares 64512 bytes with status 206.
        int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
        exchange.sendResponseHeaders(range == null ? 200 : 206, data.length - from);
        try (OutputStream out = exchange.getResponseBody()) {
            int rest = data.length - from;
            // For example, a dropped reply from 0 sends 32768 of 65536 bytes, and a gated reply
            // from 1024 sends 1024 of 64512 and then waits.
            int first = drop ? rest / 2 : gated ? Math.min(1024, rest) : rest;
            out.write(data, from, first);
            out.flush();
            if (drop) {
                // Throwing ends the exchange short of the declared length, so the client sees the
                // body end early.
                throw new IOException("Dropped on purpose");
            }
            if (first < rest) {
                // After 20 s without the gate opening, the rest is sent anyway.
                gate.await(20, TimeUnit.SECONDS);
                out.write(data, from + first, rest - first);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() {
        // Released first so handlers stuck on the gate can finish before the server stops.
        gate.countDown();
        server.stop(0);
    }
}
