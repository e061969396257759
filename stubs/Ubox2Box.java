// A plain stand-in for a UBox2 I/O box, the device the app works; not the device itself.
// It answers the app's search on UDP port 36, serves its 8 inputs on TCP port 103 and takes
// output commands on TCP port 102, and prints what it receives.
// Run: java stubs/Ubox2Box.java [address]   (127.0.0.1 unless told; ports below 1024 need root)
// Each line of 8 '0'/'1' characters typed on standard input sets the inputs, DI1 first.
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class Ubox2Box {
    static final List<Socket> diClients = new ArrayList<>(), doClients = new ArrayList<>();
    static String inputs = "00000000", outputs = "00000000";

    public static void main(String[] args) throws IOException {
        InetAddress self = InetAddress.getByName(args.length > 0 ? args[0] : "127.0.0.1");
        // The search port is shared, so that boxes on other addresses of this machine can run beside.
        DatagramSocket udp = new DatagramSocket(null);
        udp.setReuseAddress(true);
        udp.bind(new InetSocketAddress(36));
        ServerSocket di = new ServerSocket(103, 4, self), dout = new ServerSocket(102, 4, self);
        System.out.println("UBox2 stand-in at " + self.getHostAddress());
        new Thread(() -> answerSearches(udp, self)).start();
        new Thread(() -> serve(di, diClients)).start();
        new Thread(() -> serve(dout, doClients)).start();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().matches("[01]{8}")) {
                inputs = line.trim();
                report(diClients, inputs);
            } else {
                System.out.println("inputs are 8 characters of 0 and 1, DI1 first");
            }
        }
    }

    static void answerSearches(DatagramSocket udp, InetAddress self) {
        byte[] query = new byte[52];
        while (true) {
            DatagramPacket pkt = new DatagramPacket(query, 52);
            try {
                udp.receive(pkt);
                System.out.println("search from " + pkt.getSocketAddress() + ": "
                        + new String(query, 0, Math.min(4, pkt.getLength())));
                if (pkt.getLength() == 52 && new String(query, 0, 4).equals("EPX9")) {
                    byte[] reply = new byte[52];
                    System.arraycopy(self.getAddress(), 0, reply, 4, 4);
                    udp.send(new DatagramPacket(reply, 52, pkt.getSocketAddress()));
                }
            } catch (IOException e) {
                System.out.println("search error: " + e.getMessage());
            }
        }
    }

    /** Each client is told the current state when it connects; DO clients may send commands. */
    static void serve(ServerSocket server, List<Socket> clients) {
        while (true) {
            try {
                Socket client = server.accept();
                System.out.println("client on port " + server.getLocalPort() + ": " + client.getRemoteSocketAddress());
                synchronized (clients) {
                    clients.add(client);
                }
                report(clients, clients == diClients ? inputs : outputs);
                new Thread(() -> read(client, clients)).start();
            } catch (IOException e) {
                System.out.println("accept error: " + e.getMessage());
            }
        }
    }

    static void read(Socket client, List<Socket> clients) {
        byte[] buf = new byte[32];
        try {
            InputStream in = client.getInputStream();
            for (int n; (n = in.read(buf)) > 0; ) {
                String got = new String(buf, 0, n);
                System.out.println("port " + client.getLocalPort() + " received: " + got);
                // Each 8-character output command sets DO1..DO3 from its first 3 characters.
                for (int i = 0; clients == doClients && i + 8 <= n; i += 8) {
                    outputs = got.substring(i, i + 3).replaceAll("[^1]", "0") + "00000";
                    report(doClients, outputs);
                }
            }
        } catch (IOException e) {
            System.out.println("port " + client.getLocalPort() + ": " + e.getMessage());
        }
        System.out.println("client left port " + client.getLocalPort());
        synchronized (clients) {
            clients.remove(client);
        }
    }

    static void report(List<Socket> clients, String state) {
        synchronized (clients) {
            for (Socket client : clients) {
                try {
                    client.getOutputStream().write(state.getBytes());
                } catch (IOException e) {
                    System.out.println("report error: " + e.getMessage());
                }
            }
        }
    }
}
