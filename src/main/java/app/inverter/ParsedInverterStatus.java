/*
 * Decodes one inverter frame, given as a hex string, into immutable readings. The constructor
 * checks the "287E" header and the "29" footer. It then checks a one-byte checksum, the low 8 bits
 * of the sum of the payload bytes. Fields are read at fixed offsets. Flags are one byte equal to
 * 0x01, and 16-bit values are divided by 10 or 100. Failures surface as ParseException,
 * NumberFormatException or IndexOutOfBoundsException for the caller to handle.
 */
package app.inverter;

import java.text.ParseException;

import logging.Logger;

class ParsedInverterStatus extends AbstractInverterStatus 
{
    /**
     * Numeric values are kept as doubles, scaled from the 16-bit unsigned values sent by the
     * inverter.
     */
    private final boolean      switchOn;
    private final boolean      mainsConnected;
    private final boolean      onBackup;
    private final double       solarCurrent;
    private final double       solarVoltage;
    private final double       mainsVoltage;
    private final double       outputVoltage;
    private final double       batteryVoltage;
    private final double       batteryChargeCurrent;
    private final double       batteryDischargeCurrent;
    private final boolean      charging;
    private double              loadPercent;

    /**
     * Compared case-insensitively, so both "287e" and "287E" are accepted.
     */
    private final String HEADER = "287E";
    private final String FOOTER = "29";

    ParsedInverterStatus(String rawSerialString) throws ParseException 
    {
        // A string shorter than 4 characters throws IndexOutOfBoundsException here instead of
        // ParseException.
        if (!rawSerialString.substring(0, 4).equalsIgnoreCase(HEADER)) {
            throw new ParseException("Header mismatch", 0);
        }

        if (!rawSerialString.substring(rawSerialString.length() - 2).equalsIgnoreCase(FOOTER)) {
            throw new ParseException("End byte mismatch", rawSerialString.length() - 1);
        }

        // The frame is header, payload, two checksum hex digits, then footer. For a 46-character
        // frame, the payload is chars 4 to 41 and the checksum is chars 42 to 43.
        String receivedChecksum = rawSerialString.substring(rawSerialString.length() - 4, rawSerialString.length() - 2);
        String payload = rawSerialString.substring(4, rawSerialString.length() - 4);

        // Checked before decoding, so no field is read from a corrupted frame.
        if (!verifyChecksum(payload, receivedChecksum))
            throw new ParseException("Checksum mismatch", rawSerialString.length() - 4);

        // Decode the payload fields
        switchOn        = Integer.parseInt(rawSerialString.substring(4, 6), 16) == 0x01;
        mainsConnected  = Integer.parseInt(rawSerialString.substring(6, 8), 16) == 0x01;
        onBackup        = Integer.parseInt(rawSerialString.substring(8, 10), 16) == 0x01;
        // Two-decimal scaling: "04D2" is 1234, giving 12.34.
        solarCurrent    = Integer.parseInt(rawSerialString.substring(10, 14), 16) / 100.0;
        solarVoltage    = Integer.parseInt(rawSerialString.substring(14, 18), 16) / 100.0;
        // One-decimal scaling: "0910" is 2320, giving 232.0.
        mainsVoltage    = Integer.parseInt(rawSerialString.substring(18, 22), 16) / 10.0;
        outputVoltage   = Integer.parseInt(rawSerialString.substring(22, 26), 16) / 10.0;
        batteryVoltage  = Integer.parseInt(rawSerialString.substring(26, 30), 16) / 100.0;
        batteryChargeCurrent = Integer.parseInt(rawSerialString.substring(30, 34), 16) / 100.0;
        batteryDischargeCurrent = Integer.parseInt(rawSerialString.substring(34, 38), 16) / 100.0;
        charging        = Integer.parseInt(rawSerialString.substring(38, 40), 16) == 0x01;
        // Fields reach index 42, so a string shorter than 42 characters throws
        // IndexOutOfBoundsException here.
        loadPercent     = Integer.parseInt(rawSerialString.substring(40, 42), 16);

        // Caps out-of-range bytes: "6E" is 110, stored as 100.0.
        if (loadPercent > 100.0) loadPercent = 100.0;
    }

    /**
     * Sums each two-hex-digit byte and compares the low 8 bits of the sum. An odd length cannot
     * split into bytes, so it fails. For payload "0101F4", 1 + 1 + 244 = 246 = "F6".
     */
    private boolean verifyChecksum(String hexString, String expectedChecksum) {
        if (hexString.length() % 2 != 0) {
            Logger.logError("Data hex string not of even length");
            return false;
        }

        int sum = 0;

        for (int i = 0; i < hexString.length(); i += 2) {
            int byteToInt = Integer.parseInt(hexString.substring(i, i + 2), 16);
            sum +=  byteToInt;
        }

        // A sum of 500 (0x1F4) keeps 0xF4, which is 244.
        sum = sum & 0xFF; //Converts to 8bit unsigned
        return sum == Integer.parseInt(expectedChecksum, 16);
    }

    @Override public double getBatteryChargeCurrent() {
        return batteryChargeCurrent;
    }

    @Override public double getBatteryDischargeCurrent() {
        return batteryDischargeCurrent;
    }

    @Override public double getBatteryVoltage() {
        return batteryVoltage;
    }

    @Override public double getLoadPercent() {
        return loadPercent;
    }

    @Override public double getMainsVoltage() {
        return mainsVoltage;
    }

    @Override public double getOutputVoltage() {
        return outputVoltage;
    }

    @Override public boolean isCharging() {
        return charging;
    }

    @Override public boolean isSwitchOn() {
        return switchOn;
    }

    @Override public boolean isMainsConnected() {
        return mainsConnected;
    }

    @Override public boolean isOnBackup() {
        return onBackup;
    }

    @Override
    public double getSolarCurrent() {
        return solarCurrent;
    }

    @Override
    public double getSolarPower() {
        // Derived rather than sent: 12.34 A times 18.50 V gives 228.29.
        return solarCurrent * solarVoltage;
    }

    @Override
    public double getSolarVoltage() {
        return solarVoltage;
    }
}
