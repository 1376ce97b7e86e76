package jp.ne.gallenor.got.util;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ne.gallenor.got.model.ADLLightHistory;
import jp.ne.gallenor.got.model.LightupCountDay;
import jp.ne.gallenor.got.model.LightupList;

/**
 * Week and graph helpers of the AI report. A week runs from Monday 00:00 to Sunday 23:59:59.999
 * in the default time zone, the order of the report's day bars (月 … 日).
 */
public class ADLDataUtils {

    /**
     * The on/off table has two cells an hour.
     */
    private static final int SLOTS_PER_DAY = 48;
    private static final Pattern TIME = Pattern.compile("(\\d{1,2}):(\\d{2})");

    /**
     * Monday 00:00 of the week that holds the day.
     */
    public static Date getStartWeekDateByDay(Date day) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(day);
        // DAY_OF_WEEK runs from Sunday (1) to Saturday (7): Monday gives 0 days back, Sunday 6.
        int daysSinceMonday = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        calendar.add(Calendar.DAY_OF_MONTH, -daysSinceMonday);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * The last millisecond of the Sunday of the week that holds the day.
     */
    public static Date getEndWeekDateByDay(Date day) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(getStartWeekDateByDay(day));
        calendar.add(Calendar.DAY_OF_MONTH, 6);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }

    /**
     * True when the day's week has not ended yet, i.e. it is the current week: there is no next
     * week to show.
     */
    public static boolean compareWeek(Date day) {
        return !getEndWeekDateByDay(day).before(new Date());
    }

    /**
     * The shown week, e.g. "2020/6/1 〜 2020/6/7".
     */
    public static String getPeriodTimeSelect(Date start, Date end) {
        return format("yyyy/M/d", start) + " 〜 " + format("yyyy/M/d", end);
    }

    /**
     * The period of the week's AI report, e.g. "2020年6月1日からの1週間".
     */
    public static String getPeriodTimeAlert(Date start) {
        return format("yyyy年M月d日", start) + "からの1週間";
    }

    /**
     * The week as the graphs' captions name it, e.g. "6/1〜6/7".
     */
    public static String getPeriodLightCount(Date start, Date end) {
        return format("M/d", start) + "〜" + format("M/d", end);
    }

    /**
     * The key of a week, e.g. "20200601-20200607", stored per light once its report was opened.
     */
    public static String getPeriodTimeKeyData(Date start, Date end) {
        return format("yyyyMMdd", start) + "-" + format("yyyyMMdd", end);
    }

    /**
     * The day bars' scale: the largest daily count rounded up to a multiple of 10 (the axis is
     * labelled every 10), at least 10.
     */
    public static int getGraphMax(ADLLightHistory data) {
        int max = 0;
        if (data.lightupCountDay != null) {
            for (LightupCountDay day : data.lightupCountDay) {
                if (day.count != null && day.count > max) {
                    max = day.count;
                }
            }
        }
        return Math.max(10, (max + 9) / 10 * 10);
    }

    /**
     * The mean of the daily counts, to one decimal; 0 without days.
     */
    public static float getAverageLightCountDay(ADLLightHistory data) {
        if (data.lightupCountDay == null || data.lightupCountDay.isEmpty()) {
            return 0f;
        }
        int sum = 0;
        for (LightupCountDay day : data.lightupCountDay) {
            if (day.count != null) {
                sum += day.count;
            }
        }
        return Math.round(sum * 10f / data.lightupCountDay.size()) / 10f;
    }

    /**
     * One row per day of lightup_list, in the server's order: the day and its 48 half-hour cells,
     * a cell true when the list holds the "HH:mm" time that starts it (a time inside a half hour
     * marks that half hour).
     */
    public static Map<String, boolean[]> getLightHistoryData(ADLLightHistory data) {
        Map<String, boolean[]> rows = new LinkedHashMap<>();
        if (data.lightupList == null) {
            return rows;
        }
        for (LightupList day : data.lightupList) {
            boolean[] slots = new boolean[SLOTS_PER_DAY];
            if (day.list != null) {
                for (String time : day.list) {
                    Matcher matcher = TIME.matcher(time == null ? "" : time);
                    if (matcher.find()) {
                        int slot = Integer.parseInt(matcher.group(1)) * 2 + Integer.parseInt(matcher.group(2)) / 30;
                        if (slot < SLOTS_PER_DAY) {
                            slots[slot] = true;
                        }
                    }
                }
            }
            rows.put(day.day, slots);
        }
        return rows;
    }

    /**
     * A row label: the day "yyyy-MM-dd" as "6/1(月)"; other text is shown as it is.
     */
    public static String formatDateLabel(Context context, String day) {
        try {
            Date date = new SimpleDateFormat("yyyy-MM-dd", Locale.JAPAN).parse(day);
            return new SimpleDateFormat("M/d(E)", Locale.JAPANESE).format(date);
        } catch (ParseException e) {
            return day;
        }
    }

    private static String format(String pattern, Date date) {
        return new SimpleDateFormat(pattern, Locale.JAPAN).format(date);
    }
}
