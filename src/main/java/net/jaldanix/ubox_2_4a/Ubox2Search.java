/*
 * Sends one search datagram from an already bound UDP socket, then tells the handler that the
 * search has finished. The target is the broadcast address, or the host named by the
 * ubox2.search.address system property when that is set. The thread only sends and reads nothing
 * from the socket. After the send and a 1.5 s pause it posts a message with arg1 = 1, whether or
 * not the send succeeded.
 */
package net.jaldanix.ubox_2_4a;

import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

//***********************************************************
// 기존에 bind 되어 있는 소켓을 가지고 검색신호 전송만함
// broadcast로 구성되어 있음
public class Ubox2Search extends Thread {
    /**
     * Owned by the caller; this thread sends on it and never closes it.
     */
    DatagramSocket udpskt;
    Handler udphandler;

    public Ubox2Search(DatagramSocket skt, Handler hdl) {
        udpskt = skt;
        udphandler = hdl;
    }

    @Override
    public void run() {
        try {
            // Sending to the broadcast address needs broadcast enabled first; a failure here is
            // ignored and the send is still tried.
            udpskt.setBroadcast(true);
            InetAddress ia = udpskt.getLocalAddress();
            if (ia != null) {
                int port = udpskt.getLocalPort();
                System.out.print("Searching from " + ia.toString());
                System.out.printf(" at port %d\n", port);
            } else {
                System.out.println("search udpskt not bound");
            }
        } catch (SocketException ste) {
        }
        InetAddress bip = null;
        try {
            byte[] ibyte = new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
            // If this lookup fails, bip stays null and no datagram goes out.
            bip = InetAddress.getByAddress(ibyte);
            // The setting ubox2.search.address, when given, points the search at another address.
            String setting = System.getProperty("ubox2.search.address");
            if (setting != null) bip = InetAddress.getByName(setting);
        } catch (IOException ie1) {
        }

        // The command is 52 zero bytes with a four-byte marker at the start.
        byte[] cmd = new byte[52];
        for (int i = 0; i < 52; i++) cmd[i] = 0;
        cmd[0] = 0x45; //'E';
        cmd[1] = 0x50; //'P';
        cmd[2] = 0x58; //'X';
        cmd[3] = 0x39; //'9';

        if (bip != null) {
            DatagramPacket pkt = new DatagramPacket(cmd, 52,
                    bip, 36);
            // The loop runs once: one send, then a 1500 ms sleep that delays the completion
            // message.
            for (int i = 0; i < 1; i++) {
                try {
                    udpskt.send(pkt);
                } catch (IOException e) {
                }
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException ire) {
                }
            }
        }
        // Posted even when bip was null or the send failed, so the handler always learns that the
        // search has ended.
        Message msg = new Message();
        msg.arg1 = 1;
        udphandler.sendMessage(msg);
    }
}
