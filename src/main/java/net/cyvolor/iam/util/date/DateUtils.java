/*
 * Checks whether two millisecond timestamps fall on the same calendar day in the default time
 * zone.
 */
package net.cyvolor.iam.util.date;

import java.util.Calendar;

public class DateUtils
{
  public static boolean isSameDay(long pDate, long pDate2)
  {
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(pDate);
    int year = c.get(Calendar.YEAR);
    int month = c.get(Calendar.MONTH);
    int day = c.get(Calendar.DAY_OF_MONTH);
    c.setTimeInMillis(pDate2);
    return year == c.get(Calendar.YEAR) && month == c.get(Calendar.MONTH) && day == c.get(Calendar.DAY_OF_MONTH);
  }
}
