/*
 * Sends each byte array taken from outQueue as one datagram to addr on SERVER_PORT_UDP. Send
 * failures are printed and the loop moves on to the next item.
 */
package com.belvaren.funtag.net;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.LinkedBlockingQueue;

public class DatagramWriter extends Thread implements Consts{

	private LinkedBlockingQueue<byte[]> outQueue;
	private boolean running;
	private DatagramSocket socket;
	private InetAddress addr;
	
	public DatagramWriter(DatagramSocket socket, InetAddress addr, LinkedBlockingQueue<byte[]> outQueue) {
		this.socket = socket;
		this.addr = addr;
		this.outQueue = outQueue;
		this.running = true;
		this.setName("DatagramWriter");
	}
	
	@Override
	public void run() {
		while(running){
			try {
				// Because take blocks, the loop reaches its running check again only after another
				// item arrives.
				byte[] data = outQueue.take();
				final DatagramPacket pack = new DatagramPacket(data, data.length, addr, SERVER_PORT_UDP);
				socket.send(pack);
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
	}

	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}
	
}
