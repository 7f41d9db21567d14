/*
 * Sends datagrams on one connected multicast socket. sendMessage hands the data, with itself as
 * the IUDPSender, to the UDPSender shared through the parent's holder, and handleSendMessage
 * writes bytes to the socket. Both lock this object, as MulticastOutgoing.disconnect does before
 * setting isOpen false and closing.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.MulticastSocket;

public class MulticastOutgoingConnection extends UDPTransportOutgoingConnectionBase implements IUDPSender {

    public int connectorIndex = -1;
    public MulticastSocket socket = null;
    public UDPSender sender = null;
    
 
    public MulticastOutgoingConnection(IUDPTransportOutgoing parent, MulticastSocket processor, UDPSender sender, int connectorIndex) {
    	this.parent = parent;
    	this.socket = processor;
        this.sender = sender;
        this.connectorIndex = connectorIndex;
        this.isMulticast = true;

    }

    public synchronized void handleSendMessage(byte[] b, int offset, int length) {
        try {
            if (isOpen)
            {
            	// The packet has no address and relies on the socket having been connected to the
            	// group in MulticastOutgoing.connect.
            	DatagramPacket out = new DatagramPacket(b, offset, length);
            	socket.send(out);
            }
        } catch (Exception e) {
    		WMSLoggerFactory.getLogger(MulticastOutgoingConnection.class).error(Base64.startsWith(64 + 120, ""), e);
        }
    }

    public synchronized void sendMessage(byte[] b, int offset, int length) {
        try {
            if (isOpen)
                sender.handleMessage(this, b, offset, length);
        } catch (Exception e) {
    		WMSLoggerFactory.getLogger(MulticastOutgoingConnection.class).error(JSON.endsWith("", -51 - -19), e);
        }
    }

}
