package com.welrerel.libvncserver.samsung.server;

import android.os.Bundle;
import android.util.Log;

import com.welrerel.libvncserver.samsung.RemoteDesktop;
import com.welrerel.libvncserver.samsung.security.D3DES;
import com.welrerel.libvncserver.samsung.utils.Utils;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

public class SocketVNCServerThread extends Thread {

	private static final String TAG = SocketVNCServerThread.class
			.getSimpleName();

	private static final int TIMEOUT = 30000;

	private static final byte[] version = { 82, 70, 66, 32, 48, 48, 51, 46,
			48, 48, 56, 10 }; // RFB + 003.008
	private static String challenge = "1212334455662233";
	private static String password = "<VNC_PASSWORD>";
	private static final byte[] securityTypes = { 1, 2 };

	private int securityResult = 0;
	private int state;
	private byte[] prevImage = null;

	private DataOutputStream output;
	private BufferedInputStream input;
	private Socket socket;
	private RemoteDesktop remoteDesktop;
	private ServerUnit serverUnit;
	private int count;

	public SocketVNCServerThread(RemoteDesktop remoteDesktop, Socket socket,
			int count) {
		this.socket = socket;
		this.count = count;
		this.remoteDesktop = remoteDesktop;
		serverUnit = new ServerUnit(remoteDesktop.getScreenInfo());
		try {
			this.socket.setSoTimeout(TIMEOUT);
		} catch (SocketException e) {
			e.printStackTrace();
		}
		prevImage = new byte[serverUnit.width * serverUnit.height * Rect.BYTES_PER_PIXEL];
	}

	private void cleanup() {
		Log.d(TAG, "cleanup()");

	}

	private void init() throws IOException {
		Log.d(TAG, "init()");
		state = 0;
		output = new DataOutputStream(socket.getOutputStream());
		input = new BufferedInputStream(socket.getInputStream());
	}

	private boolean processClientCutText(List<Byte> message) {

		int len = message.size();
		if (len < 6)
			return false;
		if (len != 6 + Utils.getInt(message, 'l', 2))
			return false;
		return true;
	}

	private boolean processClientInitMsg(List<Byte> message) throws IOException {
		if (message.size() != 1)
			return false;
		switch (message.get(0)) {
		case 0:
			Log.d(TAG, "OK -- ClientUnit: Should disconnect other clients! -- TODO");
			break;
		case 1:
			Log.d(TAG, "In >>   CLIENT UNIT: 1 (SHARED)");
			break;
		default:
			return false;
		}
		state = 6;
		sendNextMessage();
		state = 7;
		return true;
	}

	private boolean processFrameBufferUpdateRequest(List<Byte> message)
			throws IOException {
		if (message.get(0) != 3)
			return false; // Type
		if (message.size() != 10)
			return false; // message length
		byte incremental = message.get(1);

		Log.d(TAG, "In >>  FB Update");
		if (state >= 7) {
			Bundle bundle = new Bundle();
			bundle.putByte("incremental", incremental);
			sendSpecialMessage(0, bundle);
		}
		return true;
	}

	private boolean processKeyEvent(List<Byte> message) {
		if (message.size() != 8)
			return false;
		return true;
	}

	private boolean processMsg(List<Byte> message) throws IOException {
		boolean res = false;
		if (message.size() == 0)
			return false;
		if (state < 7)
			if (processFrameBufferUpdateRequest(message))
				return true;
		// 1: version, 3: security type, 42: VNC challenge response,
		// 5: client init, 7: normal operation
		switch (state) {
		case 1:
			res = processVersionMsg(message);
			break;
		case 3:
			res = processSecurityTypesMsg(message);
			break;
		case 42:
			res = processSecurityChallenge(message);
			break;
		case 5:
			res = processClientInitMsg(message);
			break;
		case 7:
			switch (message.get(0)) {// Message from client only have type
									// (first entry)
			case 0: // set pixel format
				res = processSetPixelFormat(message);
				break;
			case 2: // set encodings
				res = processSetEncodings(message);
				break;
			case 3: // frame buffer update request
				res = processFrameBufferUpdateRequest(message);
				break;
			case 4: // key event
				res = processKeyEvent(message);
				break;
			case 5: // pointer event
				res = processPointerEvent(message);
				break;
			case 6: // client cut text
				res = processClientCutText(message);
				break;
			default:
				res = false;
			}
			break;
		}
		return res;
	}

	private boolean processPointerEvent(List<Byte> message) {
		if (message.size() != 6)
			return false;
		return true;
	}

	/** ========= PROCESSORS =========== */

	private boolean processSecurityChallenge(List<Byte> message)
			throws IOException {
		if (message.size() != 16)
			return false;
		byte encryptedMsg[] = D3DES.des(challenge, password);
		Log.d(TAG, "EncryptedMsg Length: " + encryptedMsg.length);
		if (Utils.equals(message, encryptedMsg))
			securityResult = 0;
		else
			securityResult = 1;

		state = 4;
		sendNextMessage();
		state = 5;
		if (securityResult != 0)
			socket.close(); // authentication failed, drop the client
		return true;
	}

