/*
 * Turns timestamps, Date objects and date strings into one another and into relative labels such
 * as "3分钟前". Numeric timestamps are sorted by digit count: exactly ten digits are read as seconds
 * and multiplied by 1000, more than ten as milliseconds, and fewer than ten are rejected.
 * getTimeRange parses its string with findDateByTimestamp and buckets the elapsed seconds using
 * the constants below. getWeeHoursTimestamp measures from a given instant to the next day's
 * midnight on the default Calendar.
 */
package com.cylanex.sdk.core.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * <p>
 * 时间工具类
 * </p>
 */
@SuppressWarnings("ALL")
public class DateHelper {

    private static final int DATE_SECONDS_OF_1MINUTE = 60; ///< 60秒,一分钟
    private static final int DATE_SECONDS_OF_30MINUTES = 30 * DATE_SECONDS_OF_1MINUTE; ///< 30分,半小时
    private static final int DATE_SECONDS_OF_1HOUR = 60 * DATE_SECONDS_OF_1MINUTE; ///< 60分钟,1小时
    private static final int DATE_SECONDS_OF_1DAY = 24 * DATE_SECONDS_OF_1HOUR; ///< 24小时,1天
    private static final int DATE_SECONDS_OF_15DAYS = 15 * DATE_SECONDS_OF_1DAY; ///< 15天
    private static final int DATE_SECONDS_OF_30DAYS = 30 * DATE_SECONDS_OF_1DAY; ///< 30天
    /**
     * The month and year buckets count 30-day months, so a "year" here is 360 days, not 365.
     */
    private static final int DATE_SECONDS_OF_6MONTHS = 180 * DATE_SECONDS_OF_1DAY; ///< 180天
    private static final int DATE_SECONDS_OF_1YEAR = 360 * DATE_SECONDS_OF_1DAY; ///< 360天

    /**
     * 按照固定的格式转换时间
     *
     * @param date    日期
     * @param pattern 格式
     */
    public static String formatDate(Date date, String pattern) {
        String originalDate = "";
        // Too-small or null dates give "", which matches the numeric overload's own length check.
        if (date != null && date.getTime() >= 10) {
            originalDate = DateHelper.formatDate(date.getTime(), pattern);
        }
        return originalDate;
    }

    /**
     * 按照固定的格式转换时间
     *
     * @param timestamp 时间戳
     * @param pattern   格式
     */
    public static String formatDate(Number timestamp, String pattern) {
        String date = "";

        // Counts characters of the decimal text, so any value below 1000000000 is refused and
        // yields "".
        if (timestamp.toString().length() < 10) return date;

        try {
            long timestampLong = timestamp.longValue();
            // A value such as 1234567890 (ten digits) takes the else branch and becomes
            // 1234567890000 ms.
            if (timestamp.toString().length() > 10) {
                timestampLong = timestamp.longValue();
            } else {
                timestampLong = timestamp.longValue() * 1000;
            }
            DateFormat dateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
            // DateFormat.format accepts the boxed long as epoch milliseconds; an invalid pattern
            // throws and is caught below, leaving "".
            date = dateFormat.format(timestampLong);
        } catch (Exception e) {
            // 转换失败时返回空字符串
        }

        return date;
    }

