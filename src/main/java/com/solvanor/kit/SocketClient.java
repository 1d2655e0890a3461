/*
 * Abstract TCP client that opens a socket to a host and port, starts a ResponseListener on it, and
 * writes raw byte requests to it. connect and disconnect both call the subclass hook
 * socketClientStateCleanUp, and connect starts one listener per connection that disconnect
 * interrupts and clears. Connection and send failures go to errorOccured or the callbacks' onError
 * rather than being thrown. Subclasses supply dataAccepted and the errorOccured handlers.
 */
package com.solvanor.kit;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Date;

abstract class SocketClient {

	private final static int magicNumber = Conversions.binaryToUint32S(new byte[] { 0x20, 0x08, 0x08, 0x26 }, 4);

	protected int							port;
	protected String						host;
	/**
	 * Connect timeout in seconds; the default 5 becomes a 5000 ms limit in connect, and the
	 * four-argument constructor overrides it only when its timeout is non-null.
	 */
	protected int							toNetwork				= 5;
	protected InputStream					sIn;
	protected Socket						socket;
	ResponseListener						respListener;

	protected SocketClientCallbacks			socketClientCallbacks;

	protected SocketClient(String host, int port, Integer timeout, SocketClientCallbacks socketClientCallbacks) {
		if (timeout != null)
			this.toNetwork = timeout;
		this.host = host;
		this.port = port;
		this.socketClientCallbacks = socketClientCallbacks;

	}
	
	protected SocketClient(String host, int port, SocketClientCallbacks socketClientCallbacks)
	{
		this.host = host;
		this.port = port;
		this.socketClientCallbacks = socketClientCallbacks;
	}

	public final int getToNetwork() {
		return this.toNetwork;
	}

	public final void setToNetwork(int toNetwork) {
		this.toNetwork = toNetwork;
	}

	protected void connect()
			throws KITExceptionProtocolNotSupported {
		// A connected socket is reused; a new one is created only when none exists or the last one
		// never connected.
		if (socket == null || !socket.isConnected()) {

			Debug.println("Connect started", "" + new Date(), 8);
			try {
				socket = new Socket();
				// toNetwork is in seconds
				socket.connect(new InetSocketAddress(host, port), toNetwork * 1000);
			} catch (UnknownHostException e) {
				// Failures are reported through errorOccured instead of thrown, so callers must
				// check isConnected afterwards.
				this.errorOccured(Error.Code.DeviceNotFound, "device.connect", this.host + ":" + this.port + " " + e.getMessage());
			} catch (IOException ie) {
				this.errorOccured(Error.Code.DeviceNotResponding, "device.connect", this.host + ":" + this.port + " " + ie.getMessage());
			}
			Debug.println("Connected", "" + new Date());
			this.socketClientStateCleanUp();
			// The null check keeps a single listener thread per client; disconnect clears
			// respListener so the next connect can start a new one.
			if (socket != null && socket.isConnected() && respListener == null) {
				try {
					respListener = new ResponseListener(socket, this);
				} catch (KITExceptionInvalidArgument ex) {

				}
				respListener.start();
			}
		}
	}

	
	protected abstract void socketClientStateCleanUp();
	

	protected void disconnect() {
		this.socketClientStateCleanUp();

		// The listener is interrupted before the socket is shut down and closed.
		if (respListener != null) {
			respListener.interrupt();
		}
		this.respListener = null;

		if (socket == null)
			return;
		if (socket.isConnected()) {
			try {
				Debug.println("disconnect", "sending interrupt request to listenner", 8);
				socket.shutdownOutput();
				socket.shutdownInput();
				socket.close();
			} catch (IOException e) {
				this.errorOccured(Error.Code.SocketIOError, "disconnect", e.getMessage());
			} finally {
				// Cleared in finally so that, even if closing fails, the next connect builds a
				// fresh socket.
				socket = null;
			}
		}
	}
	
	abstract void dataAccepted(byte [] data) throws KITExceptionExecutionInCallback, KITException;
	abstract void errorOccured(Error.Code code, String location, String errorMessage );
	abstract void errorOccured(byte [] data);
	
	void sendData(byte[] arrayOfBytes, boolean logHexString) throws IOException {

		String requestHexaString = Conversions.byteArrayToHexString(arrayOfBytes);
		// A send on a closed socket reports the request's hex string to onError and returns
		// without writing.
		if (!isConnected()) {
			socketClientCallbacks.onError(new Error(Error.Code.SendAttemptWithClosedSocket, 
					requestHexaString, "", -1, ""));
			return;
		}
		socket.getOutputStream().write(arrayOfBytes);
		if (logHexString) {
			Debug.println("Bytes sent", requestHexaString, 5);
		}
	}
	
	
	@Override
	protected void finalize() {
		respListener.interrupt();
	}

	public boolean isConnected() {
		if (this.socket == null)
			return false;
		else
			return this.socket.isConnected();
	}
	
	protected SocketClientCallbacks getSocketClientCallbacks()
	{
		return this.socketClientCallbacks;
	}
	
	static int getMagicNumber()
	{
		return magicNumber;
	}

}
