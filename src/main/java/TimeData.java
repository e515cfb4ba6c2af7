import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * A point in local time to the millisecond. Months run 1..12, so the numbers given to the
 * constructor come back unchanged in getTime(). getTime() gives the SQL DATETIME form
 * "yyyy-MM-dd HH:mm:ss"; getTimestamp() gives the 14 digits "yyyyMMddHHmmss" that the nearest-time
 * queries measure the DATETIME column against.
 */
public class TimeData {
    private Date time;
    private int milliSec;

    /**
     * The current time.
     */
    public TimeData() {
        long now = System.currentTimeMillis();
        time = new Date(now - now % 1000);
        milliSec = (int) (now % 1000);
    }

    public TimeData(TimeData td) {
        time = new Date(td.time.getTime());
        milliSec = td.milliSec;
    }

    public TimeData(int year, int month, int day, int hour, int minute, int second, int milli) {
        time = new GregorianCalendar(year, month - 1, day, hour, minute, second).getTime();
        milliSec = milli;
    }

    public String getTime() {
        return format("%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS");
    }

    public String getTimestamp() {
        return format("%1$tY%1$tm%1$td%1$tH%1$tM%1$tS");
    }

    private String format(String pattern) {
        GregorianCalendar c = new GregorianCalendar(Locale.ROOT);
        c.setTime(time);
        return String.format(Locale.ROOT, pattern, c);
    }

    public int getMilliSec() { return milliSec; }
    public void setMilliSec(int milli) { milliSec = milli; }

    public Date getTimeAsDate() { return new Date(time.getTime()); }

    /**
     * Keeps date and time to the second; the milliseconds come from setMilliSec.
     */
    public void setTimeAsDate(Date d) {
        time = new Date(d.getTime() - Math.floorMod(d.getTime(), 1000L));
    }
}
