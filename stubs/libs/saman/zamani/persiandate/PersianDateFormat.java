// Stand-in for the PersianDate library's PersianDateFormat (not served): Y m d H i s, via ICU's Persian calendar.
package saman.zamani.persiandate;

import android.icu.util.Calendar;
import android.icu.util.TimeZone;
import android.icu.util.ULocale;

public class PersianDateFormat {
    private final String pattern;

    public PersianDateFormat(String pattern) {
        this.pattern = pattern;
    }

    /**
     * Only Y, m, d, H, i and s become fields here, and any other letter the library would map is
     * copied as is.
     */
    public String format(PersianDate date) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(java.util.TimeZone.getDefault().getID()), new ULocale("@calendar=persian"));
        calendar.setTimeInMillis(date.millis);
        StringBuilder out = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            switch (c) {
                case 'Y': out.append(calendar.get(Calendar.YEAR)); break;
                case 'm': out.append(two(calendar.get(Calendar.MONTH) + 1)); break;
                case 'd': out.append(two(calendar.get(Calendar.DAY_OF_MONTH))); break;
                case 'H': out.append(two(calendar.get(Calendar.HOUR_OF_DAY))); break;
                case 'i': out.append(two(calendar.get(Calendar.MINUTE))); break;
                case 's': out.append(two(calendar.get(Calendar.SECOND))); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    private static String two(int value) {
        return value < 10 ? "0" + value : String.valueOf(value);
    }
}
