/*
 * Coordinates UDP traffic with one server. The constructor starts a DatagramWriter that sends
 * queued outgoing arrays and a DatagramReader that fills inQueue; the caller must still start this
 * thread. run then forwards each received packet to the Handler as MSG_NEW_DATA. While timeout
 * checking is on, run posts MSG_CONNECTION_LOST once a poll comes back empty more than TIMEOUT ms
 * after the last packet, then switches checking off. setRunning stops all three loops, and run
 * posts MSG_THREAD_STOPPED as it exits.
 */
package com.belvaren.funtag.net;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class DatagramProcessor extends Thread implements Consts{

	private static final String TAG = DatagramProcessor.class.getName();

	private LinkedBlockingQueue<byte[]> inQueue;
	private DatagramReader reader;
	private DatagramWriter writer;
	private volatile boolean running = true;
	private Handler handler;

	private boolean checkTimeout = false;
	private long timestamp = -1;
	private static final long TIMEOUT = 10000;

	public static final int MSG_NEW_DATA = 100,
	MSG_THREAD_STOPPED = 101,
	MSG_CONNECTION_LOST = 102;

	public DatagramProcessor(DatagramSocket socket, InetAddress addr, LinkedBlockingQueue<byte[]> inQueue, LinkedBlockingQueue<byte[]> outQueue, Handler handler){
		this.inQueue = inQueue;
		this.handler = handler;
		setName("DatagramProcessor");
		try {
			// A 100 ms receive timeout makes the reader's blocking receive return regularly, so
			// its loop can notice that running became false.
			socket.setSoTimeout(100);
		} catch (SocketException e) {
			e.printStackTrace();
		}
		writer = new DatagramWriter(socket, addr, outQueue);
		writer.start();
		reader = new DatagramReader(socket, inQueue);
		reader.start();

	}

	@Override
	public void run() {
		while(running){
			try {	
				// Each poll waits up to TIMEOUT ms and returns null if nothing arrived.
				byte[] data = inQueue.poll(TIMEOUT, TimeUnit.MILLISECONDS);
				if(checkTimeout && data != null){
					timestamp = System.currentTimeMillis();
				}
				// A timestamp of -1 means checking is off. For example, with the last packet at t
				// = 0, an empty poll ending at t = 10 001 ms passes, since the gap exceeds 10 000.
				if(data==null && checkTimeout && timestamp > 0 && (System.currentTimeMillis() - timestamp > TIMEOUT)){
					Log.e(TAG,"connection lost");
					this.handler.sendEmptyMessage(MSG_CONNECTION_LOST);
					this.setCheckTimeout(false);
				}
				// Posted after every poll, so a timed-out poll also posts a message whose data is
				// null.
				Message msg = new Message();
				msg.what = MSG_NEW_DATA;
				msg.getData().putByteArray("data", data);
				this.handler.sendMessage(msg);
				
			} catch (InterruptedException e) {
				e.printStackTrace();
			} 

		}
		this.handler.sendEmptyMessage(MSG_THREAD_STOPPED);

	}

	public void setRunning(boolean running) {
		this.running = running;
		reader.setRunning(running);
		writer.setRunning(running);
	}

	public boolean isRunning(){
		return running;
	}

	/**
	 * Sets if it is needed to check whether the server timeout 
	 * @param checkTimeout Check timeout or not
	 */
	public void setCheckTimeout(boolean checkTimeout) {
		// Enabling restarts the silence window from now; disabling stores -1, which the test in
		// run treats as off.
		this.checkTimeout = checkTimeout;
		if(checkTimeout){
			timestamp = System.currentTimeMillis();
		} else{
			timestamp = -1;
		}
	}

}