	private boolean processSecurityTypesMsg(List<Byte> message)
			throws IOException {
		if (message.size() != 1)
			return false;
		switch (message.get(0)) {
		case 1: // none
			Log.d(TAG, "In >>   SECURITY TYPE: NONE");
			state = 4;
			sendNextMessage();
			state = 5;
			break;
		case 2: // VNC authentication
			Log.d(TAG, "In >>   SECURITY TYPE: VNC");
			state = 41;
			sendNextMessage();
			state = 42;
			break;
		default:
			return false;
		}
		return true;
	}

	private boolean processSetEncodings(List<Byte> message) {
		int len = message.size();
		int count = 0;
		if (len <= 3)
			return false;
		count = Utils.getInt(message, 's', 2);
		Log.d(TAG, "Number of Encodings: " + count);
		if (len != 4 + count * 4)
			return false;

		Log.d(TAG, "In >>   SET ENCODINGS");

		String str = "Slll";
		List<?> values = Utils.getValues(message, str, 2);
		for (int i = 0; i < values.size(); i++) {
			Log.d(TAG, "from getValues: " + values.get(i));
		}
		return true;
	}

	private boolean processSetPixelFormat(List<Byte> message) {
		if (message.size() != 20)
			return false;
		Log.d(TAG, "In >>   SET PIXEL FORMAT");
		return true;
	}

	private boolean processVersionMsg(List<Byte> message) throws IOException {
		if (!Utils.equals(message, version))
			return false;
		Log.d(TAG, "In >> " + version);
		state = 2;
		sendNextMessage();
		state = 3;
		return true;
	}

	private void sendNextMessage() throws IOException {
		switch (state) {
		case 0: // version
			output.write(version);
			state = 1;
			Log.d(TAG, "OUT <<   VERSION 3.8");
			break;
		case 2: // security types
			output.writeByte(securityTypes.length);
			output.write(securityTypes);
			Log.d(TAG, "OUT <<   SECURITY TYPES: NONE, VNC");
			break;
		case 41: // VNC challenge
			output.write(challenge.getBytes());
			Log.d(TAG, "OUT <<   SECURITY Challenge");
			break;
		case 4: // security result
			if (securityResult == 0) {
				output.writeInt(securityResult);
				Log.d(TAG, "OUT <<   SECURITY RESULT: " + securityResult);

			} else if (securityResult == 1) {
				output.writeInt(securityResult);
				Log.d(TAG, "OUT <<   SECURITY RESULT: " + securityResult);
				final String err = "Error: Security Authentication Failed!";
				output.writeInt(err.length());
				output.write(err.getBytes());
				return;// connection should be closed
			} else {
				return;
			}
			break;
		case 6: // server init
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
			output.writeByte(0);
			output.writeByte(0);
			output.writeByte(0);
			output.writeInt(serverUnit.name.length());
			char name[] = serverUnit.name.toCharArray();
			for (char n : name)
				output.writeByte(n);
			Log.d(TAG, "OUT <<   SERVER UNIT");
			break;
		default:
			return;
		}

	}

	private void sendSpecialMessage(int type, Bundle message)
			throws IOException {
		switch (type) {
		case 0: // frame buffer update
			if (!remoteDesktop.isRunning()) {
				return;
			}
			byte[] img = remoteDesktop.getFrameBytes();
			byte incremental = message.getByte("incremental");
			ArrayList<Rect> changes = null;
			if (prevImage != null && incremental == 1) {
				changes = Rect.getDiffSubRegions(prevImage, img,
						serverUnit.width, serverUnit.height, 4);
				if (changes == null)
					incremental = 0;
			}
			if (prevImage == null || incremental == 0) {
				Log.d(TAG, "Sending <complete> RECTANGLE");
				System.arraycopy(img, 0, prevImage, 0, img.length);
				output.writeByte(0);
				output.writeByte(0);
				output.writeShort(1); // number-of-rectangles

				output.writeShort(0); // x-position
				output.writeShort(0); // y-position
				output.writeShort(serverUnit.width);
				output.writeShort(serverUnit.height);
				output.writeInt(0); // Encoding type
				output.write(img);
			} else {
				System.arraycopy(img, 0, prevImage, 0, img.length);
				int size = changes.size();

				if (size <= 0)
					return;
				Log.d(TAG, "Sending <" + changes.size() + "> RECTANGLES");

				output.writeByte(0); // message-type
				output.writeByte(0); // padding
				output.writeShort(size); // number-of-rectangles

				for (Rect rect : changes) {
					Log.d(TAG, "out << rect at " + rect.x0 + ", " + rect.y0
							+ ". Size: " + rect.width * rect.height * Rect.BYTES_PER_PIXEL + " -- "
							+ rect.values.length);
					output.writeShort(rect.x0); // x-position
					output.writeShort(rect.y0); // y-position

					output.writeShort(rect.width);
					output.writeShort(rect.height);
					output.writeInt(0); // Encoding type
					output.write(rect.values);
				}
			}
			break;
		}
	}

	@Override
	public void run() {
		try {
			init();
			sendNextMessage();

			try {
				byte[] data = new byte[1];
				List<Byte> message = new ArrayList<Byte>();

				while (input.read(data) != -1) {
					message.add(data[0]);
					if (processMsg(message))
						message.clear();
				}
			} catch (IOException e) {
				e.printStackTrace();

				cleanup();
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
}
