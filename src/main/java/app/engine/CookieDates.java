package app.engine;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * What a cookie's expiry date is written with (TextRun.setSettingsCookie): a GMT calendar and the
 * English day and month names of the HTTP date form.
 */
public final class CookieDates {

   /** A calendar in GMT, the zone cookie dates are given in. */
   public static final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

   /** Day names by Calendar.DAY_OF_WEEK - 1, Sunday first. */
   public static final String[] dayNames = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};

   /** Month names by Calendar.MONTH; index 0 is the English set. */
   public static final String[][] monthNames = {{"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"}};
}
