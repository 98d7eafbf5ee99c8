/*
 * Drives one TCP connection for SocketManager on background threads. createTcpScoketThread
 * connects with the given timeout if the socket is not yet connected, then loops reading chunks
 * and reporting each as RECEIVEDMSG text. sendData writes one string on a new thread per call.
 * Every outcome goes through the state callback, which must be set before either thread starts.
 */
package com.jaltatia.mobile.hybridframework.framework.Manager.socketmanager;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;

public class TcpSocketClient {
    private final String TAG = "+++++++ddf+++TcpSocketClient++++++++++++";
    private Socket TcpScoket = null;
    private SocketAddress remoteAddr;
    private SocketUtil.ISocketStateCallback mSocketStateCallback;
    private int timeout;
    private int buffersize;
    /**
     * Checked only between reads, so clearing it does not interrupt a blocked read; closing the
     * socket does.
     */
    private boolean running;
    private String charset;

    public TcpSocketClient(Socket mSocket, SocketAddress socketAddr, int mTimeout,String mCharset, int mBufferSize) {
        TcpScoket = mSocket;
        remoteAddr = socketAddr;
        timeout = mTimeout;
        charset = mCharset;
        buffersize = mBufferSize;
        running = true;
    }

    public void setRunning(boolean enabled){
        running = enabled;
    }

    public void setSocketStateCallback(SocketUtil.ISocketStateCallback callback) {
        mSocketStateCallback = callback;
    }

    public void createTcpScoketThread() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // A reused socket that is already connected skips connect and goes straight to
                    // reading.
                    if (!TcpScoket.isConnected()) {
                        TcpScoket.connect(remoteAddr, timeout);
                        mSocketStateCallback.onSocketStateListener(SocketUtil.CONNECTSUCCEED, "");
                    }
                    rcvData();
                } catch (IOException e) {
                    mSocketStateCallback.onSocketStateListener(SocketUtil.CONNECTFAILED, "");
                    e.printStackTrace();
                }catch (Exception e) {
                    mSocketStateCallback.onSocketStateListener(SocketUtil.CONNECTFAILED, "");
                }
            }
        }).start();

    }

    private void rcvData(){
        if (TcpScoket == null || !TcpScoket.isConnected()) {
            mSocketStateCallback.onSocketStateListener(SocketUtil.CONNECTFAILED, "");
        }
        // A size of 0 or less keeps the system default receive buffer.
        if (buffersize > 0) {
            try {
                TcpScoket.setReceiveBufferSize(buffersize);
            } catch (SocketException e) {
                mSocketStateCallback.onSocketStateListener(SocketUtil.DISSCONNECTWITHERROR, "");
                e.printStackTrace();
            }
        }
        while(running) {
            try {
                InputStream is = TcpScoket.getInputStream();
                // read returns as soon as any bytes arrive, up to 1024. One message from the peer
                // may therefore be reported in several pieces, or several messages in one.
                byte[] buffer = new byte[1024];
                int len = is.read(buffer);
                if (len < 0) {
                    // the peer closed the connection
                    mSocketStateCallback.onSocketStateListener(SocketUtil.DISCONNECTNORMAL, "");
                    break;
                }
                // Only the len bytes actually read are decoded. For example, a 5-byte read gives a
                // 5-byte string, not 1024 bytes.
                byte[] data = new byte[len];
                for (int j = 0; j < len; j++) {
                    data[j] = buffer[j];
                }
                String line = new String(data, charset);
                mSocketStateCallback.onSocketStateListener(SocketUtil.RECEIVEDMSG, line);
            } catch (IOException e) {
                // After closeSocket the read also fails. The isClosed check keeps that normal
                // shutdown from being reported as an error.
                if (!TcpScoket.isClosed()) {
                    mSocketStateCallback.onSocketStateListener(SocketUtil.DISSCONNECTWITHERROR, "");
                }
                e.printStackTrace();
                // a closed or reset socket fails every later read too
                break;
            }
        }
    }

    public void sendData(final String data) {
        if (TcpScoket == null || !TcpScoket.isConnected()) {
            mSocketStateCallback.onSocketStateListener(SocketUtil.CONNECTFAILED, "");
        }
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // A new writer wraps the socket's stream on each call, with its buffer sized
                    // to the string length. Empty data gives size 0, which BufferedWriter rejects,
                    // so it reports SENDERROR. The writer is not closed, because closing it would
                    // close the socket.
                    BufferedWriter wdr = new BufferedWriter(new OutputStreamWriter(TcpScoket.getOutputStream(), charset), data.length());
                    wdr.write(data);
                    wdr.flush();
                    mSocketStateCallback.onSocketStateListener(SocketUtil.SENDSUCCESS, "");
                } catch (Exception e) {
                    mSocketStateCallback.onSocketStateListener(SocketUtil.SENDERROR, "");
                }
            }
        }).start();
    }
}
