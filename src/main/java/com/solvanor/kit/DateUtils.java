package com.solvanor.kit;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * <p>
 * This class allows you to retrieve the present date or the present time in a given
 * format.
 * </p>
 * 
 */

class DateUtils {  

	/**
	 * A new Calendar on each call, in the default time zone and locale.
	 */
	private static Calendar cal() {
		return Calendar.getInstance();
	}

	/**
     * The now(formatType) method returns a String with the actual date and time in a given format.
     * 
     * @param formatType   A SimpleDateFormat pattern. For reference, use the following:
     * 
     *                     Date: "dd/MM/yyyy"
     *                     Time: "HHmmss"
     *                     Date and Time: "dd/MM/yyyy HH:mm:ss"
     * @return    A String containing the date and/or time in the previously described Format
     */
    
    static String now(String formatType) {
        
        // A fresh formatter on each call avoids sharing SimpleDateFormat, which is not
        // thread-safe, between callers.
        return new SimpleDateFormat(formatType).format(cal().getTime());
        
    }

    /**
     * The now() method returns the actual date and time.
     * 
     * @return    A Date holding the present date and time
     */
    
    static Date now() {
    	return cal().getTime();
    }
    /**
     * Milliseconds since the epoch.
     */
    static long nowInMillis() {
    	return cal().getTimeInMillis();
       
    }
    
}
