package com.beltevan.qingyu.tools;

import android.content.Context;

import com.beltevan.qingyu.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers: server times in seconds to text, relative times ("5 minutes ago"), ages from a
 * birthday, and the span between two dates.
 */
public class DateFormat {

	/** Units for getSpace. */
	private static final int HOUR = 0;
	private static final int DAY = 1;
	private static final int MONTH = 2;
	private static final int YEAR = 3;

	/** Formats a time given in seconds since the epoch. */
	public static String getDateForSeconds(long seconds, SimpleDateFormat sdf) {
		return sdf.format(new Date(seconds * 1000L));
	}

	/**
	 * Parses text with sdf into milliseconds since the epoch. Text that doesn't match throws
	 * IllegalArgumentException.
	 */
	public static long getDateToTimestamp(String text, SimpleDateFormat sdf) {
		try {
			return sdf.parse(text).getTime();
		} catch (ParseException e) {
			throw new IllegalArgumentException("\"" + text + "\" does not match " + sdf.toPattern(), e);
		}
	}

	/**
	 * Age in whole years of someone born on birthday ("yyyy-MM-dd"); -1 when the text is not such
	 * a date or lies in the future.
	 */
	public static int getAge(String birthday) {
		if (birthday == null) {
			return -1;
		}
		Date date;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			sdf.setLenient(false);
			date = sdf.parse(birthday.trim());
		} catch (ParseException e) {
			return -1;
		}
		Calendar born = Calendar.getInstance();
		born.setTime(date);
		Calendar now = Calendar.getInstance();
		if (born.after(now)) {
			return -1;
		}
		int age = now.get(Calendar.YEAR) - born.get(Calendar.YEAR);
		if (now.get(Calendar.MONTH) < born.get(Calendar.MONTH) || (now.get(Calendar.MONTH) == born.get(Calendar.MONTH)
				&& now.get(Calendar.DAY_OF_MONTH) < born.get(Calendar.DAY_OF_MONTH))) {
			age--;
		}
		return age;
	}

	/**
	 * How many whole or begun units (HOUR, DAY, MONTH or YEAR) lie from start to end; 0 when end
	 * is not after start. E.g. a VIP time 40 days ahead is 2 in MONTH.
	 */
	public static int getSpace(Date start, Date end, int unit) {
		long ms = end.getTime() - start.getTime();
		if (ms <= 0) {
			return 0;
		}
		switch (unit) {
		case HOUR:
			return (int) ((ms + 3600000L - 1) / 3600000L);
		case DAY:
			return (int) ((ms + 86400000L - 1) / 86400000L);
		default:
			Calendar from = Calendar.getInstance();
			from.setTime(start);
			int step = unit == YEAR ? 12 : 1;
			int n = 0;
			while (from.getTime().before(end)) {
				from.add(Calendar.MONTH, step);
				n++;
			}
			return n;
		}
	}

	/**
	 * A time in milliseconds relative to now: within a minute, n minutes ago, an hour ago, n hours
	 * ago, yesterday, the day before, n days ago (up to a week); older or future times are
	 * formatted with df.
	 */
	public static String getHHNumber(Context context, long ms, SimpleDateFormat df) {
		long diff = System.currentTimeMillis() - ms;
		if (diff < 0) {
			return df.format(new Date(ms));
		}
		long minutes = diff / 60000L;
		if (minutes < 1) {
			return context.getString(R.string.app_minute);
		}
		if (minutes < 60) {
			return String.format(context.getString(R.string.app_nminute), minutes);
		}
		long hours = minutes / 60;
		if (hours < 2) {
			return context.getString(R.string.app_hour);
		}
		if (hours < 24) {
			return String.format(context.getString(R.string.app_nhour), hours);
		}
		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(ms);
		Calendar today = Calendar.getInstance();
		int days = 0;
		while (then.get(Calendar.YEAR) != today.get(Calendar.YEAR)
				|| then.get(Calendar.DAY_OF_YEAR) != today.get(Calendar.DAY_OF_YEAR)) {
			then.add(Calendar.DAY_OF_YEAR, 1);
			if (++days > 7) {
				return df.format(new Date(ms));
			}
		}
		if (days <= 1) {
			return context.getString(R.string.app_1day);
		}
		if (days == 2) {
			return context.getString(R.string.app_2day);
		}
		return String.format(context.getString(R.string.app_nday), days);
	}
}
