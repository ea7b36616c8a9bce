/*
 * Tests whether a time falls in one calendar bucket: a weekday, a part of the day, weekday versus
 * weekend, or a month. getPeriodType maps the rule's Period to its kind, getPeriod finds which
 * Period of that kind a TimeInfo falls in, and match compares the two. Training uses isDistributed
 * to reject buckets whose samples sit too close together in time.
 */
package com.htc.inteabm.learner;

import com.htc.inteabm.learner.TimeLearner.TimeInfo;

import java.util.List;

/**
 * Periodicity rule
 * positive:
 * 1.Week(SUN ~ SAT)
 * 2.Day(MORNING, AFTERNOON, NIGHT)
 * 3.Other(WEEKDAYS, WEEKENDS)
 * 4.YEAR(JAN ~ DEC)
 */
class PeriodicityRule extends TimeRule {

	private Period mPeriod;
	
	public PeriodicityRule(boolean isPositive, float confidence, Period period) {
		super(isPositive, confidence);
		mPeriod = period;
	}

	public String toString() {
		return "PeriodicityRule("+getConfidence()+"): "+mPeriod;
	}
	
	@Override
	public boolean match(TimeInfo info) {
		return getPeriod(info, PeriodicityRule.getPeriodType(mPeriod)) == mPeriod;
	}

	static Period getPeriod(TimeInfo info, PeriodType type) {
		Period period = null;
		switch(type) {
		case DAY:
			// 6~10(MORNING), 11~15(AFTERNOON), otherwise NIGHT
			if (info.hour >= 6 && info.hour < 11) {
				period = Period.MORNING;
			} else if (info.hour >= 11 && info.hour < 16) {
				period = Period.AFTERNOON;
			} else {
				period = Period.NIGHT;
			}
			break;
		case WEEK:
			// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so this indexing needs SUN..SAT to
			// be consecutive in Period.
			period = Period.values()[Period.SUN.ordinal()+info.day-1];
			break;
		case OTHER:
			if (info.day == 7 || info.day == 1) {
				period = Period.WEEKENDS;
			} else {
				period = Period.WEEKDAYS;
			}
			break;
		case YEAR:
			// Calendar.MONTH is zero-based, so January (0) maps to JAN itself.
			period = Period.values()[Period.JAN.ordinal()+info.month];
			break;
		}
		return period;
	}
	
	static PeriodType getPeriodType(Period period) {
		int ord = period.ordinal();

		// Relies on each kind's periods having consecutive ordinals; a Period outside every range
		// gives null.
		return (ord >= Period.SUN.ordinal() && ord <= Period.SAT.ordinal()) ? PeriodType.WEEK :
			(ord >= Period.MORNING.ordinal() && ord <= Period.NIGHT.ordinal()) ? PeriodType.DAY :
			(ord >= Period.WEEKDAYS.ordinal() && ord <= Period.WEEKENDS.ordinal()) ? PeriodType.OTHER :
			(ord >= Period.JAN.ordinal() && ord <= Period.DEC.ordinal()) ? PeriodType.YEAR : null;
	}
	
	/**
	 * check if the collection of time infos are distributed.
	 * @param infos time infos falling into the period
	 * @param period the period to check
	 * @return true if distributed, else false
	 */
	static boolean isDistributed(List infos, Period period) {
		PeriodType type = PeriodicityRule.getPeriodType(period);
		
		// Returns true at the first adjacent pair that is on different days (WEEK, DAY), more than
		// 7 days apart (OTHER) or in different years (YEAR). An empty or one-item list gives
		// false. Pairs are compared in list order, not sorted by time.
		for (int i =0; i < infos.size()-1; i++) {
			TimeInfo info1 = (TimeInfo) infos.get(i);
			TimeInfo info2 = (TimeInfo) infos.get(i+1);
			
			if ((type == PeriodType.WEEK && info1.date != info2.date) ||
				(type == PeriodType.DAY && info1.date != info2.date) ||
				(type == PeriodType.OTHER && Math.abs(info1.date - info2.date) > 7) ||
				(type == PeriodType.YEAR && info1.year != info2.year)) {
				return true;
			}
		}
		
		return false;
	}
}
