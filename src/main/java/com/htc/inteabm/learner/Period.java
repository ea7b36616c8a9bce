/*
 * Lists period constants: the seven days of the week, three parts of the day, weekdays and
 * weekends, and the twelve months.
 */
package com.htc.inteabm.learner;

enum Period
{
   SUN,
   MON,
   TUE,
   WED,
   THR,
   FRIDAY,
   SAT,
   MORNING,
   AFTERNOON,
   NIGHT,
   WEEKDAYS,
   WEEKENDS,
   JAN,
   FEB,
   MAR,
   APR,
   MAY,
   JUN,
   JUL,
   AUG,
   SEP,
   OCT,
   NOV,
   DEC;
}
