/*
 * Exchanges device state with local devices over UDP. The send methods wrap desired attributes in
 * a state.desired JSON message. broadcastState encrypts it with a key derived from secretId and
 * broadcasts a "(2|secretId|ciphertext)" frame on the Wi-Fi interface. sendToAddresses frames
 * "(3|topic|ciphertext)" and sends it to each listed address, while sendToDevice and sendRequest
 * hand raw JSON to UdpSender. startListening runs a UdpListener thread that receives datagrams and
 * posts them to ResponseHandler on the main looper. There each reply is matched to a stored
 * device, decrypted with its password, checked by udid, recorded as the device's IP, reduced to
 * settings, data, alerts and a timestamp, and delivered to the MessageListener. stop ends
 * listening and clears the stored device IPs.
 */
package app.chart;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.galvoza.IACEApp;

import com.galvoza.db.dbModels.Device;

import app.device.AppStore;

import app.iot.AesCipher;
import app.iot.WifiHelper;

import network.message.ParsedMessage;
import network.message.UdpSender;

import logging.Logger;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LanDeviceClient {
	private final IACEApp app;
	private final ResponseHandler responseHandler;
	/**
	 * startListening keeps a live thread rather than starting a second one, and replaces the
	 * thread once it has died.
	 */
	private UdpListener listenerThread;

	public LanDeviceClient(IACEApp app) {
		this.app = app;
		this.responseHandler = new ResponseHandler(app.getApplicationContext());
	}

	/**
	 * Does nothing for an empty secretId. It adds a src marker to the caller's writableAttrs
	 * object itself, so the caller sees that key afterwards.
	 */
	public void broadcastState(String secretId, JSONObject writableAttrs) {
		if(secretId.isEmpty()) {
			return;
		}

		try {
			writableAttrs.put("src", "anlan");
		} catch (JSONException e) {
			Logger.warn(e.toString());
		}

		InetAddress broadcastAddress = null;

		JSONObject message = new JSONObject();

		try {
			message.put("state", new JSONObject());
			message.getJSONObject("state").put("desired", writableAttrs);
		} catch (JSONException e) {
			Logger.warn(e.toString());
		}

		StringBuilder key = new StringBuilder();

		// The key is the first 8 characters of secretId, or secretId padded with NUL characters to
		// 8, followed by a fixed 8-character suffix, so it is always 16 characters. For example,
		// "abc" becomes "abc", then five NULs, then the suffix.
		if(secretId.length() > 8) {
			key.append(secretId.substring(0, 8));
		} else if(secretId.length() == 8) {
			key.append(secretId);
		} else {
			key.append(secretId);
			int remainingLen = 8 - secretId.length();
			for(int i = 0; i < remainingLen; i++) {
				key.append('\0');
			}
		}

		key.append("abcdwxyz");

		String encMsg = AesCipher.encrypt(message.toString(), key.toString());

		// An encryption failure ends the call silently, before any network lookup.
		if( encMsg == null ) {
			return;
		}

		StringBuilder finalMsg = new StringBuilder();

		finalMsg.append('(').append("2").append("|").append(secretId).append("|").append(encMsg).append(')');

		String broadcastMsg = finalMsg.toString();

		NetworkInterface thisIface = WifiHelper.getWifiInterface(app);

		if( thisIface == null ) {
			Logger.error("Unable to get wifi network interface");
			return;
		}

		// Takes the first interface address that reports a broadcast address. IPv6 addresses
		// report none, so only an IPv4 entry can be picked.
		for (InterfaceAddress addr1 : thisIface.getInterfaceAddresses()) {
			if (addr1.getBroadcast() != null) {
				broadcastAddress = addr1.getBroadcast();
				break;
			}
		}

		if (broadcastAddress == null) {
			Logger.error("Unable to find the address to broadcast to");
			return;
		}

		new UdpSender(broadcastMsg, 100, 5, true, broadcastAddress).start();

		// A failed lookup for this second target is only logged. The broadcast above has already
		// been started.
		try {
			new UdpSender(broadcastMsg, 100, 5, true, InetAddress.getByName("")).start();
		} catch (UnknownHostException e) {
			Logger.warn(e.toString());
		}
	}

	/**
	 * Silently ignored if any of ip, udid, deviceCode or secretId is empty. Like broadcastState,
	 * it adds src to the caller's writableAttrs.
	 */
	public void sendToDevice(String ip, String udid, String deviceCode, JSONObject writableAttrs, String secretId) {
		if(ip.isEmpty() || udid.isEmpty() || deviceCode.isEmpty() || secretId.isEmpty()) {
			return;
		}

		try {
			writableAttrs.put("src", "anlan");
		} catch (JSONException e) {
			Logger.warn(e.toString());
		}

		try {
			JSONObject cloudMsg = new JSONObject();

			cloudMsg.put("type", 1);
			cloudMsg.put("udid", udid);
			cloudMsg.put("", deviceCode);
			cloudMsg.put("state", new JSONObject());
			cloudMsg.getJSONObject("state").put("desired", writableAttrs);

			// No encryption or framing is done here. UdpSender receives the message type, target
			// ip, the JSON object and the secretId.
			new UdpSender(1, ip, cloudMsg, secretId, 100).start();
		} catch (JSONException e) {
			Logger.error(e.toString());
		}
	}

	/**
	 * Builds the same message shape as sendToDevice, but encrypts it here with encKey exactly as
	 * given, with no padding or suffix. It frames the result as "(3|topic|ciphertext)" and sends
	 * one copy to each address.
	 */
	public void sendToAddresses(String topic, List<String> addresses, String udid, String deviceCode, JSONObject writables, String encKey) {
		if(topic.isEmpty() || addresses.isEmpty() || udid.isEmpty() || deviceCode.isEmpty() || encKey.isEmpty()) {
			return;
		}

		try {
			writables.put("src", "anlan");
		} catch (JSONException e) {
			Logger.warn(e.toString());
		}

		JSONObject msg = new JSONObject();

		try {
			msg.put("type", 1);
			msg.put("udid", udid);
			msg.put("", deviceCode);
			msg.put("state", new JSONObject());
			msg.getJSONObject("state").put("desired", writables);
		} catch (JSONException e) {
			Logger.warn(e.toString());
		}

		String encMsg = AesCipher.encrypt(msg.toString(), encKey);

		if( encMsg == null ) {
			return;
		}

		StringBuilder finalMsg = new StringBuilder();

		finalMsg.append('(').append("3").append("|").append(topic).append("|").append(encMsg).append(')');

		// An unresolvable address is logged and skipped, and the remaining addresses are still
		// sent to.
		for(String address : addresses) {
			try {
				new UdpSender(finalMsg.toString(), 100, 5, false, InetAddress.getByName(address)).start();
			} catch (UnknownHostException e) {
				Logger.error(e.toString());
			}
		}
	}

	/**
	 * Builds a type 0 message carrying only the identity fields and no state, unlike the type 1
	 * message of sendToDevice.
	 */
	public void sendRequest(String ip, String udid, String deviceCode, String encKey) {
		if(ip.isEmpty() || udid.isEmpty() || deviceCode.isEmpty() || encKey.isEmpty()) {
			return;
		}

		try {
			JSONObject msg = new JSONObject();

			msg.put("type", 0);
			msg.put("udid", udid);
			msg.put("", deviceCode);

			new UdpSender(0, ip, msg, encKey, 100).start();
		} catch (JSONException e) {
			Logger.error(e.toString());
		}
	}

	/**
	 * The listener is held by the shared handler, so it can be set before or after startListening.
	 * Replies that arrive with no listener still update the stored IP.
	 */
	public void setListener(MessageListener listener) {
		this.responseHandler.setListener(listener);
	}

	public void startListening() {
		if (listenerThread != null && listenerThread.isAlive()) return;
		this.listenerThread = new UdpListener(this.responseHandler);

		this.listenerThread.start();
	}

	/**
	 * Closing the socket unblocks the listener thread's pending receive. Messages already queued
	 * on the handler are then discarded, and the stored device IPs are cleared.
	 */
	public void stop() {
		if (listenerThread != null) {
			listenerThread.stopRunning();
		}

		responseHandler.removeCallbacksAndMessages(null);

		AppStore.clearThingIps(app);
	}


	/**
	 * Bound to the main looper, so handleMessage and the listener callback run on the UI thread
	 * whichever thread posted the message.
	 */
	private static class ResponseHandler extends Handler {
		private final Context context;
		private MessageListener listener;

		ResponseHandler(Context context) {
			super(context.getMainLooper());
			this.context = context;
		}

		void setListener(MessageListener listener) {
			this.listener = listener;
		}

		@Override
		public void handleMessage(Message msg) {
			// Replies are dropped in turn for a missing bundle or payload, an unknown device,
			// firmware below 4, or device type 26. Only then is the payload decrypted.
			Bundle bundle = msg.getData();
			if (bundle == null) {
				return;
			}

			ParsedMessage data;

			try {
				data = (ParsedMessage) bundle.getSerializable("data");
			} catch (ClassCastException e) {
				Logger.error("Message received not of type %s", ParsedMessage.class.getSimpleName());

				return;
			}

			if(data == null) {
				return;
			}

			Device thing = AppStore.findThingByName(context, data.getDeviceId());

			if( thing == null ) {
				return;
			}

			// ccVersion is parsed as a whole number, so a device reporting "3" returns here and
			// "4" continues.
			int firmwareVersion = Integer.parseInt(thing.getCcVersion());

			if( firmwareVersion < 4 ) {
				return;
			}

			if(thing.getType() == 26) {
				return;
			}

			// The key is the stored device password, not the secretId-derived key that
			// broadcastState uses.
			byte[] decryptedData = AesCipher.decrypt(thing.getPassword(), data.getPayload());

			if( decryptedData == null ) {
				return;
			}

			try {
				// The decrypted bytes are read as US-ASCII JSON.
				String jsonStr = new String(decryptedData, StandardCharsets.US_ASCII);
				JSONObject jsonObj = new JSONObject(jsonStr);

				String udid = jsonObj.getString("udid");

				// The reply must carry the same udid as the device found by the packet's device
				// id, compared case-insensitively. Otherwise it is dropped before any IP is saved.
				if (!thing.getUdid().equalsIgnoreCase(udid)) {
					Logger.warn("UDID does not match mac id");
					return;
				}

				// The source IP is stored with a timestamp in seconds, before the listener check,
				// so IPs are recorded even with no listener set.
				AppStore.saveThingIp(context, thing.getUdid(), data.getSourceIp(), IACEApp.getInstance().getCurrentTimeMillis() / 1000);

				if (listener == null) {
					return;
				}

				String modelId = jsonObj.optString("modelId");
				JSONObject state = new JSONObject();
				// The timestamp defaults to the current time in milliseconds. A value found in
				// state replaces it, and one found in settings replaces that, so the last value
				// found wins.
				long stateTimeInDateUnix = IACEApp.getInstance().getCurrentTimeMillis();

				if (jsonObj.getJSONObject("state").has("")) {
					stateTimeInDateUnix = jsonObj.getJSONObject("state").getLong("");
				}

				if (jsonObj.getJSONObject("state").has("settings")) {
					state.put("settings", jsonObj.getJSONObject("state").getJSONObject("settings"));

					if (jsonObj.getJSONObject("state").getJSONObject("settings").has("")) {
						stateTimeInDateUnix = jsonObj.getJSONObject("state").getJSONObject("settings").getLong("");
					}
				}

				if (jsonObj.getJSONObject("state").has("data")) {
					state.put("data", jsonObj.getJSONObject("state").getJSONObject("data"));
				}

				if (jsonObj.getJSONObject("state").has("alerts")) {
					// optJSONArray yields null for a non-array value, and JSONObject.put with null
					// removes the key instead of storing it.
					state.put("alerts", jsonObj.getJSONObject("state").optJSONArray("alerts"));
				}

				state.put("", stateTimeInDateUnix);

				JSONObject fromCloud = new JSONObject();
				// The metadata carries only modelId, which optString makes an empty string when
				// the reply has none.
				fromCloud.put("modelId", modelId);

				listener.onMessage(thing.getUdid(), state, fromCloud);
			} catch (JSONException | NullPointerException e) {
				Logger.errorException(e);
			}
		}
	}

	/**
	 * Receives datagrams on one port and forwards each one, with its sender IP, to the handler. It
	 * does no decryption of its own.
	 */
	private static class UdpListener extends Thread {
		private final ResponseHandler responseHandler;
		private DatagramSocket socket;
		private boolean running;

		UdpListener(ResponseHandler responseHandler) {
			this.responseHandler = responseHandler;
			this.running = true;
		}

		/**
		 * Called from another thread. Closing the socket makes the blocking receive throw, so the
		 * loop reaches its running check.
		 */
		void stopRunning() {
			running = false;
			if (socket != null) socket.close();
		}

		@Override
		public void run() {
			Logger.debug("Started thread");

			if(socket != null && ! socket.isClosed()) {
				socket.close();
			}

			while(running) {
				if(socket == null || socket.isClosed()) {
					try {
						// The port comes from the iace.lan.port system property, defaulting to
						// 15851. A bind failure ends the thread, and listening stays off until
						// startListening runs again.
						socket = new DatagramSocket(Integer.getInteger("iace.lan.port", 15851));
						// A timeout of 0 makes receive block with no time limit.
						socket.setSoTimeout(0);
						socket.setReuseAddress(true);
					} catch (SocketException e) {
						Logger.errorException(e);
						break;
					}
				}

				// Each packet gets a fresh 2000-byte buffer, and a longer datagram is cut to 2000
				// bytes.
				byte[] message = new byte[2000];
				DatagramPacket packet = new DatagramPacket(message, message.length);

				try {
					socket.receive(packet);

					Logger.debug("Received UDP packet");
				} catch (Exception e) {
					Logger.warnException(e);
					continue;
				}

				String ipAddress = packet.getAddress().getHostAddress();
				// getData returns the whole buffer. trim strips the trailing zero bytes a short
				// packet leaves, since characters up to U+0020 count as whitespace, and it also
				// strips the packet's own surrounding whitespace.
				String data = new String(packet.getData()).trim();

				try {
					// Pass message to handler
					Message msg = responseHandler.obtainMessage();
					Bundle msgBundle = new Bundle();

					msgBundle.putSerializable("data", new ParsedMessage(ipAddress, data));
					msg.setData(msgBundle);

					responseHandler.sendMessage(msg);
				} catch (Exception e) {
					Logger.warnException(e);
				}
			}
		}
	}

	/**
	 * Called on the main thread with the device udid, a state object of settings, data, alerts and
	 * a timestamp, and metadata holding modelId.
	 */
	public interface MessageListener {
		void onMessage(String udid, JSONObject state, JSONObject metaData);
	}
}
