package util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Time stamps for the tasks' printouts and saved files.
 */
public class TimeStamp {

    /** The current date and time as "yyyy/MM/dd HH:mm:ss". */
    public static String getTimeFormated() {
        return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
    }
}
