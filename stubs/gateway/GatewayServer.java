/*
 * Stand-in for the Refit Cam gateway, the Wi-Fi camera device that the app streams from: an HTTP
 * server on 127.0.0.1 that answers /?action=stream with an endless multipart MJPEG stream of the
 * JPEG files it is given, in turn, each part carrying its Content-Length.
 *
 *   java -cp target/classes gateway.GatewayServer <port> <frame.jpg> [<frame.jpg> ...]
 */
package gateway;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class GatewayServer {
    public static final String BOUNDARY = "refitcamframe";
    private static final int FRAME_INTERVAL_MS = 100;

    private final List<byte[]> mFrames = new ArrayList<>();
    private final ServerSocket mServerSocket;
    private final List<Socket> mClients = new ArrayList<>();

    /**
     * Listens on 127.0.0.1 at port (0 picks a free one) and serves at once.
     */
    public GatewayServer(int port, List<File> frames) throws IOException {
        for (File frame : frames) mFrames.add(Files.readAllBytes(frame.toPath()));
        if (mFrames.isEmpty()) throw new IllegalArgumentException("no frames");
        mServerSocket = new ServerSocket(port, 8, InetAddress.getLoopbackAddress());
        Thread acceptThread = new Thread(this::acceptClients, "GatewayServer");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public int getPort() {
        return mServerSocket.getLocalPort();
    }

    public String getStreamUrl() {
        return "http://127.0.0.1:" + getPort() + "/?action=stream";
    }

    /**
     * Stops listening and breaks every stream being served.
     */
    public void stop() {
        try {
            mServerSocket.close();
        } catch (IOException ignored) {
        }
        synchronized (mClients) {
            for (Socket client : mClients) {
                try {
                    client.close();
                } catch (IOException ignored) {
                }
            }
            mClients.clear();
        }
    }

    private void acceptClients() {
        while (!mServerSocket.isClosed()) {
            try {
                Socket client = mServerSocket.accept();
                synchronized (mClients) {
                    mClients.add(client);
                }
                Thread clientThread = new Thread(() -> serve(client), "GatewayClient");
                clientThread.setDaemon(true);
                clientThread.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
            String requestLine = reader.readLine();
            for (String header = reader.readLine(); header != null && !header.isEmpty(); header = reader.readLine()) {
                // The request headers are not needed.
            }
            OutputStream out = socket.getOutputStream();
            if (requestLine == null || !requestLine.startsWith("GET /?action=stream")) {
                out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            out.write(("HTTP/1.0 200 OK\r\nCache-Control: no-cache\r\nContent-Type: multipart/x-mixed-replace;boundary="
                    + BOUNDARY + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            for (int index = 0; ; index = (index + 1) % mFrames.size()) {
                byte[] frame = mFrames.get(index);
                out.write(("--" + BOUNDARY + "\r\nContent-Type: image/jpeg\r\nContent-Length: " + frame.length + "\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII));
                out.write(frame);
                out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread.sleep(FRAME_INTERVAL_MS);
            }
        } catch (IOException | InterruptedException e) {
            // The app went away or the server stopped.
        } finally {
            synchronized (mClients) {
                mClients.remove(client);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: GatewayServer <port> <frame.jpg> [<frame.jpg> ...]");
            System.exit(2);
        }
        List<File> frames = new ArrayList<>();
        for (int i = 1; i < args.length; i++) frames.add(new File(args[i]));
        GatewayServer server = new GatewayServer(Integer.parseInt(args[0]), frames);
        System.out.println("Gateway stand-in streaming " + frames.size() + " frame(s) at " + server.getStreamUrl());
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        try {
            Thread.currentThread().join();
        } catch (InterruptedException ignored) {
        }
    }
}
