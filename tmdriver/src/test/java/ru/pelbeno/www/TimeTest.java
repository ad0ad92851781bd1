/*
 * Checks how the driver turns UNIX seconds into "HH:mm" and "dd.MM" text, and how it parses
 * "dd.MM.yy HH:mm" pickup text into milliseconds, with 0 for text that does not fit the pattern.
 */
package ru.pelbeno.www;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeTest {

    @Test
    public void unixSecondsGiveTheTimeOfDayAndTheDate() {
        // 3723 seconds are 1 hour, 2 minutes and 3 seconds, so the seconds are dropped; 0 is 1
        // January and 31 days later is 1 February, so dates count from the epoch with no time zone
        // shift.
        assertEquals("01:02", TaxiMasterDriver.extractUNIXTime(3723));
        assertEquals("01.01", TaxiMasterDriver.extractUNIXDate(0));
        assertEquals("01.02", TaxiMasterDriver.extractUNIXDate(31 * 86400));
        assertEquals("29.02", TaxiMasterDriver.extractUNIXDate(1709164800));
        assertEquals("31.12", TaxiMasterDriver.extractUNIXDate(1703980800 + 86399));
        assertEquals("01.03", TaxiMasterDriver.extractUNIXDate(1677628800));
    }

    @Test
    public void aPickupTimeTextGivesMillisecondsOrZero() {
        // "01.02.10 12:30" reads as year 2010. That is day 14641 since the epoch, 1264982400
        // seconds, plus 45000 seconds for 12:30, times 1000.
        assertEquals(1265027400000L, TaxiMasterDriver.getUNIXDateTimeFromStr("01.02.10 12:30"));
        long leapDay = TaxiMasterDriver.getUNIXDateTimeFromStr("29.02.24 23:59");
        assertEquals("29.02 23:59", TaxiMasterDriver.extractUNIXDate((int) (leapDay / 1000)) + " "
                + TaxiMasterDriver.extractUNIXTime((int) (leapDay / 1000)));
        // Anything that strays from the pattern gives 0: a one-digit day, a dash instead of a
        // colon, or a letter in a number.
        assertEquals(0, TaxiMasterDriver.getUNIXDateTimeFromStr("1.02.10 12:30"));
        assertEquals(0, TaxiMasterDriver.getUNIXDateTimeFromStr("01.02.10 12-30"));
        assertEquals(0, TaxiMasterDriver.getUNIXDateTimeFromStr("01.0a.10 12:30"));
    }
}
