/*
 * Wraps a hex payload in an inverter status frame with a correct checksum and checks the decoded
 * fields. It then corrupts the checksum and expects a ParseException.
 */
package app.inverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.ParseException;

import org.junit.Test;

/** Inverter status frames: "287E", payload, a sum-of-bytes checksum, "29". */
public class ParsedInverterStatusTest {

    /**
     * Adds up the payload's bytes, two hex digits each, and keeps the low 8 bits as two uppercase
     * digits. For example, "FF02" sums to 257, giving the frame "287EFF020129". An odd-length
     * payload throws StringIndexOutOfBoundsException.
     */
    private static String frame(String payload) {
        int sum = 0;
        for (int i = 0; i < payload.length(); i += 2) sum += Integer.parseInt(payload.substring(i, i + 2), 16);
        return "287E" + payload + String.format("%02X", sum & 0xFF) + "29";
    }

    @Test
    public void decodesFieldsClampsLoadAndRejectsBadChecksum() throws Exception {
        // switch on, mains on, not on backup, solar 1.50 A / 12.00 V, mains 230.0 V, output 220.0 V,
        // battery 12.50 V, charge 2.00 A, discharge 0.00 A, charging, load 150 (clamped to 100)
        String payload = "010100" + "0096" + "04B0" + "08FC" + "0898" + "04E2" + "00C8" + "0000" + "01" + "96";
        ParsedInverterStatus status = new ParsedInverterStatus(frame(payload));
        assertTrue(status.isSwitchOn());
        assertTrue(status.isMainsConnected());
        assertFalse(status.isOnBackup());
        assertEquals(230.0, status.getMainsVoltage(), 1e-9);
        assertEquals(220.0, status.getOutputVoltage(), 1e-9);
        assertEquals(12.5, status.getBatteryVoltage(), 1e-9);
        assertEquals(2.0, status.getBatteryChargeCurrent(), 1e-9);
        assertTrue(status.isCharging());
        assertEquals(100.0, status.getLoadPercent(), 1e-9);
        // Solar power is current times voltage: 1.50 A × 12.00 V gives 18.0.
        assertEquals(18.0, status.getSolarPower(), 1e-9);

        String bad = frame(payload);
        // Replaces the two checksum digits before the closing 29 with 00. This payload's sum gives
        // 35, so the frame no longer checks out.
        bad = bad.substring(0, bad.length() - 4) + "00" + "29";
        try {
            new ParsedInverterStatus(bad);
            throw new AssertionError("checksum mismatch accepted");
        } catch (ParseException expected) {
            assertEquals("Checksum mismatch", expected.getMessage());
        }
    }
}
