package aibl.commons;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date utility class
 */

public class DateUtil {

	/**************************************************************************
	 * Format a date as a string. Format 1 is day/month/year (dd/MM/yyyy).
	 */
	public static String formatDate(Date date, int format) {
		if (format != 1) {
			throw new IllegalArgumentException("Unknown date format " + format);
		}
		return new SimpleDateFormat("dd/MM/yyyy").format(date);
	}
}
