/*
 * Parses, evaluates and re-encodes a recurrence rule written as semicolon-separated KEY=VALUE
 * pairs, such as FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE. parse fills the fields through the setters,
 * match decides whether a given day falls on the rule counted from a start day, and encode writes
 * the fields back in the same key syntax so parse can read them again. Weekdays are ints 0 to 6
 * starting at Sunday, the same numbering for BYDAY tokens and for Calendar.DAY_OF_WEEK minus one.
 * Dates are read and written as yyyyMMdd and compared by calendar day in the default time zone.
 */
package com.selvezo.dsc.json;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * 执行频率表达式
 *
 */
public final class Frequency {

	/**
	 * Keys of the rule text, shared by parse and encode so the two stay in step.
	 */
	private static final String FREQ = "FREQ";
	private static final String UNTIL = "UNTIL";
	private static final String COUNT = "COUNT";
	private static final String BYDAY = "BYDAY";
	private static final String INTERVAL = "INTERVAL";
	private static final String BYWEEKNO = "BYWEEKNO";
    private static final String BYMONTHDAY = "BYMONTHDAY";
	private static final String EXCEPT = "EXCEPT";
	
	private static final String DAILY = "DAILY";
	private static final String WEEKLY = "WEEKLY";
    private static final String MONTHLY = "MONTHLY";
	
	/**
	 * Index is the weekday number: 0 is SU and 6 is SA, which matches Calendar.DAY_OF_WEEK minus
	 * one as returned by getDayOfWeek(Date).
	 */
	private static final String[] SEARCH_MAP = new String[]{"SU", "MO", "TU", "WE", "TH", "FR", "SA"};
	
	private String freq;
	private int count;
	private int interval;
	/**
	 * Weekday numbers 0 to 6, used by WEEKLY rules and by MONTHLY rules that go by week of month.
	 */
	private Set<Integer> byDay; 
	private Date until;
	private List<Date> except;

    /**
     * Zero or less means unset: encode then leaves the key out and match skips that test.
     */
    private int byWeekNo;
    private int byMonthDay;
	
	/**
	 * Formats UNTIL and EXCEPT dates; the same yyyyMMdd pattern is used when parsing, so encoded
	 * dates read back.
	 */
	private SimpleDateFormat format;
	
	public Frequency(){
		this(new SimpleDateFormat("yyyyMMdd", Locale.getDefault()));
	}
	
	private Frequency(SimpleDateFormat format){
		this.format = format;
		this.byDay = new HashSet<Integer>(); 
		this.except = new ArrayList<Date>();
	}
	
	/**
	 * Returns null for null or blank input. For a segment without '=', indexOf gives -1 and
	 * substring(0, -1) throws StringIndexOutOfBoundsException. Keys it does not know are ignored.
	 * Non-numeric numbers throw NumberFormatException, and bad dates throw ParseException.
	 */
	public static Frequency parse(String freqExpStr) throws ParseException{
		if(freqExpStr == null || freqExpStr.trim().isEmpty()){
			return null;
		}else{
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
			Frequency freq = new Frequency(format);
			
			String[] segments = freqExpStr.split(";");
			for(String segment : segments){
				int idx = segment.indexOf('=');
				String key = segment.substring(0, idx);
				String val = segment.substring(idx + 1);
				
				if(FREQ.equals(key)){
					freq.setFreq(val);
				}else if(COUNT.equals(key)){
					freq.setCount(Integer.parseInt(val));
				}else if(INTERVAL.equals(key)){
					freq.setInterval(Integer.parseInt(val));
				}else if(UNTIL.equals(key)){
					freq.setUntil(format.parse(val));
				}else if(BYDAY.equals(key)){
					freq.setByDay(val);
				}else if(BYWEEKNO.equals(key)){
					freq.setByWeekNo(Integer.parseInt(val));
				}else if(BYMONTHDAY.equals(key)){
					freq.setByMonthDay(Integer.parseInt(val));
				}else if(EXCEPT.equals(key)){
					// A new list replaces the previous one, so a repeated EXCEPT key keeps only
					// its last value.
					List<Date> exceptList = new ArrayList<Date>();
					
					String[] exceptDays = val.split(",");
					for(String oneDay : exceptDays){
						exceptList.add(format.parse(oneDay));
					}
					
					freq.setExcept(exceptList);
				}
			}
			
			return freq;
		}
	}
	
	public void setFreq(String freq){
		this.freq = freq;
	}
	
	public String getFreq(){
		return this.freq;
	}
	
	public void setCount(int count){
		this.count = count;
	}
	
	public int getCount(){
		return this.count;
	}
	
	public void setInterval(int interval){
		this.interval = interval;
	}
	
	public int getInterval(){
		return this.interval;
	}
	
	public void setUntil(Date until){
		this.until = until;
	}
	
	public Date getUntil(){
		return this.until;
	}
	
	public void setByDay(Set<Integer> byDay){
		this.byDay = byDay;
	}
	
