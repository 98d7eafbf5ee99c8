/*
 * Wraps a bound DatagramSocket for SocketManager's unicast and broadcast modes.
 * createUdpDatagramSocket starts a thread that receives datagrams until the socket fails and
 * reports each as RECEIVEDMSG text. sendData sends one string to the fixed host and port on a new
 * thread per call. Both paths report through the state callback, which must be set first.
 */
package com.jaltatia.mobile.hybridframework.framework.Manager.socketmanager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UdpDatagramSocketClient {
    private final String TAG = "++++++++++UdpDatagramSocketClient++++++++++++";
    private DatagramSocket UdpDatagramScoket = null;
    private SocketUtil.ISocketStateCallback mSocketStateCallback;
    private int timeout;
    private int buffersize;
    private String hostip;
    private int port;
    private String charset;

    public UdpDatagramSocketClient(DatagramSocket mSocket, String ip, int mPort,
                                   int mtimeout, String mCharset, int mBufferSize) {
        UdpDatagramScoket = mSocket;
        hostip = ip;
        port = mPort;
        timeout = mtimeout;
        buffersize = mBufferSize;
        charset = mCharset;
    }

    public void setSocketStateCallback(SocketUtil.ISocketStateCallback callback) {
        mSocketStateCallback = callback;
    }

    public void createUdpDatagramSocket() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    recvData();
                } catch (IOException e) {
                    if (!UdpDatagramScoket.isClosed()) {
                        mSocketStateCallback.onSocketStateListener(SocketUtil.DISSCONNECTWITHERROR, "");
                    }
                    e.printStackTrace();
                }
            }
        }).start();

    }

    private void recvData() throws IOException {
        if (buffersize > 0) {
            UdpDatagramScoket.setReceiveBufferSize(buffersize);
        }
        // The loop ends only when receive throws, for example because closeSocket closed the
        // socket. The catch stays silent in that case, since isClosed is then true.
        while (true) {
            // A datagram longer than 1024 bytes is cut to that size by receive. getLength gives
            // the bytes actually kept, so a 12-byte datagram decodes from recvBuf[0..12).
            byte[] recvBuf = new byte[1024];
            DatagramPacket recvDatagramPacket = new DatagramPacket(recvBuf,
                    recvBuf.length);
            UdpDatagramScoket.receive(recvDatagramPacket);
            String recvMes = new String(recvBuf, 0,
                    recvDatagramPacket.getLength(), charset);
            mSocketStateCallback.onSocketStateListener(SocketUtil.RECEIVEDMSG, recvMes);
        }
    }


    public void sendData(final String sendStr) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    byte[] sendBuf = sendStr.getBytes(charset);
                    DatagramPacket sendDatagramPacket = new DatagramPacket(sendBuf,
                            sendBuf.length, InetAddress.getByName(hostip), port);
                    UdpDatagramScoket.send(sendDatagramPacket);
                    mSocketStateCallback.onSocketStateListener(SocketUtil.SENDSUCCESS, "");
                } catch (Exception e) {
                    mSocketStateCallback.onSocketStateListener(SocketUtil.SENDERROR, "");
                }
            }
        }).start();
    }
}
