/*
 * Line-based TCP client that connects and reads on its own daemon thread and reports through a
 * Callback. connect closes any earlier session, stores the address and starts the reader thread.
 * That thread opens the socket, calls onConnected, then passes each received line to onReceive
 * until the peer closes, a read fails, or close runs. send writes one line through an
 * auto-flushing writer. The isEnable flag, guarded by the instance lock, stops the read loop.
 * Callbacks run on the reader thread, not the caller's.
 */
package com.garrovik.mppsenforcementplus.utils.sockets;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

public class SocketClient {
	
	public enum ESocketError{
		SUCCESS (0),
		CLOSE (1),
		CREATE_ERR (2),
		UNKNOW_HOST (3);
		
		private int code;
		
		ESocketError(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}
		
		/**
		 * Codes outside 0 to 3 map to SUCCESS, so getType(7) returns SUCCESS.
		 */
		public static ESocketError getType(int code){
			switch (code) {
			case 0:
				return SUCCESS;
			case 1:
				return CLOSE;
			case 2:
				return CREATE_ERR;
			case 3:
				return UNKNOW_HOST;

			default:
				return SUCCESS;
			}
		}
	}
	public interface Callback{
		void onConnected();
		void onReceive(String msg);
		void onError(ESocketError eError);
	}
	
	private static final int TIMEOUT_DEFAULT = 1000; 
	private boolean isEnable;
	private int timeout = TIMEOUT_DEFAULT;
	private Socket socket;
	private String remoteAddr;
	private int remotePort;
	private Runnable runnable;
	private Callback callback;
	private PrintWriter output;
	private BufferedReader input;
	private Thread thread;
	
	private synchronized void setEnable(boolean isEnable) {
		this.isEnable = isEnable;
	}

	private synchronized boolean isEnable() {
		return isEnable;
	}

	/**
	 * Runs on the reader thread and returns null when the client is disabled, which the caller
	 * treats as not connected. After a failed connect the half-made socket is closed. On success
	 * the streams are wrapped, and a failure there turns the result into CREATE_ERR.
	 */
	private synchronized ESocketError initSocket(){
		ESocketError eError = null;
		if(isEnable()){
			try {
				socket =  new Socket();
				SocketAddress address = new InetSocketAddress(remoteAddr, remotePort);
				socket.connect(address, timeout);
				eError = ESocketError.SUCCESS;
			} catch (UnknownHostException e) {
				eError = ESocketError.UNKNOW_HOST;
		        e.printStackTrace();
		    } catch (IOException  e) {
		    	eError = ESocketError.CREATE_ERR;
		        e.printStackTrace();
		    }
			if(eError.getCode() != ESocketError.SUCCESS.getCode()){
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(eError.getCode() == ESocketError.SUCCESS.getCode()){
			    try {
			        output = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
				    input = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				} catch (IOException | NullPointerException e) {
					eError = ESocketError.CREATE_ERR;
					e.printStackTrace();
				}
			}
		}
		return eError;
	}
	
	private void initRunnable(){
		if(runnable == null){
			runnable = new Runnable() {
	
				@Override
				public void run() {
					String line =null;
					ESocketError eError = initSocket();
					
					if(eError != null && eError.getCode() == ESocketError.SUCCESS.getCode()){
						if(callback != null) callback.onConnected();

						while (isEnable() && !Thread.interrupted()){
							try {
								line = input.readLine();
							} catch (Exception e) {
								e.printStackTrace();
								// Once close has run, socket is already null, so a read broken by
								// a local close reports nothing. Only a failure on a still-open
								// socket yields CLOSE.
								if(!(socket == null || socket.isClosed())){
									if(callback != null) callback.onError(ESocketError.CLOSE);
								}
								break;
							}
							if(line != null && socket != null && socket.isConnected() && !socket.isClosed()){
								if(callback != null) callback.onReceive(line);
							}else{
								// The connection ended (closed by either side): reported once, and the reading ends.
								if(callback != null) callback.onError(ESocketError.CLOSE);
								break;
							}
						}
					}else if(callback != null){
						callback.onError(eError);
					}
				}
			};
		}
	}
	
	/**
	 * Shuts down both directions before closing, so a blocked readLine on the reader thread ends.
	 * Returns false if any step throws, but still clears every field and interrupts a live thread.
	 */
	public synchronized boolean close(){
		boolean result = true;
		setEnable(false);
		if(socket != null && socket.isConnected() && !socket.isClosed()){
			try {
				socket.shutdownOutput();
			} catch (IOException e) {
				e.printStackTrace();
				result = false;
			}
			try {
				socket.shutdownInput();
			} catch (IOException e) {
				e.printStackTrace();
				result = false;
			}
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
				result = false;
			}
			
		}
		socket = null;
		if(output != null){
			output.flush();
			output.close();
		}
		output = null;
		if(input != null){
			try {
				input.close();
			} catch (IOException e) {
				e.printStackTrace();
				result = false;
			}
		}
		input = null;
		if(thread != null && thread.isAlive()){
			thread.interrupt();
		}
		return result;
	}
	
	/**
	 * Writes nothing and returns false unless the socket is connected, enabled, the writer has no
	 * recorded error and the reader thread is alive.
	 */
	public boolean send(String msg){
		if(socket != null && socket.isConnected() && isEnable() 
				&& output != null && !output.checkError()
				&& thread != null && thread.isAlive()){
			output.println(msg);
			return true;
		}else{
			return false;
		}
	}
	public boolean isConnected(){
		if(socket != null && socket.isConnected() && isEnable() 
				&& output != null && !output.checkError()){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * close runs first to end the previous session. A new daemon thread starts only when the old
	 * one is absent, interrupted or finished. Enable is set before start so that initSocket does
	 * not return null.
	 */
	public synchronized void connect(String remoteAddr, int remotePort){
		close();
		this.remoteAddr = remoteAddr;
		this.remotePort = remotePort;
		initRunnable();
		if(thread == null || thread.isInterrupted() || !thread.isAlive()){
			thread = new Thread(runnable);
			thread.setDaemon(true);
			setEnable(true);
			thread.start();
		}
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}
	
	public void destroy(){
		close();
		socket = null;
		remoteAddr = null;
		runnable = null;
		callback = null;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
}
