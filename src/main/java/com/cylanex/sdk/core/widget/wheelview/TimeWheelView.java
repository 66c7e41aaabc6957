/*
 * Three wheels select a year, a month and a day between a configurable start date and today.
 * create fills the year wheel from startYear to the current year, selects today and then calls
 * updateRange. updateRange, which also runs after every wheel selection, refills the month wheel
 * for the chosen year and the day wheel for the chosen month, so a date before the start or after
 * today cannot be picked. After each selection the listener receives the string from getTime,
 * whose time part is always midnight.
 */
package com.cylanex.sdk.core.widget.wheelview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.cylanex.sdk.core.widget.wheelview.adapter.ArrayWheelAdapter;
import com.cylanex.sdk.core.widget.wheelview.listener.OnItemSelectedListener;
import com.cylanex.sdk.core.widget.wheelview.listener.OnTimeSelectedChangedListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * 日期滚轮（年/月/日），范围为起始日期到今天，getTime() 返回 yyyy-MM-dd HH:mm:ss
 */
public class TimeWheelView extends LinearLayout {
    private final WheelView yearWheel;
    private final WheelView monthWheel;
    private final WheelView dayWheel;
    /**
     * Lets each style setter reach all three wheels in one loop.
     */
    private final WheelView[] wheels;
    /**
     * The year list reads startYear only in create, so set these before calling it; the month and
     * day limits read them on every update.
     */
    private int startYear = 1970, startMonth = 1, startDay = 1;
    private OnTimeSelectedChangedListener onTimeSelectedChangedListener;

    public TimeWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        yearWheel = new WheelView(context);
        monthWheel = new WheelView(context);
        dayWheel = new WheelView(context);
        wheels = new WheelView[]{yearWheel, monthWheel, dayWheel};
        // The listener is shared by all three wheels, and it refills the dependent ranges before
        // reporting, so getTime returns a date that has already been clamped.
        OnItemSelectedListener listener = new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                updateRange();
                if (onTimeSelectedChangedListener != null) {
                    onTimeSelectedChangedListener.onTimeSelectedChanged(getTime());
                }
            }
        };
        for (WheelView wheel : wheels) {
            wheel.setOnItemSelectedListener(listener);
            addView(wheel, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    public TimeWheelView setDateShowType(boolean year, boolean month, boolean day) {
        yearWheel.setVisibility(year ? VISIBLE : GONE);
        monthWheel.setVisibility(month ? VISIBLE : GONE);
        dayWheel.setVisibility(day ? VISIBLE : GONE);
        return this;
    }

    public TimeWheelView setStartYear(int year) {
        this.startYear = year;
        return this;
    }

    public TimeWheelView setStartMonth(int month) {
        this.startMonth = month;
        return this;
    }

    public TimeWheelView setStartDay(int day) {
        this.startDay = day;
        return this;
    }

    public TimeWheelView setTextSize(int size) {
        for (WheelView wheel : wheels) wheel.setTextSize(size);
        return this;
    }

    public TimeWheelView setTextColor(int color) {
        for (WheelView wheel : wheels) wheel.setTextColor(color);
        return this;
    }

    public TimeWheelView setTextColorHint(int color) {
        for (WheelView wheel : wheels) wheel.setTextColorHint(color);
        return this;
    }

    public TimeWheelView setTextGravity(int gravity) {
        for (WheelView wheel : wheels) wheel.setTextGravity(gravity);
        return this;
    }

    public TimeWheelView setDividerColor(int color) {
        for (WheelView wheel : wheels) wheel.setDividerColor(color);
        return this;
    }

    public TimeWheelView setLineSpacingMultiplier(float multiplier) {
        for (WheelView wheel : wheels) wheel.setLineSpacingMultiplier(multiplier);
        return this;
    }

    public TimeWheelView setItemsVisibleCount(int count) {
        for (WheelView wheel : wheels) wheel.setItemsVisibleCount(count);
        return this;
    }

    public TimeWheelView setCycle(boolean cycle) {
        for (WheelView wheel : wheels) wheel.setCycle(cycle);
        return this;
    }

    /**
     * 按起始日期到今天填充滚轮，默认选中今天
     */
    public TimeWheelView create() {
        Calendar today = Calendar.getInstance();
        fill(yearWheel, startYear, today.get(Calendar.YEAR), today.get(Calendar.YEAR));
        fill(monthWheel, 1, 12, today.get(Calendar.MONTH) + 1);
        // Days start as 1..31, and updateRange narrows them straight away.
        fill(dayWheel, 1, 31, today.get(Calendar.DAY_OF_MONTH));
        updateRange();
        return this;
    }

    /**
     * 设置单位
     */
    public void setLabels() {
        yearWheel.setLabel("年");
        monthWheel.setLabel("月");
        dayWheel.setLabel("日");
    }

    public void setOnTimeSelectedChangedListener(OnTimeSelectedChangedListener listener) {
        this.onTimeSelectedChangedListener = listener;
    }

    public String getTime() {
        // valueOf reads the number at each wheel's index, so create must have run; %04d and %02d
        // pad with zeros, so month 3 prints as 03.
        return String.format(Locale.US, "%04d-%02d-%02d 00:00:00", valueOf(yearWheel), valueOf(monthWheel), valueOf(dayWheel));
    }

    /**
     * 年或月变化后，重新限定月份、日期的范围（起始日期到今天）
     */
    private void updateRange() {
        Calendar today = Calendar.getInstance();
        int nowYear = today.get(Calendar.YEAR), nowMonth = today.get(Calendar.MONTH) + 1;
        int year = valueOf(yearWheel);
        int month = valueOf(monthWheel);
        int day = valueOf(dayWheel);

        // Months run from startMonth in the start year up to the current month in the current
        // year, and the old month is clamped into that span; with start month 5, an old choice of
        // 2 in the start year becomes 5.
        int monthFrom = year == startYear ? startMonth : 1;
        int monthTo = year == nowYear ? nowMonth : 12;
        month = Math.max(monthFrom, Math.min(month, monthTo));
        fill(monthWheel, monthFrom, monthTo, month);

        // A cleared calendar set to the first of the chosen month gives that month's real length,
        // so February yields 28 or 29, and fill then clamps the old day.
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, 1);
        // The start day limits only the exact start month, and today's day limits only the current
        // month.
        int dayFrom = (year == startYear && month == startMonth) ? startDay : 1;
        int dayTo = (year == nowYear && month == nowMonth) ? today.get(Calendar.DAY_OF_MONTH)
                : calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        fill(dayWheel, dayFrom, dayTo, day);
    }

    /**
     * Rebuilds the wheel with the values from..to and selects the clamped value as an index: with
     * from 5 and to 12, selected 3 gives index 0 (value 5) and selected 9 gives index 4.
     */
    private void fill(WheelView wheel, int from, int to, int selected) {
        List<Integer> values = new ArrayList<>();
        for (int i = from; i <= to; i++) {
            values.add(i);
        }
        // setAdapter resets the index to 0, so setCurrentItem has to come after it.
        wheel.setAdapter(new ArrayWheelAdapter<>(values));
        wheel.setCurrentItem(Math.max(from, Math.min(selected, to)) - from);
    }

    private int valueOf(WheelView wheel) {
        // The items are the Integers added by fill, so the cast holds for every wheel filled in
        // this class.
        return (Integer) wheel.getAdapter().getItem(wheel.getCurrentItem());
    }
}
