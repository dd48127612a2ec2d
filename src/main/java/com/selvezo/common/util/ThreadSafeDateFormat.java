package com.selvezo.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One SimpleDateFormat per thread, in the default locale and time zone. It must not log: Logger
 * formats every line with one.
 */
public class ThreadSafeDateFormat {

	private final ThreadLocal<SimpleDateFormat> format;

	public ThreadSafeDateFormat(final String pattern) {
		format = new ThreadLocal<SimpleDateFormat>() {
			@Override
			protected SimpleDateFormat initialValue() {
				return new SimpleDateFormat(pattern);
			}
		};
	}

	public String format(Date date) {
		return format.get().format(date);
	}

	public Date parse(String source) throws ParseException {
		return format.get().parse(source);
	}
}
