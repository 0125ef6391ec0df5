/*
 * Turns time differences into short Chinese relative-time strings such as "3小时以前". The Calendar
 * pair form works on whole seconds from getTimeInervalInSeconds and maps them to hours, minutes,
 * days or coarse month buckets. The single-Calendar form measures against the current time. The
 * Date form compares calendar fields one after another instead of elapsed time.
 */
package cc.dallano.util;

import java.util.Calendar;
import java.util.Date;

public class TimeUtil {
	
	/**
	 * get time interval between the two given times
	 * @param begin
	 * @param end
	 * @return return null if something wrong
	 */
	public static String getTimeInterval(Calendar begin,Calendar end){
		
		long timeInterval=getTimeInervalInSeconds(begin,end);
		if(timeInterval==-1){
			return null;
		}
		// For example, 90061 seconds gives day 1 and "1天以前", and 3700 seconds gives hour 1 and
		// "1小时以前".
		long day=timeInterval/24/3600;
		long hour=(timeInterval%(24*3600))/3600;
		long min=(timeInterval%3600)/60;
		
		if(day<=0){
			if(0==day){
				if(hour>0){
					return hour+"小时以前";
				}
				else if(min>0){
					return min+"分钟以前";
				}
				else
				{
					return timeInterval+"秒以前";
				}
			}else{
				// Reached when end lies more than a full day before begin, making day negative.
				return null;
			}
		}else{
			// Past 29 days, exact counts give way to fixed buckets: 30 to 89 days, 90 to 179, 180
			// to 359, and then "很早以前".
			if(day<30){
				return day+"天以前";
			}else if(day>=30&&day<90){
				return "一个月以前";
			}else if(day>=90&&day<180){
				return "三个月以前";
			}else if(day>=180&&day<360){
				return "半年以前";
			}else{
				return "很早以前";
			}
		}

	}
	/**
	 * get time interval between the two given times (in seconds)
	 * @param begin
	 * @param end
	 * @return  return -1 if something wrong
	 */
	public static long getTimeInervalInSeconds(Calendar begin,Calendar end){
		long timeInterval=0;
		if(begin==null||end==null){
			return -1;
		}
		
		Date b=begin.getTime();
		Date e=end.getTime();
		
		// Division truncates milliseconds, so a 1999 ms gap counts as 1 second. A real gap of
		// exactly -1 second also returns -1.
		timeInterval=(e.getTime()-b.getTime())/1000;
		
		return timeInterval;
	}
	
	public static String getTimeInterval(Date poiDate){

		String poitime = "";
		if(poiDate!=null){
			Date currentDate = new Date();
			// The first field that is earlier decides, and only that field's difference is shown.
			// A point one minute before a year change therefore reads "1年前".
			if(poiDate.getYear()<currentDate.getYear()){
				int it = (currentDate.getYear()-poiDate.getYear());
				poitime = Integer.toString(it)+"年前";
			}else if(poiDate.getMonth()<currentDate.getMonth()){
				int it = (currentDate.getMonth()-poiDate.getMonth());
				poitime = Integer.toString(it)+"月前";
			}else if(poiDate.getDate()<currentDate.getDate()){
				int it = (currentDate.getDate()-poiDate.getDate());
				poitime = Integer.toString(it)+"天前";
			}else if(poiDate.getHours()<currentDate.getHours()){
				int it = (currentDate.getHours()-poiDate.getHours());
				poitime = Integer.toString(it)+"小时前";
			}else if(poiDate.getMinutes()<currentDate.getMinutes()){
				int it = (currentDate.getMinutes()-poiDate.getMinutes());
				poitime = Integer.toString(it)+"分钟前";
			}else if(poiDate.getSeconds()<currentDate.getSeconds()){
				int it = (currentDate.getSeconds()-poiDate.getSeconds());
				poitime = Integer.toString(it)+"秒前";
			}else{
				// Also reached when a field is later than now, so a future date that matches
				// earlier fields reads "现在".
				poitime = "现在";
			}
		}
		return poitime;
	}
	public static String getTimeInterval(Calendar c){
		// Begin is the given Calendar and end is now; a null c makes the result null.
		return getTimeInterval(c,Calendar.getInstance());
	}
	
	
}
