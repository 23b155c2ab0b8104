/*
 * Parses a text message of the form "(version|deviceId|payload)" received from a given source
 * address. Malformed input is rejected with InputMismatchException. The device id and payload are
 * set only when the version is 4 or higher; below that they stay null.
 */
package network.message;

import java.io.Serializable;
import java.util.InputMismatchException;

public class ParsedMessage implements Serializable {
    private final int version;
    private String deviceId;
    private String payload;
    private final String sourceIp;

    /**
     * @param sourceIp Message source Ip address
     * @param message  Message to be parsed
     */
    public ParsedMessage(String sourceIp, String message) {
        if (sourceIp == null || sourceIp.isEmpty())
            throw new InputMismatchException("No source Ip");
        if (message == null || message.isEmpty())
            throw new InputMismatchException("Empty or null message");

        if (!message.startsWith("(") || !message.endsWith(")"))
            throw new InputMismatchException("Start or end characters do not match");

        // The pipe is escaped because split takes a regex. "(4|abc|xyz)" gives ["(4", "abc",
        // "xyz)"], so version is 4, deviceId "abc" and payload "xyz".
        String[] parts = message.split("\\|");
        if (parts.length < 3) throw new InputMismatchException("Sufficient data not available");

        try {
            // substring(1) drops the leading "(" that was checked above before parsing the number.
            version = Integer.parseInt(parts[0].substring(1));
            if (version >= 4) {
                deviceId = parts[1];
                // Removes the closing ")" from the last field.
                payload = parts[2].substring(0, parts[2].length() - 1);
            }
        } catch (IndexOutOfBoundsException | NumberFormatException e) {
            // A non-numeric version is reported with the same exception as too few fields.
            throw new InputMismatchException("Sufficient data not available");
        }

        this.sourceIp = sourceIp;
    }

    public String getPayload() {
        return payload;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getSourceIp() {
        return sourceIp;
    }
}
