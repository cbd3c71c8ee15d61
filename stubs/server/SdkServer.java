// Stand-in for the SDK's server (the real one commands other machines and is not rebuilt): it
// accepts connections on this machine, prints the app id that each one sends, and holds each
// connection open until the app closes it.
// Run: java stubs/server/SdkServer.java [port]   (the port in R.string.rb_server_address, 7707)

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class SdkServer {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7707;
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("SDK server stand-in listening on " + server.getLocalSocketAddress());
            while (true) {
                Socket client = server.accept();
                new Thread(() -> serve(client)).start();
            }
        }
    }

    private static void serve(Socket client) {
        try (Socket s = client;
             BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
            System.out.println("connected: app id " + in.readLine());
            while (in.read() != -1) {
                // The app sends nothing more; wait for it to close.
            }
            System.out.println("closed: " + s.getRemoteSocketAddress());
        } catch (IOException e) {
            System.out.println("closed: " + e.getMessage());
        }
    }
}
