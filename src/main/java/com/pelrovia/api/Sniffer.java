/*
 * Sends the bytes of an SSID and password to a device by encoding them in the destination IPv4
 * addresses of UDP packets sent to port 8000, and reports devices that answer from that port.
 * startSniffer stores the UTF-8 bytes and starts SnifferThread, which repeats rounds of length and
 * byte frames until stopSniffer sets stopped. RecvThread listens on local port 6001 and passes
 * each packet to mHandler, which calls the EventListener. Threads that have terminated are
 * replaced, so sniffing can be started again after a stop.
 */
package com.pelrovia.api;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.bradalin.common.ACConfiguration;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.Random;

public class Sniffer {
	private static String TAG = "Sniffer";
	
	private Sniffer() {
		
	}
	
	private static Sniffer instance = null;
	public static Sniffer getInstance() {
		if (instance == null) {
			instance = new Sniffer();
		}
		return instance;
	}
	
	public interface Callback {
		void onFinish();
	}
	
	public interface EventListener {
		void onDeviceOnline(String address);
	}
	
	private byte[] ssid;
	private byte[] password;
	EventListener listener;
	int padLength;
	
	/**
	 * Each length frame (types 0 and 2) is sent this many times per round, while each data byte
	 * frame is sent once.
	 */
	private static int sendRepeat = 5;
	private static char xorKey = 'w';
	private static int targetPort = 8000;
	
	/**
	 * A Handler built without a Looper uses the Looper of the thread that creates it, the first
	 * caller of getInstance, so onDeviceOnline runs there and not on RecvThread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				DatagramPacket dp = (DatagramPacket)msg.obj;
				if (dp.getPort() == targetPort) {
					if (listener != null) {
						listener.onDeviceOnline(dp.getAddress().getHostAddress());
					}
				}
				break;
			}
		}
	};
	
	class SendData {
		public byte type;
		public byte index;
		public byte value;
		public byte checksum;
		public byte header;
		
		/**
		 * Builds a dotted address: first octet from ACConfiguration, then header, value and
		 * checksum. Example: type 1, index 3 gives header 35; for value 65 the checksum is 35 ^ 65
		 * ^ 119 ('w') = 21, ending the address in .35.65.21.
		 */
		public String getData() {
			byte[] addr;
			String rst = null;
			addr = new byte[4];
			addr[0] = (byte) ACConfiguration.getProvisionGroupHead();
			addr[1] = header;
			addr[2] = value;
			addr[3] = checksum;
			try {
				rst = InetAddress.getByAddress(addr).toString();
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
			// InetAddress.toString returns "hostname/address" and getByAddress leaves the hostname
			// empty, so dropping the first character leaves only the address.
			return rst.substring(1);
		}
	}
	
	private Boolean stopped;
	private UDPClient udpClient = UDPClient.getInstance();
	private SendData sendData = new SendData();
	private RecvThread recvThread = new RecvThread();
	class RecvThread extends Thread {
		private Sniffer sniffer = Sniffer.this;
		private DatagramSocket socket;
		private boolean running;
		
		public RecvThread() {
		}

