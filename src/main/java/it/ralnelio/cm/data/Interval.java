/*
 * Named periods: weekdays, months, recent spans such as last7d, and always.
 */
package it.ralnelio.cm.data;

public enum Interval {
    mon,
    tue,
    wed,
    thus,
    fri,
    sat,
    sun,
    jan,
    feb,
    mar,
    apr,
    may,
    june,
    july,
    aug,
    sept,
    oct,
    nov,
    dec,
    last7d,
    last1m,
    last3m,
    last1y,
    always
}
