/*
 * Sends a message over UDP to a LAN device port from its own thread, optionally repeating it with
 * a delay. The constructor decides the path that run takes. The deprecated constructor encrypts a
 * JSON object with a key through AesCipher and sends it to a host name. The other constructor
 * sends a plain string to a given address, with broadcast optional. The port comes from the system
 * property "iace.lan.device.port", or 15851 when that property is unset.
 */
package network.message;

import android.util.Log;

import app.iot.AesCipher;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

import org.json.JSONObject;

public class UdpSender extends Thread {

  private static final String TAG = UdpSender.class.getSimpleName();
  /**
   * Fixed by the constructor chosen, and checked first in run to select the encrypted or the plain
   * path.
   */
  private final boolean encrypted;
  private final int intervalMs;
  private int sendMode;
  private String host;
  private JSONObject json;
  private String key;
  private int repeatCount;
  private String message;
  private boolean broadcast;
  private InetAddress address;

  /**
   * @param sendMode   0 - repeat up to 50 times, anything else - repeat up to 10 times
   * @param intervalMs Delay in milliseconds between consecutive transmissions (0 = send once)
   */
  @Deprecated
  public UdpSender(int sendMode, String host, JSONObject json, String key, int intervalMs) {
    this.sendMode = sendMode;
    this.host = host;
    this.json = json;
    this.key = key;
    this.intervalMs = intervalMs;
    encrypted = true;
  }

  /**
   * @param message    Message to be sent
   * @param intervalMs Delay in milliseconds between consecutive transmissions (0 = send once)
   * @param repeatCount Number of times to send the message (minimum number will be 1)
   */
  public UdpSender(
      String message, int intervalMs, int repeatCount, boolean broadcast, InetAddress address) {
    this.message = message;
    this.intervalMs = intervalMs;
    this.repeatCount = repeatCount;
    this.broadcast = broadcast;
    this.address = address;
    this.encrypted = false;
  }

  private void sendEncrypted() {
    try {
      InetAddress iAddress = InetAddress.getByAddress(ByteBuffer.allocate(4).array());
      // Local port 0 lets the system pick any free port for the sending socket.
      DatagramSocket cs = new DatagramSocket(0, iAddress);

      String encrypted = AesCipher.encrypt(json.toString(), key);

      // If encryption returns null, nothing is sent.
      if (encrypted == null) {
        return;
      }

      byte[] sendData = encrypted.getBytes();
      DatagramPacket sendPacket =
          new DatagramPacket(
              sendData, sendData.length, InetAddress.getByName(host), Integer.getInteger("iace.lan.device.port", 15851));

      try {
        // Mode 0 sends once, then up to 50 more times; any other mode sends up to 10 more. With
        // intervalMs 100 and mode 1, that is 11 packets over about one second. With intervalMs 0,
        // only the first packet goes out.
        if (sendMode == 0) {
          cs.send(sendPacket);
          if (intervalMs > 0) {
            for (int i = 0; i < 50; i++) {
              try {
                // An interrupt during the wait logs and stops the thread, so no further packets
                // are sent.
                sleep(intervalMs);
              } catch (InterruptedException e) {
                Log.e(TAG, e.toString());
                return;
              }
              cs.send(sendPacket);
            }
          }
        } else {
          cs.send(sendPacket);
          if (intervalMs > 0) {
            for (int i = 0; i < 10; i++) {
              try {
                sleep(intervalMs);
              } catch (InterruptedException e) {
                Log.e(TAG, e.toString());
                return;
              }
              cs.send(sendPacket);
            }
          }
        }
      } catch (IOException e) {
        Log.e(TAG, e.toString());
        return;
      }

      cs.close();

    } catch (SocketException | UnknownHostException e) {
      Log.e(TAG, e.toString());
    }
  }

  @Override
  public void run() {
    Log.d(TAG, "Sending message via UDP");
    if (encrypted) {
      sendEncrypted();
      return;
    }

    DatagramSocket cs;
    try {
      InetAddress iAddress = InetAddress.getByAddress(ByteBuffer.allocate(4).array());
      cs = new DatagramSocket(0, iAddress);
      // Broadcast must be enabled on the socket before sending to a broadcast address.
      cs.setBroadcast(broadcast);

    } catch (SocketException | UnknownHostException e) {
      Log.e(TAG, e.toString());
      return;
    }

    byte[] sendData = message.getBytes();
    DatagramPacket sendPacket =
        new DatagramPacket(sendData, sendData.length, address, Integer.getInteger("iace.lan.device.port", 15851));

    try {
      cs.send(sendPacket);

      // repeatCount is the total number of sends, so the loop starts at 1 after the first send.
      // repeatCount 3 with intervalMs 200 gives three packets separated by two 200 ms waits. A
      // repeatCount of 1 or less, or an intervalMs of 0, sends exactly once.
      if (intervalMs > 0) {
        for (int i = 1; i < repeatCount; i++) {
          try {
            sleep(intervalMs);
          } catch (InterruptedException e) {
            Log.e(TAG, e.toString());
            return;
          }
          cs.send(sendPacket);
        }
      }

    } catch (IOException e) {
      Log.e(TAG, e.toString());
      return;
    }

    cs.close();
  }
}
