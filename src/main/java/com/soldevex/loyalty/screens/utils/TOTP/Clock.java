package com.soldevex.loyalty.screens.utils.TOTP;

import com.soldevex.loyalty.tools.cache.CacheManager;

import java.util.Calendar;
import java.util.TimeZone;

class Clock {
	/**
	 *  Time window in seconds for the generated OTP code.
	 */
	private final int interval;

	/**
	 * Default timing window (30 seconds)
	 */
	public Clock() {
		interval = 30;
	}

	/**
	 * Defines the time window to use
	 * 
	 * @param interval
	 *            In seconds
	 */
	public Clock(int interval) {
		this.interval = interval;
	}

	/**
	 * Gets the current interval based on the GMT+8 time, adjusted by the cached server time difference
	 * 
	 * @return The current interval
	 */
	public long getCurrentInterval() {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));

		// With no cached difference, the device clock is used as is.
		String serverDiff = CacheManager.get("server_time_difference");

		if (serverDiff != null) {
			// The cached difference is a whole number of seconds, positive or negative. A
			// non-integer value makes parseInt throw NumberFormatException out of this method.
			cal.add(Calendar.SECOND, Integer.parseInt(serverDiff));
		}

		// Whole intervals since the epoch. With the default 30 s window, 90,500 ms gives 90 s and
		// then interval 3. The epoch value does not depend on the GMT+8 zone set above.
		return cal.getTimeInMillis() / 1000 / interval;
	}
}
