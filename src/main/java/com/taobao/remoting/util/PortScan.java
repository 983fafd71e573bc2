/*
 * Finds a free TCP port by binding a server socket to a system-chosen port and closing it again.
 */
package com.taobao.remoting.util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class PortScan {
    public static int select() {
        int port = -1;
        ServerSocket ss = null;
        try {
            ss = new ServerSocket();
            // Binding to null lets the system pick an ephemeral port on the wildcard address.
            ss.bind(null);
            port = ss.getLocalPort();
        } catch (IOException ioe) {
            ioe.printStackTrace(); 
        } finally {
            try {
                ss.close();
            } catch (IOException e) {
                // ignore
            }
        }
        // Returns -1 if binding failed. The port is released before returning, so it was only
        // known to be free at that moment.
        return port;
    }

   
    /**
     * Demo: listens on the selected port, connects to it, then waits forever.
     */
    public static void main(String[] args) throws Exception {
        int port = PortScan.select();
        ServerSocket ss = new ServerSocket();
        ss.bind(new InetSocketAddress(port));
    	System.out.println("监听端口："+port);

        Socket s = new Socket("localhost", port);
        System.out.println(s.isConnected());
        
        Object lock = new Object();
        synchronized(lock){
            lock.wait();
        }
    } 
}