    /**
     * 时间范围
     *
     * @param originalDate 时间
     */
    public static String getTimeRange(String originalDate) {
        Date date1 = DateHelper.findDateByTimestamp(originalDate); //指定时间
        Date date2 = new Date(System.currentTimeMillis()); //当前时间
        // An unparseable or empty input falls back to epoch 0, so the label then reflects time
        // since 1970.
        long dateMillis = date1 != null ? date1.getTime() : 0;
        long nowMillis = date2.getTime();
        // A future date gives a negative difference, which falls into the first bucket.
        long dateSeconds = (nowMillis - dateMillis) / 1000;
        int currentSeconds = (int) dateSeconds;
        String returnTime;

        if (currentSeconds < DATE_SECONDS_OF_1MINUTE) {
            returnTime = "刚刚";
        } else if (currentSeconds < DATE_SECONDS_OF_30MINUTES) {
            returnTime = currentSeconds / DATE_SECONDS_OF_1MINUTE + "分钟前";
        } else if (currentSeconds < DATE_SECONDS_OF_1HOUR) {
            returnTime = "半小时前";
        } else if (currentSeconds < DATE_SECONDS_OF_1DAY) {
            // For example, 7200 s is at least one hour and under a day, so 7200 / 3600 gives
            // "2小时前".
            returnTime = currentSeconds / DATE_SECONDS_OF_1HOUR + "小时前";
        } else if (currentSeconds < DATE_SECONDS_OF_15DAYS) {
            returnTime = currentSeconds / DATE_SECONDS_OF_1DAY + "天前";
        } else if (currentSeconds < DATE_SECONDS_OF_30DAYS) {
            // Elapsed times from 15 days up to 30 days all get this fixed label, e.g. 20 days =
            // 1728000 s.
            returnTime = "半个月前";
        } else if (currentSeconds < DATE_SECONDS_OF_6MONTHS) {
            returnTime = currentSeconds / DATE_SECONDS_OF_30DAYS + "月前";
        } else if (currentSeconds < DATE_SECONDS_OF_1YEAR) {
            returnTime = "半年前";
        } else {
            returnTime = currentSeconds / DATE_SECONDS_OF_1YEAR + "年前";
        }

        return returnTime;
    }

    /**
     * 将指定格式的时间转换为系统级的date
     *
     * @param originalDate 时间
     */
    public static Date findDateByTimestamp(String originalDate) {
        return findDateByTimestamp(originalDate, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * 格式化时间
     *
     * @param originalDate 时间
     * @param format       格式
     */
    public static Date findDateByTimestamp(String originalDate, String format) {
        Date date = null;

        if (TextHelper.isNotEmpty(originalDate)) {
            DateFormat dateFormat = new SimpleDateFormat(format, Locale.getDefault());

            try {
                Pattern NUMBER = Pattern.compile("^[0-9]*$");
                // The isNotEmpty check above matters because this pattern also matches an empty
                // string.
                if (NUMBER.matcher(originalDate).find()) {
                    long timestamp;
                    if (originalDate.length() > 10) {
                        timestamp = Long.parseLong(originalDate);
                    } else {
                        timestamp = Long.parseLong(originalDate) * 1000;
                    }
                    // Formatting first and then parsing drops any precision the pattern lacks,
                    // such as milliseconds under the default pattern.
                    originalDate = dateFormat.format(timestamp);
                    date = dateFormat.parse(originalDate);
                } else {
                    date = dateFormat.parse(originalDate);
                }
            } catch (ParseException e) {
                // On a parse failure the method returns null.
                e.printStackTrace();
            }

        }

        return date;
    }

    /**
     * 获得距离次日凌晨0点的毫秒数
     */
    public static long getWeeHoursTimestamp() {
        return getWeeHoursTimestamp(System.currentTimeMillis());
    }

    /**
     * 获得距离次日凌晨0点的毫秒数
     *
     * @param currentTimeMillis 现在时间戳
     */
    public static long getWeeHoursTimestamp(long currentTimeMillis) {
        // Passes the Calendar field constant for hour of day, not an hour value.
        return getWeeHoursTimestamp(Calendar.HOUR_OF_DAY, currentTimeMillis);
    }

    /**
     * 获得距离次日凌晨0点的毫秒数
     *
     * @param hourOfDay         要清零的小时字段 (Calendar 字段)
     * @param currentTimeMillis 现在时间戳
     */
    public static long getWeeHoursTimestamp(int hourOfDay, long currentTimeMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currentTimeMillis);
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        // Uses the first argument as a Calendar field index. Moving a day ahead and zeroing hour,
        // minutes, seconds and milliseconds lands on the next midnight, e.g. from 22:30:00.000 the
        // result is 5400000 ms.
        calendar.set(hourOfDay, 0); // 设置小时为凌晨0点, 即次日
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis() - currentTimeMillis;
    }

}
