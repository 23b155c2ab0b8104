package app.iot;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.MacAddress;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteOrder;

public class WifiHelper {
    // The address of a device's own access point; the iace.device.ap system property points it elsewhere
    public static final String DEVICE_AP = System.getProperty("iace.device.ap", "192.168.4.1");

    // The HTTP address of a device found at host on its access point: DEVICE_AP (which may carry a port) when it names that host
    public static String deviceAddress(String host) {
        return DEVICE_AP.split(":")[0].equals(host) ? DEVICE_AP : host;
    }

    public static int channelFromFrequency(int frequency) {
        if (frequency == 2484) {
            return 14;
        } else if (frequency < 2484) {
            return (frequency - 2407) / 5;
        } else {
            return 0;
        }
    }

    public static NetworkRequest buildSecureRequest(
            String ssid,
            String bssid,
            String password,
            boolean isHidden) {
        WifiNetworkSpecifier.Builder builder = new WifiNetworkSpecifier.Builder()
                .setSsid(ssid)
                .setWpa2Passphrase(password)
                .setIsHiddenSsid(isHidden);
        if (bssid != null && !bssid.isEmpty())
            builder = builder.setBssid(MacAddress.fromString(bssid));

        WifiNetworkSpecifier specifier = builder.build();
        return new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(specifier)
                .build();
    }

    public static NetworkRequest buildOpenRequest(String ssid) {
        WifiNetworkSpecifier specifier;
        specifier = new WifiNetworkSpecifier.Builder()
                .setSsid(ssid)
                .setIsHiddenSsid(false)
                .build();

        return new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(specifier)
                .build();
    }

    public static WifiConfiguration buildOpenConfig(String SSID) {
        WifiConfiguration wifiConfig = new WifiConfiguration();
        wifiConfig.SSID = "\"" + SSID + "\"";
        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        return wifiConfig;
    }

    public static WifiConfiguration buildWifiConfig(String SSID, String password, String encryption, boolean hiddenSSID) {

        WifiConfiguration wifiConfig = new WifiConfiguration();
        wifiConfig.SSID = "\"" + SSID + "\"";
        wifiConfig.hiddenSSID = hiddenSSID;

        if (encryption.equalsIgnoreCase("OPEN"))
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        else if (encryption.equalsIgnoreCase("WPA"))
            wifiConfig.preSharedKey = "\"" + password + "\"";
        else if (encryption.equalsIgnoreCase("WEP")) {
            wifiConfig.wepKeys[0] = "\"" + password + "\"";
            wifiConfig.wepTxKeyIndex = 0;
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        } else if (encryption.equalsIgnoreCase("PSK")) {
            wifiConfig.preSharedKey = "\"" + password + "\"";
            wifiConfig.hiddenSSID = true;
            wifiConfig.status = WifiConfiguration.Status.ENABLED;
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        } else
            return null;

        return wifiConfig;
    }

    public static byte[] intToBytes(int value) {
        return new byte[]{
                (byte) ((value) & 0xFF),
                (byte) ((value >> 8) & 0xFF),
                (byte) ((value >> 16) & 0xFF),
                (byte) ((value >> 24) & 0xFF)
        };
    }

    public static NetworkInterface getWifiInterface(Context context) {

        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int ipAddress = wifiInfo.getIpAddress();
        ipAddress = ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN) ? Integer.reverseBytes(ipAddress) : ipAddress;
        byte[] ipByteArray = BigInteger.valueOf(ipAddress).toByteArray();


        try {
            InetAddress ip = InetAddress.getByAddress(ipByteArray);
            return NetworkInterface.getByInetAddress(ip);
        } catch (UnknownHostException | SocketException ex) {
            return null;
        }
    }

    public static boolean isInternetReachable(Context context) {
        final ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null)
            return false;
        if (connectivityManager.getActiveNetworkInfo() == null)
            return false;
        if (!connectivityManager.getActiveNetworkInfo().isConnected())
            return false;
        NetworkCapabilities capabilities = connectivityManager.
                getNetworkCapabilities(connectivityManager.getActiveNetwork());
        if (capabilities == null)
            return false;
        if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
            return false;
        if (!(capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)))
            return false;

        // Confirm reachability with a short TCP connect to the backend host
        try (Socket socket = new Socket()) {
            InetAddress address = InetAddress.getByName("probe.vendor.example");
            socket.connect(new InetSocketAddress(address, 80), 2000);
            return true;
        } catch (IOException ex) {
            return false;
        }
    }
}
