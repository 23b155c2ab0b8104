/*
 * Returns lowercased device build strings and shifts "HHmm" clock times between UTC and local
 * time. Both conversions parse with the app's configured locale. The offset used is the local
 * zone's offset right now, not the one in force on the parsed date.
 */
package app.iot;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.galvoza.IACEApp;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class SystemUtils {


    public static String getManufacturer() {
        return Build.MANUFACTURER.toLowerCase();
    }

    public static String getModel() {
        return Build.MODEL.toLowerCase();
    }

    /**
     * Treats the input as UTC and returns a Calendar field of the matching local time. With a
     * +05:30 offset, "1830" shifts to 00:00, so HOUR_OF_DAY is 0. A parse failure also returns 0.
     */
    public static int getLocalTimeField(int field, String time24Military) {
        final Context context = IACEApp.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("HHmm",
                context.getResources().getConfiguration().locale);
        Date date;
        try {
            date = sdf.parse(time24Military);
            TimeZone localZone = Calendar.getInstance().getTimeZone();
            String tzName = localZone.getID();
            TimeZone tz = TimeZone.getTimeZone(tzName);
            int offset = tz.getOffset(System.currentTimeMillis());
            Date shifted = new Date(date.getTime() + offset);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(shifted);
            return calendar.get(field);
        } catch (ParseException ex) {
            Log.d("SystemUtils", ex.toString());
        }
        return 0;
    }

    public static String localToUtc(String time24Military) throws ParseException {
        Calendar cal = Calendar.getInstance();
        final Context context = IACEApp.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("HHmm",
                context.getResources().getConfiguration().locale);

        try {

            Date date = sdf.parse(time24Military);
            TimeZone localZone = cal.getTimeZone();
            String tzName = localZone.getID();
            TimeZone tz = TimeZone.getTimeZone(tzName);
            int offset = tz.getOffset(System.currentTimeMillis());
            // Subtracting the offset converts the other way: at +05:30, "1830" becomes "1300".
            Date shifted = new Date(date.getTime() - offset);
            return sdf.format(shifted);
        } catch (ParseException ex) {
            throw sneakyThrow(ex);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException, and the cast is erased at run time,
        // so the original ParseException propagates unchanged.
        throw (T) thrown;
    }
}