		@Override
		public void run() {
			int BUFFER_SIZE = 1024;
			byte[] buffer = new byte[BUFFER_SIZE];
			while (running) {
				try {
					DatagramPacket dp = new DatagramPacket(buffer, buffer.length);
					socket.receive(dp);
					if (sniffer.listener != null) {
						mHandler.sendMessage(mHandler.obtainMessage(1, dp));
					}
				} catch (SocketTimeoutException e) {
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			if (socket != null) {
				socket.close();
				socket = null;
			}
		}  
	    
		/**
		 * Opening the socket first means a bind failure is logged and the thread is never started;
		 * it stays NEW, so the next startSniffer call tries start again.
		 */
		@Override
		public void start() {
			running = true;
			if (socket == null) {
				try {
					socket = new DatagramSocket(6001);
					// Each timeout throws SocketTimeoutException, which the loop ignores, so
					// running is rechecked at least every second even when no packet arrives.
					socket.setSoTimeout(1000);
				} catch (SocketException e) {
					Log.e(TAG, e.getMessage());
					e.printStackTrace();
					return;
				}
			}
			super.start();
		}
		
		public void stopp() {
			running = false;
		}
	}
	
	private SnifferThread snifferThread;
	class SnifferThread extends Thread {
		private Sniffer sniffer = Sniffer.this;
		@Override
		public void run() {
			int i;
			// The header keeps the index in five bits (index & 0x1f), so only indices 0 to 31 fit;
			// longer values, like null ones, end the thread before anything is sent.
			if (sniffer.ssid == null || sniffer.password == null || sniffer.ssid.length > 32 || sniffer.password.length > 32) {
				return;
			}
			
			while (true) {
				if (sniffer.stopped) {
					break;
				}
				
				// The header is type << 5 | index, so types 0 to 3 start at 0, 32, 64 and 96.
				sendData.type = 0;
				sendData.index = 0;
				sendData.header = (byte)(sendData.type << 5 | sendData.index & 0x1f);
				sendData.value = (byte)sniffer.ssid.length;
				sendData.checksum = (byte)(sendData.header ^ sendData.value ^ xorKey);
				
				//init payload
				String payload = new String(new byte[padLength + 40]);
				
				//send begin 
				for (i = 0; i < sendRepeat; ++i) {
					udpClient.send(payload, sendData.getData(), targetPort);
				}
				
				sendData.type = 1;
				for (i = 0; i < sniffer.ssid.length; ++i) {
					sendData.index = (byte)i;
					sendData.header = (byte)(sendData.type << 5 | sendData.index & 0x1f);
					sendData.value = sniffer.ssid[i];
					sendData.checksum = (byte)(sendData.header ^ sendData.value ^ xorKey);
					sendData.getData();
					
					payload = new String(new byte[40]);
					udpClient.send(payload, sendData.getData(), targetPort);
				}
				
				sendData.type = 2;
				sendData.index = 0;
				sendData.header = (byte)(sendData.type << 5 | sendData.index & 0x1f);
				sendData.value = (byte)sniffer.password.length;
				sendData.checksum = (byte)(sendData.header ^ sendData.value ^ xorKey);
				sendData.getData();
				
				payload = new String(new byte[40]);
				for (i = 0; i < sendRepeat; ++i) {
					udpClient.send(payload, sendData.getData(), targetPort);
				}
				
				sendData.type = 3;
				for (i = 0; i < sniffer.password.length; i++) {
					sendData.index = (byte)i;
					sendData.header = (byte)(sendData.type << 5 | sendData.index & 0x1f);
					sendData.value = sniffer.password[i];
					sendData.checksum = (byte)(sendData.header ^ sendData.value ^ xorKey);
					sendData.getData();
					
					payload = new String(new byte[40]);
					udpClient.send(payload, sendData.getData(), targetPort);
				}
				
				try {
					// stopped is checked only at the top of each round, so a stop takes effect
					// after the current round and this pause.
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		private SnifferThread() {
			sniffer = Sniffer.this;
		}
	}
	
	public static String getVersion() {
		return "V1.1";
	}
	
	public void setListener(EventListener listener) {
		this.listener = listener;
	}
	
	public void startSniffer(String ssid, String password) {
		if (ssid == null) {
			return;
		}
		
		if (password == null) {
			password = "";
		}
		// a stopped sniffer may still be sending or sleeping: let it end, so that new threads start
		if (Boolean.TRUE.equals(stopped) && snifferThread != null) {
			try {
				snifferThread.join();
				recvThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		this.ssid = ssid.getBytes(Charset.forName("UTF-8"));
		this.password = password.getBytes(Charset.forName("UTF-8"));
		
		padLength = Math.abs(new Random().nextInt()) % 50 + 1;
		if (snifferThread == null) {
			snifferThread = new SnifferThread();
		}
		
		// TERMINATED falls through into NEW on purpose: a finished thread is replaced, then
		// started with stopped set to false; a thread still running is only logged.
		switch (snifferThread.getState()) {
		case TERMINATED:
			snifferThread = new SnifferThread();
		case NEW:
			stopped = false;
			snifferThread.start();
			break;
		default:
			Log.e(TAG, "The sniffing thread is in state " + snifferThread.getState().toString());
			break;
		}
		
		switch (recvThread.getState()) {
		case NEW:
			break;
		case TERMINATED:
			recvThread = new RecvThread();
			break;
		default:
			Log.e(TAG, "The recving thread is in state " + recvThread.getState().toString());
			return;
		}
		recvThread.start();
	}
	
	public void stopSniffer() {
		stopped = true;
		recvThread.stopp();
	}
}
