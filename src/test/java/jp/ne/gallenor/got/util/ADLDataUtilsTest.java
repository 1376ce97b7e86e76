/*
 * Checks the Monday-to-Sunday week that ADLDataUtils derives from any date: its start and end
 * instants, the label and key built from them, and compareWeek on this week and the last. The
 * helpers build expected instants in the default time zone with Calendar, so every assertion
 * compares exact values.
 */
package jp.ne.gallenor.got.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Calendar;
import java.util.Date;

/**
 * The AI report's week (Monday to Sunday): the range it asks the server for, the arrows, and the
 * per-light week key that hides the AI badge once this week's report was opened.
 */
public class ADLDataUtilsTest {

    /**
     * Calendar months are zero-based, hence month - 1; clear() zeroes seconds and milliseconds,
     * and the minute is fixed at 30, so inputs fall mid-hour rather than on a boundary.
     */
    private static Date day(int year, int month, int dayOfMonth, int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, dayOfMonth, hour, 30);
        return calendar.getTime();
    }

    private static Date endOfDay(int year, int month, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(day(year, month, dayOfMonth, 0));
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }

    /**
     * Starts from 00:30 on that day and zeroes the minute, giving midnight exactly, e.g.
     * 2020-06-29 00:00:00.000.
     */
    private static Date startOfDay(int year, int month, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(day(year, month, dayOfMonth, 0));
        calendar.set(Calendar.MINUTE, 0);
        return calendar.getTime();
    }

    @Test
    public void aWeekAcrossAMonthEndRunsFromMondayToSunday() {
        // Wednesday 1 July 2020
        Date wednesday = day(2020, 7, 1, 15);
        // Wednesday 1 July falls in the week whose Monday is 29 June, so the week spans the month
        // end; the label leaves months and days unpadded.
        assertEquals(startOfDay(2020, 6, 29), ADLDataUtils.getStartWeekDateByDay(wednesday));
        assertEquals(endOfDay(2020, 7, 5), ADLDataUtils.getEndWeekDateByDay(wednesday));
        assertEquals("2020/6/29 〜 2020/7/5", ADLDataUtils.getPeriodTimeSelect(
                ADLDataUtils.getStartWeekDateByDay(wednesday), ADLDataUtils.getEndWeekDateByDay(wednesday)));
    }

    @Test
    public void aWeekAcrossAYearEndHasOneKeyFromMondayToSunday() {
        // Monday 28 December 2020 to Sunday 3 January 2021
        String key = "20201228-20210103";
        // Monday 00:30, Thursday 12:30 and Sunday 23:30 cover both ends of the week, and all must
        // give the same start, end and yyyyMMdd key.
        for (Date d : new Date[]{day(2020, 12, 28, 0), day(2020, 12, 31, 12), day(2021, 1, 3, 23)}) {
            assertEquals(startOfDay(2020, 12, 28), ADLDataUtils.getStartWeekDateByDay(d));
            assertEquals(endOfDay(2021, 1, 3), ADLDataUtils.getEndWeekDateByDay(d));
            assertEquals(key, ADLDataUtils.getPeriodTimeKeyData(
                    ADLDataUtils.getStartWeekDateByDay(d), ADLDataUtils.getEndWeekDateByDay(d)));
        }
        // The next Monday starts a new week with a new key, so the badge shows again.
        Date monday = day(2021, 1, 4, 0);
        assertEquals("20210104-20210110", ADLDataUtils.getPeriodTimeKeyData(
                ADLDataUtils.getStartWeekDateByDay(monday), ADLDataUtils.getEndWeekDateByDay(monday)));
    }

    @Test
    public void onlyTheCurrentWeekHasNoNextWeek() {
        Date now = new Date();
        assertTrue(ADLDataUtils.compareWeek(now));
        // Seven days is 604,800,000 ms, which moves the date into the previous week.
        assertFalse(ADLDataUtils.compareWeek(new Date(now.getTime() - 7L * 24 * 60 * 60 * 1000)));
    }
}
