// Stand-in for a device on the home LAN (the firmware side of app.chart.LanDeviceClient and
// network.message.UdpSender): a UDP socket on 127.0.0.1 that takes the app's messages (Base64 of an IV and
// AES-CBC, key = the thing's password cut or NUL-padded to 16 bytes, as app.iot.AesCipher does it) carrying
// {"type":1,"udid":..,"state":{"desired":..}}, applies the desired settings, keeps the account key of a type 0
// message {"type":0,"udid":..,"":<key>} (named as the app's LanDeviceClient names it), and reports its state to the app's
// listener (port iace.lan.port, 15851 by default) as "(4|<id>|<Base64 of IV + AES-CBC of
// {"udid":..,"state":{"settings":..}}>)", the way LanDeviceClient reads it; it reports once on start, so the app
// learns its address.
package stubs.device;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class UdpDevice extends Thread {
    public final String udid;
    /** The device's settings, as it reports them. */
    public final JSONObject settings;
    /** The account key the app handed it (a type 0 message), null until then. */
    public volatile String uat;
    private final String id;
    private final byte[] key;
    private final DatagramSocket socket;

    /** @param id what the device names itself in its reports; @param password the thing's password (its AES key) */
    public UdpDevice(String udid, String id, String password, JSONObject settings) throws IOException {
        this.udid = udid;
        this.id = id;
        this.key = Arrays.copyOf(password.getBytes(StandardCharsets.US_ASCII), 16);
        this.settings = settings;
        socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        setDaemon(true);
        start();
        report();
    }

    public int port() {
        return socket.getLocalPort();
    }

    @Override
    public void run() {
        String last = null;
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(new byte[2000], 2000);
            try {
                socket.receive(packet);
                String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII).trim();
                // The app sends each message several times over; one is applied.
                if (text.equals(last)) continue;
                last = text;
                JSONObject message = new JSONObject(decrypt(text));
                if (message.optInt("type") == 0 && udid.equals(message.optString("udid"))) uat = message.optString("");
                if (message.optInt("type") == 1 && udid.equals(message.optString("udid"))) {
                    MqttDevice.apply(settings, message.getJSONObject("state").getJSONObject("desired"));
                    report();
                }
            } catch (IOException | JSONException | GeneralSecurityException e) {
                if (!socket.isClosed()) System.out.println("[udp device " + udid + "] " + e);
            }
        }
    }

    public synchronized void report() throws IOException {
        try {
            String payload = new JSONObject().put("udid", udid).put("state", new JSONObject().put("settings", settings)).toString();
            byte[] data = ("(4|" + id + "|" + encrypt(payload) + ")").getBytes(StandardCharsets.US_ASCII);
            socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), Integer.getInteger("iace.lan.port", 15851)));
        } catch (JSONException | GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private String decrypt(String text) throws GeneralSecurityException {
        byte[] wire = Base64.getDecoder().decode(text);
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(wire, 0, 16));
        String plain = new String(cipher.doFinal(wire, 16, wire.length - 16), StandardCharsets.US_ASCII);
        return plain.substring(0, plain.lastIndexOf('}') + 1);
    }

    /** IV, then AES-CBC of the JSON NUL-padded to the block size. */
    private String encrypt(String plain) throws GeneralSecurityException {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(Arrays.copyOf(plain.getBytes(StandardCharsets.US_ASCII), (plain.length() + 15) / 16 * 16));
        byte[] wire = Arrays.copyOf(iv, 16 + encrypted.length);
        System.arraycopy(encrypted, 0, wire, 16, encrypted.length);
        return Base64.getEncoder().encodeToString(wire);
    }

    public void close() {
        socket.close();
    }
}
