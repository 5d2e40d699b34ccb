/*
 * Shared sending side of the alert transports: a subclass's setSendData stores the hosts and fills
 * sendData, and start() then runs run. run sends sendData unchanged as one UDP datagram to port
 * 7333 on each host. Nothing is sent when hosts is null or empty or sendData was never built. With
 * debug logging on, parseHeader first logs the buffer as length-prefixed fields.
 */
package com.hs.alerts.transport;

import com.hs.frmwk.xml.dom.Element;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class NotifyClientTransport extends Thread {
        
    public  Logger log = Logger.getLogger("com.hs.alerts");

    private final int port       = 7333;
    public final int headerSize = 10;
    
    protected final static String IOEncType = "UTF-8";
    protected static final String cvFuncName = "NotifyClicknView"; 

    protected static final String DATE_FORMAT = "yyyy.MM.dd HH:mm";

    private InetAddress    server;
    private List<String>   hosts;
    /**
     * Written directly by subclasses as header plus body; stays null if their build fails.
     */
    public  byte []        sendData;
    
    public void setHosts(List<String> hosts) {
        this.hosts = hosts;
    }
        
    /**
     * Implementations must set hosts and sendData here, before the thread is started.
     */
    public abstract void setSendData (Element el, List<String> hosts);

    @Override
    public void run () {          

        if (hosts==null || hosts.size()==0 || sendData == null) {
            log.debug("hosts is null");
            return;
        }
        if (log.isDebugEnabled()) parseHeader();
        
        DatagramPacket output = null;
        DatagramSocket socket = null;

        String host = null;
        try {
            for (int i=0; i<hosts.size(); i++) {
                try {
                    socket = new DatagramSocket();                
                    host = hosts.get(i);
                    log.debug("host : " + host);
                    server = InetAddress.getByName(host);                
                    output = new DatagramPacket(sendData, sendData.length, server , port);                    
                    socket.send(output);

                } catch (Exception sendErr) {
                    log.error(sendErr);
                    // If reopening throws, the outer catch ends the loop and later hosts get
                    // nothing.
                    if(socket != null) {
                        socket.close();
                        socket = null;
                        socket = new DatagramSocket();                             
                    }
                } finally {
                    if (socket!=null) socket.close();
                }
            }


            Thread.yield();
        } catch (Exception e) {
            log.error(e);
        }
    }

    // Logs each length-prefixed field of the outgoing data
    private void parseHeader() {
        int pos     = 0;
        String data = null;
        while (pos < sendData.length) {
            try {
                // Each field is one length byte followed by that many bytes: length 3 and "abc"
                // logs "abc" and moves pos on by 4. A length byte above 127 reads as negative, and
                // a length past the end throws; either case is logged and stops the loop.
                int size = sendData[pos];
                byte [] dummy = new byte[size];
                System.arraycopy(sendData, pos+1, dummy, 0, size);
                data = new String(dummy,IOEncType);
                log.debug("data : " + data);
                pos += size;
                pos++;
            } catch (Exception e) {
                log.error(e);
                break;
            }
        }
    }
    
}
