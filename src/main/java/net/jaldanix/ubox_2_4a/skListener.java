package net.jaldanix.ubox_2_4a;

import android.os.Handler;
import android.os.Message;

import java.io.EOFException;
import java.io.InputStream;
import java.net.Socket;

//***********************************************************
// tcp socket listener
// 이 쓰레드에 들어오기 전에 이미 소켓이 열려진 상태임을 가정함.
//
public class skListener extends Thread {
    Socket mysk;
    String myname;
    Handler myHandler;

    public skListener(String name, Socket skk, Handler hdl) {
        mysk = skk;
        myname = name;
        myHandler = hdl;
    }

    @Override
    public void run() {
        InputStream isr;
        try {
            // If the stream cannot be obtained, the thread ends without sending anything to the
            // handler.
            isr = mysk.getInputStream();
        } catch (Exception e) {
            return;
        }
        byte ibuf[] = new byte[32];
        // Each read of up to 32 bytes becomes one bit mask: byte i equal to '1' sets bit i, so
        // "101" gives 0x5.
        while (!interrupted()) {
            try {
                int ret = isr.read(ibuf);  // wait blocking
                // End of stream: the box closed the connection, reported as a lost one below.
                if (ret < 0) throw new EOFException();
                if (ret > 0) {
                    int mask = 0;
                    if (myname == "DO") mask = 0x10000;
                    if (ret > 32) ret = 32;
                    for (int i = 0; i < ret; i++) {
                        if (ibuf[i] == '1') {
                            mask |= (1 << i);
                        }
                    }
                    Message msg = new Message();
                    msg.what = mask;
                    myHandler.sendMessage(msg);
                }
            } catch (Exception e) {
                // notify disconnection
                Message msg = new Message();
                // 0xff000000 is the disconnection signal passed to the handler.
                msg.what = 0xff000000;
                myHandler.sendMessage(msg);
                // The socket is reported lost once; reading it again would only fail again.
                return;
            }
        }
    }
}
