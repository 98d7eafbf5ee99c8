/*
 * Wraps a caller-supplied MulticastSocket to receive and send text datagrams on one multicast
 * group, reporting every outcome through a single state callback. createMultiCastSocket starts a
 * background thread that joins the group named by hostip and then loops forever, decoding each
 * packet with the configured charset and reporting it as RECEIVEDMSG. sendData relies on that
 * join, because it reuses the group address resolved there, and it sends each message on a new
 * thread.
 */
package com.jaltatia.mobile.hybridframework.framework.Manager.socketmanager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

public class UdpMultiCastSocketClient {

    private final String TAG = "+++++++++UdpMultiCastSocketClient++++++++++";
    private MulticastSocket mMulticastSocket;
    private String hostip;
    private int port;
    private int timeout;
    private int buffersize;
    private String charset;
    /**
     * Each client has its own, used without a null check, so it has to be set before any
     * socket is started or any send is made.
     */
    private SocketUtil.ISocketStateCallback mSocketStateCallback;
    private InetAddress bAddress=null;

    public UdpMultiCastSocketClient(MulticastSocket mSocket, String ip, int mPort, int mtimeout, String mCharset, int mBufferSize){


        mMulticastSocket=mSocket;
        hostip=ip;
        port=mPort;
        timeout=mtimeout;
        buffersize=mBufferSize;
        charset = mCharset;
    }
    public void setSocketStateCallback(SocketUtil.ISocketStateCallback callback){
        mSocketStateCallback=callback;
    }

    /**
     * Returns at once. An IOException while setting up or receiving ends the loop and is reported
     * as DISSCONNECTWITHERROR.
     */
    public void createMultiCastSocket(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    recvData();
                } catch (IOException e) {
                    mSocketStateCallback.onSocketStateListener(SocketUtil.DISSCONNECTWITHERROR,"");
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void recvData() throws IOException {
        if(buffersize>0){
            mMulticastSocket.setReceiveBufferSize(buffersize);
        }
        // The group is resolved and joined only once. Setting bAddress here is also what lets
        // sendData proceed, so a send before this point reports SENDERROR.
        if(bAddress==null){
            bAddress = InetAddress.getByName(hostip);
            mMulticastSocket.joinGroup(bAddress);
        }

        mMulticastSocket.setLoopbackMode(false);
        // buffersize only sizes the socket's receive buffer. Packets are read into this fixed
        // 1024-byte array, so a longer datagram is truncated to 1024 bytes.
        byte[] inBuff = new byte[1024];

        while(true){
            final DatagramPacket inPacket = new DatagramPacket(inBuff, inBuff.length);
            mMulticastSocket.receive(inPacket);
            // Only getLength() bytes are decoded, because the shared buffer may still hold bytes
            // from an earlier, longer packet.
            String recvMes = new String(inBuff, 0, inPacket.getLength(),charset);
            mSocketStateCallback.onSocketStateListener(SocketUtil.RECEIVEDMSG,recvMes);
        }


    }

    public void sendData(final String sendStr){
        if(bAddress==null){
            mSocketStateCallback.onSocketStateListener(SocketUtil.SENDERROR,"");
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {

                try{
                    byte[] sendBuf = sendStr.getBytes(charset);
                    DatagramPacket sendDatagramPacket
                            = new DatagramPacket(sendBuf,
                            sendBuf.length, bAddress, port);
                    mMulticastSocket.send(sendDatagramPacket);
                    mSocketStateCallback.onSocketStateListener(SocketUtil.SENDSUCCESS,"");
                }catch (IOException e){
                    mSocketStateCallback.onSocketStateListener(SocketUtil.SENDERROR, "");
                }
            }
        }).start();
    }
}
