/*
 * Names four kinds of period: week, day, year and other.
 */
package com.htc.inteabm.learner;

enum PeriodType
{
	WEEK,
	DAY,
	OTHER,
	YEAR;

}
