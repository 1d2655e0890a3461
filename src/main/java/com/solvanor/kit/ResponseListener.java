/*
 * Runs as a thread that reads framed packets from a socket one byte at a time and passes each
 * whole frame to SocketClient.dataAccepted. A frame is a 4-byte length, a 4-byte magic number that
 * must equal SocketClient.getMagicNumber(), then the body. The length counts the bytes after the
 * length field, and the array passed on includes the 8 header bytes. A read failure or a wrong
 * magic number ends the loop and is reported to the client as SocketIOError unless the thread was
 * interrupted.
 */
package com.solvanor.kit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * Listener for messages coming from the device.
 */
class ResponseListener extends Thread {	

	/**
	 * State of reading packet
	 */
	enum ReadingState 
	{
		Length,
		MagicNumber,
		Body
	}
	
	private SocketClient socketClient;
	private Socket socket;
	ResponseListener(Socket socket, SocketClient client) throws KITExceptionInvalidArgument {
		if (client == null) {
			throw new KITExceptionInvalidArgument("Socket callback cannot be null");			
		}
		if (socket == null) {
			throw new KITExceptionInvalidArgument("Socket cannot be null");
		}
		this.socketClient = client;
		this.socket = socket;
		setName("ResponseListener"+socket.getRemoteSocketAddress());
	}
	
	public void run() {
		// The state moves from Length to MagicNumber to Body, then back to Length for each frame.
		ReadingState status = ReadingState.Length;
		int length = 0, readTotal = 0;
		int data;
		
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		Debug.println("response listener", "Started.", 8);
		try {
			// Each byte goes into the buffer, so at any moment it holds the current frame from its
			// first length byte.
			while (!isInterrupted() && (data=socket.getInputStream().read())!=-1) {
				readTotal++;
				buffer.write(data);
				
				switch (status) {
				case Length:
					// The length is decoded once all 4 length bytes are in.
					if (readTotal == 4) {
						//from data buffer get length
						byte [] lengthBytes = buffer.toByteArray();
						
						//get body length
						length = Conversions.binaryToUint32S(lengthBytes, 4);
						status = ReadingState.MagicNumber;
					}
					break;
				case MagicNumber:
					// Bytes 4 to 7 of the buffer hold the magic number.
					if (readTotal == 8)  {
						//control magic number
						byte [] magicNumBytes = new byte [4];
						byte [] helper = buffer.toByteArray();
						System.arraycopy(helper, 4, magicNumBytes, 0, 4);
						
						if (SocketClient.getMagicNumber() != Conversions.binaryToUint32S(magicNumBytes, 4)) {
							// A mismatch is thrown as an IOException so that it takes the same
							// error path as a failed read.
							throw new IOException("magic number wrong");
						}
						
						status = ReadingState.Body;			
					}
					break;
				case Body:
					// The frame ends at length+4 bytes: for length 10 that is 14 bytes, made of 4
					// length, 4 magic and 6 body bytes.
					if (readTotal == length+4) {
						//set total read length to 0;
						readTotal = 0;
						
						//We have data, inform callback
						try {
							// Exceptions from the handler are caught and logged, so one failed
							// handling does not stop the listener.
							socketClient.dataAccepted(buffer.toByteArray());
						} catch (Exception e) {
							Debug.println(getClass().getName(), "exception occured in dataAccept handling", 2);
							for (StackTraceElement traceElement: e.getStackTrace()) {
								Debug.println(getClass().getName(), traceElement.toString(), 2);
							}
						}
						
						//reset buffer
						buffer.reset();
						// Clears any read timeout after each frame, so waiting for the next frame
						// blocks without limit.
						socket.setSoTimeout(0);
						status = ReadingState.Length;
					}
					break;
				}
			}
		} catch (IOException e) {
			// An interrupted thread is treated as a deliberate stop and reports nothing; otherwise
			// the message gives the state and the partial frame in hex.
			if (!isInterrupted()) {
				Debug.println("Response listener", "IOException, sending error:"+e.getMessage()+" socket closed:"+socket.isClosed()+" socket connected:"+socket.isConnected(), 2);
				socketClient.errorOccured(Error.Code.SocketIOError, "response listener", "reading "+status.name()+" because:"+e.getMessage()+"\n last data ["+Conversions.byteArrayToHexString(buffer.toByteArray())+"]");
			}
		}
		buffer.reset();
		Debug.println("response listener", "Stopped.");
	}

}
