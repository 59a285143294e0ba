/*
 * Receives datagrams on the shared socket into a fresh 4096-byte packet each time and queues a
 * copy trimmed to getLength for each non-empty one on inQueue. The socket's receive timeout makes
 * receive throw SocketTimeoutException now and then; that exception is ignored so the loop can
 * recheck running.
 */
package com.belvaren.funtag.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.util.concurrent.LinkedBlockingQueue;

public class DatagramReader extends Thread implements Consts{

	private LinkedBlockingQueue<byte[]> inQueue;
	private DatagramSocket socket;
	private volatile boolean running;

	public DatagramReader(DatagramSocket socket, LinkedBlockingQueue<byte[]> inQueue) {
		this.socket = socket;
		this.inQueue = inQueue;
		this.running = true;
		this.setName("DatagramReader");
	}
	
	@Override
	public void run() {
		while(running){
			try {
				byte[] in = new byte[4096];
				DatagramPacket packet = new DatagramPacket(in, in.length);
				socket.receive(packet);
				final int length = packet.getLength();
				if(length != 0) {
					final byte[] data = new byte[length];
					System.arraycopy(in, 0, data, 0, length);
					inQueue.add(data);
				}
			} catch (IOException e) {
				if(!(e instanceof SocketTimeoutException)){
					e.printStackTrace();
				}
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
