/*
 * Renders a Properties object as a titled text block: a banner with the title, one line per
 * property name with the key padded to 28 characters and followed by its value, then a closing
 * rule, each line ended by the system line separator.
 */
package text.util;

import java.util.Enumeration;
import java.util.Properties;

import logging.Logger;

public class PropertiesFormatter {
    private static final String TAG  = Logger.class.getName();
    private static final String LINE_SEPARATOR = System.getProperty("line.separator", "\n");

    public static String formatProperties(Properties props, String title) {
        StringBuffer result = new StringBuffer();
        Enumeration en = props.propertyNames();
        result.append(LINE_SEPARATOR + "==============" + " " + title + " " + "==============" + LINE_SEPARATOR);
        while (en.hasMoreElements()) {
            String key = (String) en.nextElement();
            result.append(padRight(key, 28, ' ') + ":  " + props.get(key) + LINE_SEPARATOR);
        }
        result.append("==========================================" + LINE_SEPARATOR);
        return result.toString();
    }


    /**
     * Pads s with pad up to length n; the loop runs n minus the length times, so padRight("abc",
     * 6, ' ') gives "abc   ". Strings already n or longer come back unchanged.
     */
    public static String padRight(String s, int n, char pad) {
        if (s.length() >= n) {
            return s;
        }
        StringBuffer result = new StringBuffer(n);
        result.append(s);
        for (int i = n - s.length(); --i >= 0; ) {
            result.append(pad);
        }
        return result.toString();
    }
}
