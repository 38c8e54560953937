package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for a network ESC/POS printer: listens on 127.0.0.1 and keeps, in order, the bytes
 * that each connection sends until it closes.
 */
public final class RawPrinter implements AutoCloseable {
    public final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
    private final ServerSocket server;

    public RawPrinter() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept(); InputStream input = socket.getInputStream()) {
                    received.add(input.readAllBytes());
                } catch (IOException closed) {
                    // Closing the server ends the loop.
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