	/**
	 * Clears the set first, so the result holds only the tokens given. A token not in SEARCH_MAP
	 * becomes 0, the same as SU.
	 */
	public void setByDay(String byDayStr){
		this.byDay.clear();
		String[] byDayOfweek = byDayStr.split(",");
		for(String dayOfWeek : byDayOfweek){
			this.byDay.add(getDayOfWeek(dayOfWeek));
		}
	}
	
	public Set<Integer> getByDay(){
		return this.byDay;
	}

    public void setByWeekNo(int byWeekNo){
        this.byWeekNo = byWeekNo;
    }

    public int getByWeekNo(){
        return this.byWeekNo;
    }
	
	public void setByMonthDay(int byMonthDay){
		this.byMonthDay = byMonthDay;
	}

    public int getByMonthDay(){
        return this.byMonthDay;
    }

	public void setExcept(List<Date> except){
		this.except = except;
	}
	
	public List<Date> getExcept(){
		return this.except;
	}
	
	public boolean isDaily(){
		return DAILY.equals(this.freq);
	}
	
	public boolean isWeekly(){
		return WEEKLY.equals(this.freq);
	}
	
	public boolean isMonthly(){
		return MONTHLY.equals(this.freq);
	}
	
	public void setDaily(){
		this.freq = DAILY;
	}
	
	/**
	 * Keeps the caller's set itself. Later calls to setByDay(String) or setMonthly(int, int) clear
	 * or change that same set.
	 */
	public void setWeekly(Set<Integer> daysOfWeek){
		this.freq = WEEKLY;
		this.byDay = daysOfWeek;
	}
	
	/**
	 * Clears byWeekNo so only the day-of-month test decides. byDay is left unchanged.
	 */
	public void setMonthly(int dayOfMonth){
		this.freq = MONTHLY;
        this.byWeekNo = 0;
		this.byMonthDay = dayOfMonth;
	}

    /**
     * Does not reset byMonthDay. match tests byMonthDay first, so it must be 0 for this
     * week-of-month rule to take effect.
     */
    public void setMonthly(int byWeekNo, int dayOfWeek){
        this.freq = MONTHLY;
        this.byWeekNo = byWeekNo;
        this.byDay.clear();
        this.byDay.add(dayOfWeek);
    }

	
	/**
	 * A date before the start's day never matches; the start day itself can. Only calendar days
	 * count, because days and months come from DAY_OF_YEAR and MONTH, not from times. Example for
	 * days: start on Dec 30 of a 365-day year (day 364) and date on Jan 2 (day 2) give 2 - 364 +
	 * 365 = 3. Any freq other than DAILY or WEEKLY, null included, takes the monthly branch.
	 */
	public boolean match(Date date, Date startDate){
		if(date.before(startDate) && !isSameDay(date, startDate)){
			return false;
		}
		
		Calendar tStart = Calendar.getInstance();
		tStart.setTime(startDate);
		
		int monthS = tStart.get(Calendar.MONTH);
		int dayOfYearS = tStart.get(Calendar.DAY_OF_YEAR);
		
		Calendar tDate = Calendar.getInstance();
		tDate.setTime(date);
		
		int monthD = tDate.get(Calendar.MONTH);
		int dayOfYearD = tDate.get(Calendar.DAY_OF_YEAR);
		int years = tDate.get(Calendar.YEAR) - tStart.get(Calendar.YEAR);
		
		// Days from the start's day to the date's, over year ends: the days of each year passed.
		long days = dayOfYearD - dayOfYearS;
		for(Calendar y = (Calendar) tStart.clone(); y.get(Calendar.YEAR) < tDate.get(Calendar.YEAR); y.add(Calendar.YEAR, 1)){
			days += y.getActualMaximum(Calendar.DAY_OF_YEAR);
		}
		
		// Excluded days are checked before any frequency rule, so they override all of them.
		for(Date e : except){
			if(isSameDay(e, date)){
				return false;
			}
		}
		
		if(isDaily()){
			// An interval of 0 or 1 matches every day. With interval 3, a date 6 days after the
			// start matches and one 7 days after does not.
			if(this.interval > 1){
				return days % this.interval == 0;
			}else{
				return true;
			}
		}else if(isWeekly()){
			if(this.interval > 1){
				// Weeks from the start's week, which begins on the locale's first day of week.
				long weekNoCount = (days + (tStart.get(Calendar.DAY_OF_WEEK) - tStart.getFirstDayOfWeek() + 7) % 7) / 7;
				if(weekNoCount % this.interval != 0){
					return false;
				}
			}
			
			int dayOfWeek = getDayOfWeek(date);
			return this.byDay.contains(dayOfWeek);
		}else{
			if(this.interval > 1){
				// Whole months between the two dates, ignoring the day. Start in Nov (10) and date
				// in Feb (1) of the next year give 12 + (1 - 10) = 3.
				int monthCount = years * 12 + (monthD - monthS);
				if(monthCount % this.interval != 0){
					return false;
				}
			}
			
			// An exact day-of-month match, so a byMonthDay of 31 never matches in shorter months.
			if(this.byMonthDay > 0){
				int dayOfMonth = getDayOfMonth(date);
				return (dayOfMonth == this.byMonthDay);
			}else if(this.byWeekNo > 0){
			    // WEEK_OF_MONTH depends on the locale's first day of week and minimal days in the
			    // first week, so the same date can get different week numbers in different
			    // locales.
			    int weekOfMonth = getWeekNo(date);
                if(weekOfMonth != this.byWeekNo){
                    return false;
                }

                int dayOfWeek = getDayOfWeek(date);
                return this.byDay.contains(dayOfWeek);
            }

            // A monthly rule with neither byMonthDay nor byWeekNo set matches no day.
            return false;
		}
	}
	
