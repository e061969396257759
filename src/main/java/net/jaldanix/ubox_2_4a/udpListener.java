/*
 * Receives UDP datagrams on a caller-supplied socket in a loop until the thread is interrupted.
 * Each datagram is printed as text and as hex, then a copy of the 52-byte buffer is sent to the
 * handler as Message.obj. The 5 s receive timeout lets the loop notice an interrupt even when
 * nothing arrives. On exit, broadcast is switched off but the socket stays open.
 */
package net.jaldanix.ubox_2_4a;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Locale;

public class udpListener extends Thread {
    DatagramSocket udpskt;
    Handler udpHandler;
    /**
     * Used only by showToast.
     */
    Context context;

    public udpListener(DatagramSocket skt, Handler hdl, Context cxt) {
        udpskt = skt;
        udpHandler = hdl;
        context = cxt;
    }

    //***********************************************************
    // display message with a toast
    public void showToast(String toast) {
        Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
    }

    //***********************************************************
    // UDP message listener
    @Override
    public void run() {
        DatagramSocket lsnskt = udpskt;
        byte ibuf[] = new byte[52];
        DatagramPacket pack = new DatagramPacket(ibuf, 52);

        try {
            lsnskt.setBroadcast(true);
            // Without this timeout, receive could block forever and interrupted() would never be
            // checked again; a timeout raises an IOException that is printed before the loop goes
            // on.
            lsnskt.setSoTimeout(5000);
        } catch (SocketException une1) {
            System.out.println("lsnskt preparation error: " + une1.getMessage());
        }

        // displays self socket information
        InetAddress ia = lsnskt.getLocalAddress();
        if (ia != null) {
            int port = lsnskt.getLocalPort();
            System.out.print("Listening at " + ia.toString());
            System.out.printf(" at port %d\n", port);
        } else {
            System.out.println("udpskt not bound");
        }

        System.out.println("Thread: udp listener started");

        // loop until interrupted
        while (!interrupted()) {
            try {
                // A datagram longer than 52 bytes is cut to the buffer size.
                lsnskt.receive(pack);

                Message msg1 = Message.obtain();
                // The handler gets a copy of the 52-byte buffer, which the next receive overwrites.
                msg1.obj = pack.getData().clone();

                System.out.printf("received: %s\n",
                        new String(pack.getData(), 0, pack.getLength()));
                byte[] bbuf = pack.getData();
                // This prints the buffer length, always 52, not the received length; the hex dump
                // below also covers all 52 bytes.
                System.out.printf("rlen=%d\n", bbuf.length);
                String ostr = "";
                for (int j = 0; j < bbuf.length; j++)
                    ostr += String.format(Locale.US, "%02x ", bbuf[j]);
                System.out.println(ostr);
                // Reached only after a successful receive, so timeouts and errors produce no
                // message.
                udpHandler.sendMessage(msg1);
            } catch (IOException e) {
                System.out.println("Listening error..." + e.getMessage());
            }
        }
        try {
            // The socket is not closed here; its owner closes it.
            lsnskt.setBroadcast(false);
        } catch (SocketException e) {
            System.out.println("lsnskt close error: " + e.getMessage());
        }
    }
}
