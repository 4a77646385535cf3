/*
 * Formats durations and dates and parses ISO-like date strings with SimpleDateFormat, creating a
 * new formatter on each call. A parse failure is printed and gives null instead of throwing.
 */
package com.lordavia.commonui.util;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * 时间格式转换工具
 */
public class TimeUtils {

    /** 格式化毫秒数 */
    public static String formatMillis(long millis) {
        // Each unit is taken whole and removed before the next; e.g. 3723004 ms gives 1 h, then 2
        // min, 3 s and 4 ms remain, so "01:02:03:004". Hours are not wrapped at 24 and widen past
        // two digits.
        long hours = TimeUnit.MILLISECONDS.toHours(millis);
        millis -= TimeUnit.HOURS.toMillis(hours);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
        millis -= TimeUnit.MINUTES.toMillis(minutes);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis);
        millis -= TimeUnit.SECONDS.toMillis(seconds);
        return String.format("%02d:%02d:%02d:%03d", hours, minutes, seconds, millis);
    }

    /**
     * 解析标准时间的字符串，格式 2018-01-19T15:27:41
     * s 要转换的标准时间字符串
     * @return 转换好的时间
     */
    public static Date parseIsoDate(String s) {
        // No time zone is set, so the text is read in the device's default zone; parsing stops
        // after the seconds, so any trailing text is ignored.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Date date = null;
        try {
            date = sdf.parse(s);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }
    /**
     * 解析标准时间的字符串，格式 2018-07-12T16:00:00Z => 2018-07-12
     * s 要转换的标准时间字符串
     * @return 转换好的时间
     */
    public static String formatIsoDate(String s) {
        // Returns "" for null or empty input and null when parsing fails. A trailing "Z" is
        // ignored by the parser, so the time is read as local time, not UTC.
        if(TextUtils.isEmpty(s)) return "";
        SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Date date = null;
        try {
            date = isoFormat.parse(s);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return date != null ? sdf.format(date) : null;
    }
    /**
     * 解析标准时间的字符串，格式2018-07-14T15:16:21.32+08:00 => 2018-07-14 15:16:21
     * s 要转换的标准时间字符串
     * @return 转换好的时间
     */
    public static String formatIsoDateTime(String s) {
        // Returns null when the text does not match this pattern; the parsed instant is written
        // out in the device's default time zone.
        SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ");
        Date date = null;
        try {
            date = isoFormat.parse(s);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return date != null ? sdf.format(date) : null;
    }

    /**
     * 把一个Date类型的时间转换为标准字符串，格式 2018-01-19
     * date 要转换的时间
     * @return 转换好的时间字符串
     */
    public static String formatDate(Date date) {
        // Formatted in the device's default time zone, so the same Date can give a different day
        // on devices set to other zones.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return sdf.format(date);
    }
    /**
     * 把以毫秒数为单位的时间转换为字符串 如 12:23
     * time 要转换的毫秒数
     * @return 转换好的时间字符串
     */
    public static String formatElapsedSeconds(long time) {
        String timeStr = "";
        // Milliseconds are cut to whole seconds: under a minute gives "00:SS", under an hour
        // "MM:SS", otherwise "HH:MM:SS" with hours unbounded. Each branch adds a leading zero to
        // parts below 10, e.g. 75000 ms is 75 s, so minute 1 and second 15 give "01:15".
        Long elapsedTime = time / 1000;
        if (elapsedTime < 60) {
            if (elapsedTime < 10) {
                timeStr = "00:0" + elapsedTime.intValue();
            } else {
                timeStr = "00:" + elapsedTime.intValue();
            }
        } else if (elapsedTime < 60 * 60) {
            int minute = (int) (elapsedTime / 60);
            int second = (int) (elapsedTime % 60);
            if (minute < 10) {
                if (second < 10) {
                    timeStr = "0" + minute + ":0" + second;
                } else {
                    timeStr = "0" + minute + ":" + second;
                }
            } else {
                if (second < 10) {
                    timeStr = minute + ":0" + second;
                } else {
                    timeStr = minute + ":" + second;
                }
            }
        } else {
            // Example: 3725000 ms is 3725 s; 3725/3600 = 1 hour, 3725%3600/60 = 2 minutes, 3725%60
            // = 5 seconds, so "01:02:05".
            int hour = (int) (elapsedTime / 3600);
            int minute = (int) (elapsedTime % 3600 / 60);
            int second = (int) (elapsedTime % 60);
            if (hour < 10) {
                if (minute < 10) {
                    if (second < 10) {
                        timeStr = "0" + hour + ":0" + minute + ":0" + second;
                    } else {
                        timeStr = "0" + hour + ":0" + minute + ":" + second;
                    }
                } else {
                    if (second < 10) {
                        timeStr = "0" + hour + ":" + minute + ":0" + second;
                    } else {
                        timeStr = "0" + hour + ":" + minute + ":" + second;
                    }
                }
            } else {
                if (minute < 10) {
                    if (second < 10) {
                        timeStr = hour + ":0" + minute + ":0" + second;
                    } else {
                        timeStr = hour + ":0" + minute + ":" + second;
                    }
                } else {
                    if (second < 10) {
                        timeStr = hour + ":" + minute + ":0" + second;
                    } else {
                        timeStr = hour + ":" + minute + ":" + second;
                    }
                }
            }
        }
        return timeStr;
    }
}