	/**
	 * Writes FREQ first, then optional keys in a fixed order. Numeric keys at 0 or below and empty
	 * collections are left out. A null freq is written as the text null. BYDAY order follows
	 * HashSet iteration. A weekday outside 0 to 6 throws ArrayIndexOutOfBoundsException.
	 */
	public String encode(){
	    StringBuilder sBuilder = new StringBuilder();
	    sBuilder.append(FREQ);
	    sBuilder.append('=');
	    sBuilder.append(this.freq);
	    if(count > 0){
	        sBuilder.append(';');
	        sBuilder.append(COUNT);
	        sBuilder.append('=');
	        sBuilder.append(count);
	    }
	    if(interval > 0){
	        sBuilder.append(';');
            sBuilder.append(INTERVAL);
            sBuilder.append('=');
            sBuilder.append(interval);
	    }
	    if(until != null){
	        sBuilder.append(';');
            sBuilder.append(UNTIL);
            sBuilder.append('=');
            sBuilder.append(format.format(until));	        
	    }
	    if(!byDay.isEmpty()){
	        sBuilder.append(';');
	        sBuilder.append(BYDAY);
	        sBuilder.append('=');

	        boolean isFirst = true;
	        for(int dayOfWeek : byDay){
	            if(isFirst){
	                isFirst = false;
	            }else{
	                sBuilder.append(',');
	            }
	            
	            sBuilder.append(SEARCH_MAP[dayOfWeek]);
	        }
	    }
        if(byWeekNo > 0){
            sBuilder.append(';');
            sBuilder.append(BYWEEKNO);
            sBuilder.append('=');
            sBuilder.append(byWeekNo);
        }
        if(byMonthDay > 0){
            sBuilder.append(';');
            sBuilder.append(BYMONTHDAY);
            sBuilder.append('=');
            sBuilder.append(byMonthDay);
        }
	    if(!except.isEmpty()){
	        sBuilder.append(';');
	        sBuilder.append(EXCEPT);
	        sBuilder.append('=');

	        boolean isFirst = true;
            for(Date exceptDate : except){
                if(isFirst){
                    isFirst = false;
                }else{
                    sBuilder.append(',');
                }
                
                sBuilder.append(format.format(exceptDate));
            }
	    }
	    
	    return sBuilder.toString();
	}

	/**
	 * Linear search of SEARCH_MAP; an unknown or lower-case token returns 0, the same as SU.
	 */
	private int getDayOfWeek(String dayOfWeek){
		for(int i=0; i<SEARCH_MAP.length; i++){
			if(SEARCH_MAP[i].equals(dayOfWeek)){
				return i;
			}
		}
		
		return 0;
	}
	
	/**
	 * Two instants on the same calendar day in the default time zone compare equal whatever their
	 * times.
	 */
	public static boolean isSameDay(Date date1, Date date2){
		Calendar tDate1 = Calendar.getInstance();
		tDate1.setTime(date1);
		int year1 = tDate1.get(Calendar.YEAR);
		int d1DayOfYear = tDate1.get(Calendar.DAY_OF_YEAR);
		
		Calendar tDate2 = Calendar.getInstance();
		tDate2.setTime(date2);
		int year2 = tDate2.get(Calendar.YEAR);
		int d2DayOfYear = tDate2.get(Calendar.DAY_OF_YEAR);
		
		return (year1 == year2 && d1DayOfYear == d2DayOfYear);
	}
	
	/**
	 * Calendar gives 1 for Sunday through 7 for Saturday; subtracting 1 puts it on SEARCH_MAP's
	 * 0-to-6 numbering.
	 */
	private static int getDayOfWeek(Date date){
		Calendar t = Calendar.getInstance();
		t.setTime(date);
		return t.get(Calendar.DAY_OF_WEEK) - 1;
	}
	
	private static int getDayOfMonth(Date date){
		Calendar t = Calendar.getInstance();
		t.setTime(date);
		return t.get(Calendar.DAY_OF_MONTH);
	}

    private static int getWeekNo(Date date){
        Calendar t = Calendar.getInstance();
        t.setTime(date);
        return t.get(Calendar.WEEK_OF_MONTH);
    }
}
