package com.welrerel.libvncserver.samsung.server;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.welrerel.libvncserver.samsung.RemoteDesktop;
import com.welrerel.libvncserver.samsung.security.D3DES;
import com.welrerel.libvncserver.samsung.utils.Logger;
import com.welrerel.libvncserver.samsung.utils.Utils;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class ClientSocketVNCTask extends AsyncTask<Void, Void, Void> {

	private static final String TAG = ClientSocketVNCTask.class.getSimpleName();
	
	private static final String END = "END";
	private static final String INCREMENTAL = "incremental";
	
	/*
	 * Client / Server Protocol
	 */
	
	private static final byte[] RfbVersion = {'R', 'F', 'B', ' ', '0', '0', '3', '.', '0', '0', '8', '\n'};
	private static final byte[] securityTypes = {(byte) 0x01, (byte) 0x02};
	
	
	/*
	 * D3Des Related.
	 */
	private static final String challenge = "1212334455662233";
	private static final String password = "VNC_PASSWORD_PLACEHOLDER";
	
	
	private int currState;
	private byte[] prevImage = null;
	
	private ServerUnit serverUnit;
	
	private String serverAddress;
	private int serverPort;
	private String id;
	private int socketTimeout = 60000;
	private int preferredDiv;
	
	private Socket socket;
	private BufferedInputStream input;
	private DataOutputStream output;
	
	private int securityResult = 0;

	private RemoteDesktop remoteDesktop;

	private static ClientSocketVNCTask clientSocketVNCTask;

	private ClientSocketVNCTask(RemoteDesktop remoteDesktop, String id, String serverAddress, int serverPort, int preferredDiv, int socketTimeout) {
		this.remoteDesktop = remoteDesktop;
		this.serverAddress = serverAddress;
		this.serverPort = serverPort;
		this.preferredDiv = preferredDiv;
		this.id = id;
		
		serverUnit = new ServerUnit(remoteDesktop.getScreenInfo());
		prevImage = new byte[serverUnit.width * serverUnit.height  * Rect.BYTES_PER_PIXEL];
		this.socketTimeout = socketTimeout;
		
	}
	
	public synchronized static ClientSocketVNCTask getInstance(RemoteDesktop remoteDesktop, String id, String serverAddress, int serverPort, int preferredDiv, int socketTimeout) {
		if (clientSocketVNCTask == null) {
			clientSocketVNCTask = new ClientSocketVNCTask(remoteDesktop, id, serverAddress, serverPort, preferredDiv, socketTimeout);
		}
		return clientSocketVNCTask;
	}
	
	private void init() throws IOException {
		Logger.d(TAG, "init()");
		output = new DataOutputStream(socket.getOutputStream());
		input = new BufferedInputStream(socket.getInputStream());
		
		currState = -1;
	}
	
	
	private boolean isEndMessage(List<Byte> msgBytes) {
		
		if (msgBytes.size() == 3) {

			for (int i = 0; i < 3; i++) {
				
				if (msgBytes.get(i) != END.charAt(i)) {
					return false;
				}
			}
			
			return true;
		}
		
		return false;
	}

	
	
	private boolean processClientCutText(List<Byte> msgBytes) {
		
		int size = msgBytes.size();
		
		if (size < 8) {
			return false;
		}
		
		int textLength = Utils.getInt(msgBytes, 'l', 4);
		return size == textLength + 8;
	}
	
	private boolean processClientInitMsg(List<Byte> msgBytes) throws IOException {
		
		if (msgBytes.size() != 1) {
			return false;
		}
		
		byte shared = msgBytes.get(0).byteValue();
		
		switch (shared) {
		case 1: // Shared.
			Logger.d(TAG, "In >>   CLIENT UNIT: 1 (SHARED)");
			break;
			
		case 0: // Not Shared.
			Logger.d(TAG, "OK -- ClientUnit: Should disconnect other clients! -- TODO");
			break;
			
		default :
			return false;
		}
		
		currState = 6; // send server unit
		sendNextMessage();
		currState = 7; // normal protocol messages
		
		return true;
	}
	
	private boolean processFrameBufferUpdateRequest(List<Byte> msgBytes) throws IOException {

		
		if (msgBytes.get(0) == 3 && msgBytes.size() == 10) {
		
			byte incremental = msgBytes.get(1);
			Logger.d(TAG, "In >>  FB Update");
			
			if (currState >= 7) {
				Bundle data = new Bundle();
				data.putByte(INCREMENTAL, incremental);
				sendSpecialMessage(0, data);
			}
			
			return true;
		}
		
		
		return false;
	}
	
	private boolean processIDValidMsg(List<Byte> msgBytes) throws IOException {
		
		if (msgBytes.size() != 1) {
			return false;
		}
		
		byte idValid = msgBytes.get(0).byteValue();
		Logger.d(TAG, "IN >> ID: " + idValid);
		
		switch (idValid) {
		case 1:
			
			// ID Valid.
			currState = 0; // send version
			sendNextMessage();
			break;
			
		default :
			// ID Not Valid.
			
			return false;
		}
		
		return true;
		
	}
	
	private boolean processKeyEvent(List<Byte> msgBytes) {
		return msgBytes.size() == 8;
	}
	
	private boolean processMsg(List<Byte> msgBytes) throws IOException {
		
		int size = msgBytes.size();
		if (size == 0) {
			return false;
		}
		
		boolean processResult = false;
		
		if (currState < 7) {
			processResult = processFrameBufferUpdateRequest(msgBytes);
			if (processResult) {
				return true;
			}
		}
		
		if (isEndMessage(msgBytes)) {
			throw new IOException("ERROR: Server DISCONNECTED!");
		}
		
		switch (currState) {
		
		case 0 : // waiting for ID validation
			 {	
				processResult = processIDValidMsg(msgBytes);
			} break;
			
		case 1 : // waiting for version
			{
				processResult = processVersionMsg(msgBytes);
			} break;
			
		case 3 : // waiting for security type
			{
				processResult = processSecurityTypesMsg(msgBytes);
			} break;
			
		case 42 : // waiting for challenge response
			{
				processResult = processSecurityChallenge(msgBytes);
			} break;
			
		case 5 : // waiting for client init
			{
				processResult = processClientInitMsg(msgBytes);
				
			} break;
		
		case 7: 
			{
				
				byte nextMsgType = msgBytes.get(0).byteValue();
				switch (nextMsgType) {
				
				case 2: // Set Encodings. 

					processResult = processSetEncodings(msgBytes);

					break;
				
				case 3 : // FrameBufferUpdate Request.

					processResult = processFrameBufferUpdateRequest(msgBytes);

					break;
				
				case 5 : // Mouse Event
					
					processResult = processPointerEvent(msgBytes);
					break;
					
				case 4: // Key Event
					
					processResult = processKeyEvent(msgBytes);
					break;
					
				case 0 : // Set Pixel Format.

					processResult = processSetPixelFormat(msgBytes);
					break;
					
				case 6 : // Client Cut Text.
					
					processResult = processClientCutText(msgBytes);
					break;

				}
		

				break; 
			}
		
			
		}
		
		return processResult;
	}
	

	private boolean processPointerEvent(List<Byte> msgBytes) {
		return msgBytes.size() == 6;
	}

	private boolean processSecurityChallenge(List<Byte> msgBytes) throws IOException {
		
		if (msgBytes.size() != 16) {
			return false;
		}
		
		byte[] encryptedMsg = D3DES.des(challenge, password);

		Logger.d(TAG, "EncryptedMsg Length: " + encryptedMsg.length);
		
		
		if (Utils.equals(msgBytes, encryptedMsg)) {
			securityResult = 0;
		} else {
			securityResult = 1;
		}
		
		currState = 4; // send security result
		sendNextMessage();
		currState = 5;
		if (securityResult != 0) {
			socket.close(); // authentication failed, drop the client
		}
		return true;
	}
	
	private boolean processSecurityTypesMsg(List<Byte> msgBytes) throws IOException {
		
		if (msgBytes.size() != 1) {
			return false;
		}
		
		byte selectedType = msgBytes.get(0).byteValue();
		
		switch (selectedType) {
		case 1 : //SECURITY TYPE: None
			
			Logger.d(TAG, "In >>   SECURITY TYPE: NONE");
			
			currState = 4; // send security result
			
			sendNextMessage();
			
			currState = 5;
			
			break;
			
		case 2 : // VNC
			
			Logger.d(TAG, "In >>   SECURITY TYPE: VNC");

			currState = 41; // send challenge
			sendNextMessage();
			
			currState = 42;
			
			break;
			
			
			
		default :
			return false;
		}
		
		
		return true;
		
	}
	
	private boolean processSetEncodings(List<Byte> msgBytes) {
		
		
		int size = msgBytes.size();
		
		if (size <= 3) {
			return false;
		}
		
		int nEncodings = Utils.getInt(msgBytes, 's', 2);
		Logger.d(TAG, "Number of Encodings: " + nEncodings);
		
		
		if (size == (nEncodings * 4) + 4) {
			
			Logger.d(TAG, "In >>   SET ENCODINGS");
			return true;
		}
		
		return false;
	}
	
	private boolean processSetPixelFormat(List<Byte> msgBytes) {
		if (msgBytes.size() == 20) {
			
			// TODO : Check PixelFormat.
			
			Logger.d(TAG, "In >>   SET PIXEL FORMAT");
			
			return true;
		}
		
		return false;
	}
	
	
	private boolean processVersionMsg(List<Byte> msgBytes) throws IOException {
		
		if (Utils.equals(msgBytes, RfbVersion)) {
			
			Logger.d(TAG, "In >> " + RfbVersion);
			
			currState = 2; // send security types
			sendNextMessage();
			
			currState = 3;
			
			return true;
		}
		
		return false;
	}
	
	private void sendNextMessage() throws IOException {
		
		switch (currState) {
		case -1 : // ID
			
		
			output.write(id.getBytes());
			
			currState = 0;
			
			Logger.d(TAG, "OUT <<   ID");
			break;
			
		case 0 : // Version
			
			output.write(RfbVersion);
			
			currState = 1;
			
			Logger.d(TAG, "OUT <<   VERSION 3.8");
			break;
			
		case 2 : // Security types
			
			output.writeByte(securityTypes.length);
			output.write(securityTypes);
			
			Logger.d(TAG, "OUT <<   SECURITY TYPES: NONE, VNC");
			
			break;
			
		case 41 : // Security challenge
			
			output.write(challenge.getBytes());
			Logger.d(TAG, "OUT <<   SECURITY Challenge");
			break;
			
		case 4 : // Security result

			switch (securityResult) {
			case 0 : // OK
				output.writeInt(securityResult); 
				Logger.d(TAG, "OUT <<   SECURITY RESULT: " + securityResult);
				break;
				
			case 1 : // Failed
				output.writeInt(securityResult); 
				Logger.d(TAG, "OUT <<   SECURITY RESULT: " + securityResult);
				String errorMsg = "Error: " + "Security Authentication Failed!";
				output.writeInt(errorMsg.length());
				output.write(errorMsg.getBytes());
				break;
				
			}
			
			break;
			
		case 6 : // Server unit
			
			output.writeShort(serverUnit.width);
			output.writeShort(serverUnit.height);
			
			output.writeByte(serverUnit.bitsPerPixel);
			output.writeByte(serverUnit.depth);
			output.writeByte(serverUnit.bigEndianFlag);
			output.writeByte(serverUnit.trueColourFlag);
			
			output.writeShort(serverUnit.redMax);
			output.writeShort(serverUnit.greenMax);
			output.writeShort(serverUnit.blueMax);
			
			output.writeByte(serverUnit.redShift);
			output.writeByte(serverUnit.greenShift);
			output.writeByte(serverUnit.blueShift);
			
			output.writeByte(0); // padding.
			output.writeByte(0);
			output.writeByte(0);

			output.writeInt(serverUnit.name.length());
			
			for (char ch :  serverUnit.name.toCharArray()) {
				output.writeByte(ch);
			}
			
			Logger.d(TAG, "OUT <<   SERVER UNIT");
			
			break; 
			
		}		
	}
	
	
	private void sendSpecialMessage(int msgType, Bundle data) throws IOException { 
		
		if (msgType == 0 && remoteDesktop.isRunning()) {
			
			byte[] currImage = null;

			if (Rect.BYTES_PER_PIXEL == 3) {
				currImage = Utils.getRGBfromRGBA(remoteDesktop.getFrameBytes(), serverUnit.width, serverUnit.height);
			} else {
				currImage  = remoteDesktop.getFrameBytes();
			}
			
			
			byte incremental = data.getByte(INCREMENTAL);
			
			ArrayList<Rect> rects = null;
			if (prevImage != null && incremental == 1) {
				rects = Rect.getDiffSubRegions(prevImage, currImage, serverUnit.width, serverUnit.height, preferredDiv);
				if (rects == null) {
					incremental = 0;
				}
			}
			
			if (prevImage == null || incremental == 0) {
				
				Logger.d(TAG, "Sending <complete> RECTANGLE: " + (serverUnit.width * serverUnit.height * Rect.BYTES_PER_PIXEL));
				
				System.arraycopy(currImage, 0, prevImage, 0, currImage.length);

				output.writeByte(0); // message Type: FrameBufferUpdate.
				output.writeByte(0); // padding...
				
				output.writeShort(1); // number of rectangles.
				
				output.writeShort(0);
				output.writeShort(0);
				output.writeShort(serverUnit.width);
				output.writeShort(serverUnit.height);
				
				output.writeInt(0);
				
				output.write(currImage);
				
				Logger.d(TAG, "Server Unit W: " + serverUnit.width);
				Logger.d(TAG, "Server Unit H: " + serverUnit.height);
				
			} else {
				
				System.arraycopy(currImage, 0, prevImage, 0, currImage.length);
				
				Logger.d(TAG, "prev Img Size: " + prevImage.length);
				
				int nbrOfrect = rects.size();
				if (nbrOfrect == 0) {
					
					
					// Send Empty Data.
					output.writeByte(0); // message Type: FrameBufferUpdate
					output.writeByte(0); // padding...
					output.writeShort(0); // number of rectangles.
					
				} else {
					
					
					StringBuilder sb = new StringBuilder();
					sb.append("Sending <");
					sb.append(rects.size());
					sb.append("> ");
					sb.append("RECTANGLES");
					sb.append(" of size <");
					sb.append(rects.size() * serverUnit.width * serverUnit.height * 3 / 324);
					sb.append("> bytes");
					
					Logger.d(TAG, sb.toString());
					
					output.writeByte(0); // message Type: FrameBufferUpdate
					output.writeByte(0); // padding...
					output.writeShort(nbrOfrect); // number of rectangles.
					
					
					for (Rect rect : rects) {
						
						StringBuilder sb1 = new StringBuilder();
					
						sb1.append("out << rect at ").append(rect.x0).append(", ").append(rect.y0);
						sb1.append(". Size: ").append(rect.width * rect.height * 3);
						sb1.append(" -- ").append(rect.values.length);
						Logger.d(TAG, sb1.toString());
						
						// Send Rect. 
						output.writeShort(rect.x0);
						output.writeShort(rect.y0);
						output.writeShort(rect.width);
						output.writeShort(rect.height);
						output.writeInt(0);
						output.write(rect.values); 

					}
					
				}		
			}
		}
		
	}
	
	@Override
	protected Void doInBackground(Void... arg0) {
		try {
			
			socket = new Socket(serverAddress, serverPort);
			try {
				socket.setSoTimeout(socketTimeout);
			} catch (SocketException e) {
				e.printStackTrace();
			}
			
			init();
			sendNextMessage();
			
			if (Thread.currentThread().isInterrupted()) {
				return null;
			}
			
			
			byte[] oneByte = new byte[1];
			
			List<Byte> msgBytes = new ArrayList<Byte>();
			try {
				
				while (input.read(oneByte) != -1) {
					
					msgBytes.add(oneByte[0]);
					
					if (processMsg(msgBytes)) {
						msgBytes.clear();
					}
					
					if (isCancelled()) {
						break;
					}
				}
				
				Logger.d(TAG, "VNC Socket: Broken!");
				
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			endSession();
			
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
		
		return null;
	}
	
	public void endSession() {
		Logger.d(TAG, "endSession()");
		if (remoteDesktop.isRunning()) {
			remoteDesktop.stop();
			Logger.d(TAG, "Stopping Remote Desktop...");
		}
		
		
		if (socket != null) {
			try {
				
				socket.shutdownOutput();
				Logger.d(TAG, "sockot shutdown output");
				
				// Drain the remaining input, then close the socket after a short delay.
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

					@Override
					public void run() {
						try {
							if (input != null) {
								Logger.d(TAG, "INPUT STREAM: WHILE ON CLOSE");
								while (input.read() >= 0);
							} else {
								Logger.d(TAG, "INPUT STREAM: NULL ON CLOSE");
							}
						} catch (Exception e1) {
							e1.printStackTrace();
						}
						try {
							socket.close();
							Logger.d(TAG, "VNC Socket: Closed");

							socket = null;
						} catch (IOException e) {
							e.printStackTrace();
						}						
					}
					
				}, 200);
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		clientSocketVNCTask = null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		endSession();
		
	};

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	};
	
}
