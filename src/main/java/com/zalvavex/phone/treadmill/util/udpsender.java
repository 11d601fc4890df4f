/*
 * Sends text messages over UDP from one background thread and passes each reply to a registered
 * listener. Getting the shared instance starts the worker. push then fills a single pending slot,
 * which the worker polls every 50 ms, sends, and waits briefly for one reply.
 */
package com.zalvavex.phone.treadmill.util;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class udpsender { 
	private static final String TAG = "udpsender";

	private static udpsender g_udp_log = null;
	private udpThread uThread = null;
	private responser_lisenter reslisenter = null;
	/**
	 * Single-message slot guarded by the instance lock; push overwrites it, so of several messages
	 * pushed between polls only the latest is sent.
	 */
	private netmessage netm = null;

	/**
	 * Called on the worker thread with the decoded reply; send ignores the returned boolean.
	 */
	public interface responser_lisenter {
		public boolean on_responser(String msg);
	}

	public synchronized static udpsender getInstance() {
		if (g_udp_log == null) {
			g_udp_log = new udpsender();
			// The worker starts only when the instance is created; after close() the same instance
			// comes back with no thread until open() is called again.
			g_udp_log.open();
		}
		return g_udp_log;
	}

	public void open() {
		if (uThread == null) {
			uThread = new udpThread();
			uThread.start();
		}
	}

	public void close() {
		if (uThread != null) {
			uThread.interrupt();
			try {
				// join can wait until a send in progress ends, up to the 2000 ms reply timeout,
				// because the interrupt only takes effect at the worker's next sleep.
				uThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		uThread = null;
	}
	public void set_listenser(responser_lisenter lisenter)
	{
		reslisenter = lisenter;
	}
	
	public synchronized void push(String _URL,int port,String  msg ) {
		netm = new netmessage();
		netm.URL = _URL;
		netm.port = port;
		netm.msg  = msg;
	}
	
	/**
	 * Returns 1 if anything was logged, else 0; for bytes {0x1A, 0x02} and writeLen 2 it logs "
	 * [0]=0x1A [1]=0x02", and writeLen must not exceed the array length.
	 */
	public int printfBuf(byte[] writeBuff, int writeLen ){
		int ret=0;
		if(writeLen>0)
		{
			ret=1;
			String sendCmd="jason printfBuf : ";
			int i=0;
			for(i=0;i<writeLen;i++)
			{
				sendCmd+=" ["+i+"]="+String.format("0x%02X", writeBuff[i]);
			}
			Log.d(TAG,sendCmd);
		}
		return ret;
	}
	
	public  void send(netmessage nm) {
		DatagramPacket packet = null;
		DatagramSocket socket = null;
		InetAddress address = null;
		try {
			//2.得到服务器主机地址 :ip+port
			socket = new DatagramSocket();
			// The reply is decoded with the same GB2312 charset.
			byte[] data = nm.msg.getBytes("gb2312");
			byte[] replyData = new byte[2048];
	
			// The system property "treadmill.udp.host", when set, replaces the host from the
			// message.
			address = InetAddress.getByName(System.getProperty("treadmill.udp.host", nm.URL));
			packet = new DatagramPacket(data, data.length, address, nm.port);
			socket.send(packet);
			
			DatagramPacket replyPacket = new DatagramPacket(replyData, replyData.length);
			socket.setSoTimeout(2000);
			// Waits at most 2000 ms; a timeout is an IOException, so the listener is not called
			// and the message is not retried.
			socket.receive(replyPacket);
			String reply = new String(replyPacket.getData(), 0, replyPacket.getLength(), "GB2312");
			if(reslisenter!=null)reslisenter.on_responser(reply);
		} catch (SocketException e) {
			if (socket != null) {
				socket.close();
			}
		} catch (UnknownHostException e) {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			if (socket != null) {
				socket.close();
			}
		} finally {
			if (socket != null) {
				socket.close();
			}
		}
	}
	
	private class udpThread extends Thread {
		@Override
		public void run() {
			while (true) {
				try {
					netmessage nm;
					// Taking and clearing the slot under push's lock means each pushed message is
					// sent at most once.
					synchronized (udpsender.this) {
						nm = netm;
						netm = null;
					}
					if (nm != null) {
						send(nm);
					}
					// An interrupt raised while sending stays pending, so this sleep throws at
					// once and the loop ends.
					sleep(50);
				} catch (InterruptedException e) {
					// close() interrupts the thread to stop it
					return;
				} catch (Exception e) {
				}
			}
		}
	}

}
