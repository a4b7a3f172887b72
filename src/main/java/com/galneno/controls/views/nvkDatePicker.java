/*
 * Builds a calendar view that switches between three panels inflated from one layout: a
 * Monday-first grid of days, a grid of twelve months, and a grid of nine years around the selected
 * year. The public selectedYear, selectedMonth and selectedDay fields are the shared state, and
 * each Create method copies them into calendar before it redraws its panel. Tapping the month or
 * year title opens the matching panel. Picking a month or year clamps the day and returns to the
 * days grid, and tapping a day moves the highlight and reports the date to dateSelectedListener.
 * Cell widths are set in a posted task, once a measured width is normally available.
 */
package com.galneno.controls.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galneno.controls.R;
import com.galneno.controls.interfaces.CommonViewInterface;
import com.galneno.controls.statics.Metrics;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

@SuppressWarnings("FieldCanBeLocal")
public class nvkDatePicker extends RelativeLayout implements CommonViewInterface {
    /**
     * When true, a touch-down inside the picker asks the parent to stop intercepting the rest of
     * the gesture; see onInterceptTouchEvent. It is read from the disallowParentsTouchEvents
     * attribute.
     */
    public boolean DisallowParentsTouchEvents = false;
    /**
     * Short weekday names from DateFormatSymbols. They are looked up by Calendar day constants
     * rather than by position, so the header can be ordered Monday first.
     */
    private String[] dayNames; // SUNDAY .. SATURDAY

    /**
     * Names the three panels. Display makes exactly the one passed visible and sets the other two
     * to GONE.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private enum DATEPICKER_DISPLAY {
        DAYS,
        MONTHS,
        YEARS
    }

    /**
     * Package name passed to Resources.getIdentifier so the numbered cell ids can be resolved from
     * built strings.
     */
    private String packageName;
    /**
     * Colors are read only while a panel is being drawn, so changing them in code takes effect on
     * the next redraw, not on cells already shown.
     */
    public int textColor = Color.BLACK;
    public int backColor = Color.WHITE;
    public int selectedTextColor = Color.WHITE;
    public int selectedBackColor = Color.parseColor("#0099CC");
    public int disabledTextColor = Color.parseColor("#88888888");
    /**
     * When true, any day, month or year whose computed instant is earlier than calToday is drawn
     * in disabledTextColor and gets no click listener.
     */
    public boolean disablePreviousDates = false;
    /**
     * Defaults to true, which keeps the child views on detach. When false, onDetachedFromWindow
     * calls ForceDestroy.
     */
    public boolean keep_contents = true;
    /**
     * Selection state, with selectedMonth zero-based as in Calendar.MONTH. Every redraw copies
     * these into calendar, so assigning them and then calling DisplayDays moves the selection.
     */
    public int selectedYear, selectedMonth, selectedDay;
    public DateSelectedListener dateSelectedListener;
    /**
     * Captured once in initializeLayout from calToday. The years panel uses todayMonth and
     * todayDay for its enabled test.
     */
    private int todayYear, todayMonth, todayDay;
    /**
     * Grid width after the posted layout task, raised to mimimumWidth (DIPS_60 + DIPS_200) when
     * the measured width is smaller.
     */
    private int measuredWidth;
    private int mimimumWidth;
    private int daysTopBottomPadding;
    private RelativeLayout viewDays;
    private LinearLayout viewMonths;
    private LinearLayout viewYears;
    private TextView viewMonth, viewYear;
    /**
     * One seventh of measuredWidth, applied to every header and day cell so that seven columns
     * fill a row. Integer division drops the remainder: 845 / 7 gives 120, leaving 5 pixels
     * unused.
     */
    private int widthSeventh;
    /**
     * calendar holds the selected date and drives highlighting. calToday is the moment the picker
     * was constructed and is the bound used by disablePreviousDates.
     */
    private final Calendar calendar = Calendar.getInstance();
    private final Calendar calToday = Calendar.getInstance();
    private Context context;
    private Locale locale = Locale.getDefault();

    /**
     * Reads no attributes and inflates no layout. The child views are created only by
     * initializeLayout, which the other constructors and SetLocale call.
     */
    public nvkDatePicker(Context context) {
        super(context);
        this.context = context;
    }

    public nvkDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initializeProperties(context, attrs);
    }

    public nvkDatePicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initializeProperties(context, attrs);
    }
    /**
     * Short names label the months panel and full names label the month title. Both arrays are
     * indexed by zero-based month.
     */
    private String[] monthNames, monthFullNames;

    /**
     * Unset attributes fall back to the current date and to the field defaults. The TypedArray is
     * recycled before the layout is built.
     */
    private void initializeProperties(Context context, AttributeSet attrs) {
        //Initialize Attributes
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.nvkDatePicker);
        DisallowParentsTouchEvents = typedArray.getBoolean(R.styleable.nvkDatePicker_disallowParentsTouchEvents, DisallowParentsTouchEvents);

        selectedYear = typedArray.getInt(R.styleable.nvkDatePicker_selectedYear, calendar.get(Calendar.YEAR));
        selectedMonth = typedArray.getInt(R.styleable.nvkDatePicker_selectedMonth, calendar.get(Calendar.MONTH));
        selectedDay = typedArray.getInt(R.styleable.nvkDatePicker_selectedDay, calendar.get(Calendar.DAY_OF_MONTH));

        textColor = typedArray.getInt(R.styleable.nvkDatePicker_textColor, textColor);
        backColor = typedArray.getInt(R.styleable.nvkDatePicker_backColor, backColor);
        selectedTextColor = typedArray.getInt(R.styleable.nvkDatePicker_selectedTextColor, selectedTextColor);
        selectedBackColor = typedArray.getInt(R.styleable.nvkDatePicker_selectedBackColor, selectedBackColor);
        disabledTextColor = typedArray.getInt(R.styleable.nvkDatePicker_disabledTextColor, disabledTextColor);

        disablePreviousDates = typedArray.getBoolean(R.styleable.nvkDatePicker_disablePreviousDates, disablePreviousDates);
        typedArray.recycle();
        initializeLayout();
    }

    private void initializeLayout() {
        // Clears the children left by any earlier build, so SetLocale can call this again without
        // stacking a second inflated layout.
        removeAllViews();
        packageName = context.getPackageName();
        inflate(context, R.layout.date_picker, this); // we set the layout from xml

        Metrics.getDisplayMetrics();
        setMinimumWidth(mimimumWidth = Metrics.DIPS_60 + Metrics.DIPS_200);

        daysTopBottomPadding = Metrics.DIPS_05;

        // Names come from the locale field, so a rebuild after SetLocale relabels the header, the
        // title and the months panel.
        dayNames = new DateFormatSymbols(locale).getShortWeekdays();
        monthNames = new DateFormatSymbols(locale).getShortMonths();
        monthFullNames = new DateFormatSymbols(locale).getMonths();

        viewMonth = findViewById(R.id.datepicker_month);
        viewYear = findViewById(R.id.datepicker_year);
        viewDays = findViewById(R.id.datepicker_display_days);
        viewMonths = findViewById(R.id.datepicker_display_months);
        viewYears = findViewById(R.id.datepicker_display_years);

        // Only a positive year and day and a non-negative month are copied into calendar;
        // otherwise calendar keeps its current date.
        if (selectedYear > 0 && selectedMonth >= 0 && selectedDay > 0) {
            calendar.set(selectedYear, selectedMonth, selectedDay);
        }
        // The week starts on Monday to match the header order set below and the startDay mapping
        // in CreateDaysDisplay.
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calToday.setFirstDayOfWeek(Calendar.MONDAY);

        todayDay = calToday.get(Calendar.DAY_OF_MONTH);
        todayMonth = calToday.get(Calendar.MONTH);
        todayYear = calToday.get(Calendar.YEAR);

        setBackgroundColor(backColor);

        viewMonth.setTextColor(textColor);
        // monthFullNames is indexed directly, so selectedMonth must be in the range 0 to 11 here.
        viewMonth.setText(monthFullNames[selectedMonth]);
        viewMonth.setTag("" + selectedMonth);

        viewYear.setTextColor(textColor);
        viewYear.setText(selectedYear + "");
        viewYear.setTag("" + selectedYear);

        {
            //noinspection ConstantConditions
            ((TextView) viewDays.findViewById(R.id.datepicker_days_mon)).setText(dayNames[Calendar.MONDAY]);
            //noinspection ConstantConditions
            ((TextView) viewDays.findViewById(R.id.datepicker_days_tue)).setText(dayNames[Calendar.TUESDAY]);
            //noinspection ConstantConditions
            ((TextView) viewDays.findViewById(R.id.datepicker_days_wed)).setText(dayNames[Calendar.WEDNESDAY]);
            //noinspection ConstantConditions
            ((TextView) viewDays.findViewById(R.id.datepicker_days_thu)).setText(dayNames[Calendar.THURSDAY]);
            //noinspection ConstantConditions
            ((TextView) viewDays.findViewById(R.id.datepicker_days_fri)).setText(dayNames[Calendar.FRIDAY]);
            //noinspection ConstantConditions
            ((TextView) viewDays.findViewById(R.id.datepicker_days_sat)).setText(dayNames[Calendar.SATURDAY]);
            //noinspection ConstantConditions
            ((TextView) viewDays.findViewById(R.id.datepicker_days_sun)).setText(dayNames[Calendar.SUNDAY]);
        }

        viewMonth.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DisplayMonths();
            }
        });
        viewYear.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DisplayYears();
            }
        });
        // Fills and shows the day grid before any widths are known. The posted task below then
        // resizes the same cells.
        DisplayDays();

        // Runs later on the UI thread, after this method returns, when getMeasuredWidth can report
        // the width the view was laid out with.
        post(new Runnable() {
            @Override
            public void run() {
                measuredWidth = getMeasuredWidth();
                if (measuredWidth < mimimumWidth) {
                    measuredWidth = mimimumWidth;
                    // Widens the view through its own layout params and requests a new layout, so
                    // the grid has room for seven columns of widthSeventh each.
                    getLayoutParams().width = measuredWidth;
                    requestLayout();
                }
                // A 700-pixel view, for example, gives 100-pixel columns.
                widthSeventh = measuredWidth / 7;

                {
                    // Header cells get the same column width as the day cells, so each weekday
                    // label sits above its column.
                    View viewFix = viewDays.findViewById(R.id.datepicker_days_mon);
                    //noinspection ConstantConditions
                    viewFix.getLayoutParams().width = widthSeventh;
                    viewFix.requestLayout();
                }
                {
                    View viewFix = viewDays.findViewById(R.id.datepicker_days_tue);
                    //noinspection ConstantConditions
                    viewFix.getLayoutParams().width = widthSeventh;
                    viewFix.requestLayout();
                }
                {
                    View viewFix = viewDays.findViewById(R.id.datepicker_days_wed);
                    //noinspection ConstantConditions
                    viewFix.getLayoutParams().width = widthSeventh;
                    viewFix.requestLayout();
                }
                {
                    View viewFix = viewDays.findViewById(R.id.datepicker_days_thu);
                    //noinspection ConstantConditions
                    viewFix.getLayoutParams().width = widthSeventh;
                    viewFix.requestLayout();
                }
                {
                    View viewFix = viewDays.findViewById(R.id.datepicker_days_fri);
                    //noinspection ConstantConditions
                    viewFix.getLayoutParams().width = widthSeventh;
                    viewFix.requestLayout();
                }
                {
                    View viewFix = viewDays.findViewById(R.id.datepicker_days_sat);
                    //noinspection ConstantConditions
                    viewFix.getLayoutParams().width = widthSeventh;
                    viewFix.requestLayout();
                }
                {
                    View viewFix = viewDays.findViewById(R.id.datepicker_days_sun);
                    //noinspection ConstantConditions
                    viewFix.getLayoutParams().width = widthSeventh;
                    viewFix.requestLayout();
                }

                // Walks all 42 day cells, six rows by seven columns. Ids are built as
                // datepicker_days_ followed by the column and then the row, so datepicker_days_36
                // is column 3 of row 6.
                for (int r = 1; r <= 6; r++) {
                    for (int c = 1; c <= 7; c++) {
                        int id = context.getResources().getIdentifier("datepicker_days_" + c + r, "id", packageName);
                        View viewFix = viewDays.findViewById(id);
                        //noinspection ConstantConditions
                        viewFix.getLayoutParams().width = widthSeventh;
                        viewFix.requestLayout();
                    }
                }

            }
        });
    }

    /**
     * Refreshes the title row from the selection fields. Display calls it after every panel
     * switch.
     */
    private void UpdateTitleRow() {
        viewMonth.setText(monthFullNames[selectedMonth]);
        viewYear.setText(selectedYear + "");
        viewYear.setTag("" + selectedYear);
    }

    /**
     * Each public Display method rebuilds its panel from the current selection before showing it,
     * so callers can set the selected fields first and then call one of these.
     */
    public void DisplayDays() {
        CreateDaysDisplay();
        Display(DATEPICKER_DISPLAY.DAYS);
    }

    public void DisplayMonths() {
        CreateMonthsDisplay();
        Display(DATEPICKER_DISPLAY.MONTHS);
    }

    public void DisplayYears() {
        CreateYearsDisplay();
        Display(DATEPICKER_DISPLAY.YEARS);
    }

    private void Display(DATEPICKER_DISPLAY display) {
        viewDays.setVisibility(display == DATEPICKER_DISPLAY.DAYS ? VISIBLE : GONE);
        viewMonths.setVisibility(display == DATEPICKER_DISPLAY.MONTHS ? VISIBLE : GONE);
        viewYears.setVisibility(display == DATEPICKER_DISPLAY.YEARS ? VISIBLE : GONE);
        UpdateTitleRow();
    }

    /**
     * Redraws the 42 reused cells of the day grid in place. Two loops fill row 1: first the
     * trailing days of the previous month, then the first days of this month. Rows 2 to 6 hold the
     * 35 days that follow, which can run into the next month.
     */
    @SuppressWarnings("ConstantConditions")
    private void CreateDaysDisplay() {
        if (selectedYear > 0 && selectedMonth >= 0 && selectedDay > 0) {
            calendar.set(selectedYear, selectedMonth, selectedDay);
        }

        // cal is pinned to the first of the selected month, and each cell's date is computed as an
        // offset from it. Its time of day is whatever getInstance returned.
        final Calendar cal = Calendar.getInstance();
        cal.set(selectedYear, selectedMonth, 1);

        // A one-element array, so the click listeners can read and replace the highlighted cell.
        // All listeners built in this pass share it, so each click clears only the cell recorded
        // there.
        final TextView[] viewSelectedDay = {null};
        calendar.setFirstDayOfWeek(Calendar.MONDAY);

        // Converts Calendar's Sunday-first DAY_OF_WEEK into a Monday-first column offset, from
        // Monday 0 to Sunday 6. If the first falls on a Wednesday, startDay is 2 and two days of
        // the previous month lead the row.
        int startDay = 0;
        switch (cal.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.MONDAY:
                startDay = 0;
                break;
            case Calendar.TUESDAY:
                startDay = 1;
                break;
            case Calendar.WEDNESDAY:
                startDay = 2;
                break;
            case Calendar.THURSDAY:
                startDay = 3;
                break;
            case Calendar.FRIDAY:
                startDay = 4;
                break;
            case Calendar.SATURDAY:
                startDay = 5;
                break;
            case Calendar.SUNDAY:
                startDay = 6;
                break;
        }
        Calendar calDay;
        // c counts columns across row 1, and r stays at 1. After the second loop, day holds the
        // day number of the last cell in row 1, which the rows-2-to-6 loop uses as its offset.
        int c = 0, r = 1, day = 0;

        // days of the previous month filling the first row
        for (int i = startDay; i > 0; i--) {
            // With startDay 2, the loop runs with i at 2 and then 1. It writes the second-to-last
            // and last days of the previous month into columns 1 and 2.
            calDay = (Calendar) cal.clone();
            calDay.add(Calendar.DAY_OF_MONTH, -i);

            c++;
            TextView viewDay = viewDays.findViewById(context.getResources().getIdentifier("datepicker_days_" + c + r, "id", packageName));
            viewDay.setTextColor(disabledTextColor);
            int v = daysTopBottomPadding;
            viewDay.setPadding(0, v, 0, v);
            day = calDay.get(Calendar.DAY_OF_MONTH);
            viewDay.setText(day + "");
            viewDay.setBackgroundColor(Color.TRANSPARENT);
            // Previous-month cells never get a listener, but they are still highlighted if they
            // match calendar.
            viewDay.setOnClickListener(null);
            if (isSameDate(calendar, calDay)) { //selected
                viewDay.setTextColor(selectedTextColor);
                viewDay.setBackgroundColor(selectedBackColor);
            }

        }
        // Fills the remaining 7 - startDay columns with days 1 onward. With startDay 2 that puts
        // days 1 to 5 in columns 3 to 7 and leaves day at 5.
        for (int i = 0; i <= 6 - startDay; i++) {
            calDay = (Calendar) cal.clone();
            calDay.add(Calendar.DAY_OF_MONTH, i);

            boolean enabled = true;
            if (disablePreviousDates) {
                if (disablePreviousDates) {
                    if (calDay.getTimeInMillis() < calToday.getTimeInMillis()) {
                        enabled = false;
                    }
                }
            }

            c++;
            TextView viewDay = viewDays.findViewById(context.getResources().getIdentifier("datepicker_days_" + c + r, "id", packageName));
            viewDay.setTextColor(enabled ? textColor : disabledTextColor);
            viewDay.setGravity(Gravity.CENTER);
            int v = daysTopBottomPadding;
            viewDay.setPadding(0, v, 0, v);
            day = calDay.get(Calendar.DAY_OF_MONTH);
            viewDay.setText(day + "");
            //noinspection ResourceAsColor
            viewDay.setBackgroundColor(Color.TRANSPARENT);
            if (isSameDate(calendar, calDay)) { //selected
                viewSelectedDay[0] = viewDay;
                viewDay.setTextColor(selectedTextColor);
                viewDay.setBackgroundColor(selectedBackColor);
            }

            // A row-1 cell gets a listener only when its month matches calendar's month and it is
            // enabled.
            if (calendar.get(Calendar.MONTH) == calDay.get(Calendar.MONTH) && enabled) {
                final Calendar finalCalDate = calDay;
                viewDay.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only the day changes. Month and year stay those of the selection this
                        // grid was built from.
                        selectedDay = finalCalDate.get(Calendar.DAY_OF_MONTH);

                        // Returns the previously recorded cell to textColor and clears its
                        // background before highlighting the tapped one.
                        if (viewSelectedDay[0] != null) {
                            viewSelectedDay[0].setBackgroundResource(0);
                            viewSelectedDay[0].setTextColor(textColor);
                        }
                        viewSelectedDay[0] = viewDay;
                        viewDay.setTextColor(selectedTextColor);
                        viewDay.setBackgroundColor(selectedBackColor);

                        if (dateSelectedListener != null) {
                            // Reports epoch millis, a dd-MM-yyyy string with a one-based month,
                            // and then day, zero-based month and year as ints. Day 5 of month
                            // index 2 gives a string starting 05-03- and a month argument of 2.
                            dateSelectedListener.DateSelected(finalCalDate.getTimeInMillis(),
                                    String.format("%02d", finalCalDate.get(Calendar.DAY_OF_MONTH)) + "-"
                                            + String.format("%02d", finalCalDate.get(Calendar.MONTH) + 1) + "-"
                                            + String.format("%04d", finalCalDate.get(Calendar.YEAR)),
                                    finalCalDate.get(Calendar.DAY_OF_MONTH),
                                    finalCalDate.get(Calendar.MONTH),
                                    finalCalDate.get(Calendar.YEAR));
                        }
                    }
                });
            } else {
                viewDay.setOnClickListener(null);
            }
        }

        // r2 and c2 walk rows 2 to 6 and columns 1 to 7, wrapping to the next row after column 7.
        int r2 = 2, c2 = 0;
        for (int i = 1; i <= 35; i++) {
            c2++;
            if (c2 > 7) {
                c2 = 1;
                r2++;
            }
            Calendar calDate = (Calendar) cal.clone();
            // The offset from the first of the month is the column index, plus the days already
            // shown in row 1, plus one week per row below row 2. With day 5, row 2 column 1 adds 5
            // and shows day 6, and row 6 column 7 adds 6 + 5 + 28 = 39, which lands in the next
            // month.
            calDate.add(Calendar.DAY_OF_MONTH, (c2 - 1) + day + ((r2 - 2) * 7));

            // Cells outside calendar's month start disabled and stay grey with no listener.
            // In-month cells are then tested against calToday.
            boolean enabled = false;
            if (calendar.get(Calendar.MONTH) == calDate.get(Calendar.MONTH)) {
                enabled = true;
                if (disablePreviousDates) {
                    if (disablePreviousDates) {
                        if (calDate.getTimeInMillis() < calToday.getTimeInMillis()) {
                            enabled = false;
                        }
                    }
                }
            }

            TextView viewDay = viewDays.findViewById(context.getResources().getIdentifier("datepicker_days_" + c2 + r2, "id", packageName));
            viewDay.setTextColor(enabled ? textColor : disabledTextColor);
            viewDay.setGravity(Gravity.CENTER);
            int v = daysTopBottomPadding;
            viewDay.setPadding(0, v, 0, v);
            viewDay.setText(calDate.get(Calendar.DAY_OF_MONTH) + "");
            //noinspection ResourceAsColor
            viewDay.setBackgroundColor(Color.TRANSPARENT);
            // The highlight follows calendar, so the selected day is marked wherever it falls in
            // these rows.
            if (isSameDate(calendar, calDate)) { //selected
                viewSelectedDay[0] = viewDay;
                viewDay.setTextColor(selectedTextColor);
                viewDay.setBackgroundColor(selectedBackColor);
            }

            final Calendar finalCalDate = calDate;
            if (enabled) {
                viewDay.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectedDay = finalCalDate.get(Calendar.DAY_OF_MONTH);

                        if (viewSelectedDay[0] != null) {
                            viewSelectedDay[0].setBackgroundResource(0);
                            viewSelectedDay[0].setTextColor(textColor);
                        }
                        viewSelectedDay[0] = viewDay;
                        viewDay.setTextColor(selectedTextColor);
                        viewDay.setBackgroundColor(selectedBackColor);

                        if (dateSelectedListener != null) {
                            dateSelectedListener.DateSelected(finalCalDate.getTimeInMillis(),
                                    String.format("%02d", finalCalDate.get(Calendar.DAY_OF_MONTH)) + "-"
                                            + String.format("%02d", finalCalDate.get(Calendar.MONTH) + 1) + "-"
                                            + String.format("%04d", finalCalDate.get(Calendar.YEAR)),
                                    finalCalDate.get(Calendar.DAY_OF_MONTH),
                                    finalCalDate.get(Calendar.MONTH),
                                    finalCalDate.get(Calendar.YEAR));
                        }
                    }
                });
            } else {
                viewDay.setOnClickListener(null);
            }

        }


    }

    /**
     * Rebuilds the months panel from scratch as three equal-weight rows of four equal-weight
     * cells.
     */
    private void CreateMonthsDisplay() {
        if (selectedYear > 0 && selectedMonth >= 0 && selectedDay > 0) {
            calendar.set(selectedYear, selectedMonth, selectedDay);
        }

        viewMonths.removeAllViews();
        LinearLayout viewRow = null;
        // getShortMonths() has a 13th, empty entry for lunar calendars, so only 12 are shown.
        for (int m = 0; m < 12; m++) {
            Calendar calDate = (Calendar) calendar.clone();
            // Each month is tested with the selected year and day. Calendar's default lenient mode
            // rolls a day past that month's end forward, so day 31 in a 30-day month becomes the
            // 1st of the next month.
            calDate.set(selectedYear, m, selectedDay);

            final int finalMonth = m;

            boolean enabled = true;
            if (disablePreviousDates) {
                if (disablePreviousDates) {
                    if (calDate.getTimeInMillis() < calToday.getTimeInMillis()) {
                        enabled = false;
                    }
                }
            }

            // A new row starts at months 0, 4 and 8. A height of 0 with weight 1 shares the panel
            // height equally among the rows.
            if (m % 4 == 0) {
                viewRow = new LinearLayout(context);
                viewMonths.addView(viewRow, new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        0
                ));
                //noinspection ConstantConditions
                viewRow.setOrientation(LinearLayout.HORIZONTAL);
                //noinspection ConstantConditions
                ((LinearLayout.LayoutParams) viewRow.getLayoutParams()).weight = 1f;
                viewRow.setGravity(Gravity.CENTER);
            }

            //noinspection ConstantConditions
            if (viewRow != null) {
                TextView viewMonth = new TextView(context);
                viewRow.addView(viewMonth, new LinearLayout.LayoutParams(
                        0,
                        LayoutParams.MATCH_PARENT
                ));
                //noinspection ConstantConditions
                ((LinearLayout.LayoutParams) viewMonth.getLayoutParams()).weight = 1f;
                viewMonth.setTextColor(textColor);
                viewMonth.setGravity(Gravity.CENTER);
                viewMonth.setText(monthNames[m] + "");
                viewMonth.setTextColor(enabled ? textColor : disabledTextColor);

                // The selected month is highlighted whether or not it is enabled.
                if (selectedMonth == m) { //selected
                    viewMonth.setTextColor(selectedTextColor);
                    viewMonth.setBackgroundColor(selectedBackColor);
                }
                if (enabled) {
                    viewMonth.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Clamps the day to the new month's length before redrawing, so
                            // selectedDay 31 with a 30-day month becomes 30. This keeps
                            // calendar.set in CreateDaysDisplay from rolling into the following
                            // month.
                            selectedMonth = finalMonth;
                            Calendar cal = (Calendar) calendar.clone();
                            cal.set(selectedYear, selectedMonth, 1);
                            //selected day > month display
                            if (selectedDay > cal.getActualMaximum(Calendar.DAY_OF_MONTH)) {
                                selectedDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
                            }

                            DisplayDays();
                        }
                    });
                } else {
                    viewMonth.setOnClickListener(null);
                }
            }

        }
    }

    /**
     * Shows nine years centred on selectedYear, from selectedYear - 4 to selectedYear + 4, in
     * three rows of three.
     */
    private void CreateYearsDisplay() {
        if (selectedYear > 0 && selectedMonth >= 0 && selectedDay > 0) {
            calendar.set(selectedYear, selectedMonth, selectedDay);
        }

        viewYears.removeAllViews();
        LinearLayout viewRow = null;
        for (int y = 0; y < 9; y++) {
            String yearName = String.valueOf((selectedYear - 4 + y));
            Calendar calDate = (Calendar) calendar.clone();
            // Each year is tested with today's month and day, so with disablePreviousDates set,
            // years before the current one are disabled.
            calDate.set(Integer.valueOf(yearName), todayMonth, todayDay);

            boolean enabled = true;
            if (disablePreviousDates) {
                if (disablePreviousDates) {
                    if (calDate.getTimeInMillis() < calToday.getTimeInMillis()) {
                        enabled = false;
                    }
                }
            }

            // New rows start at indices 0, 3 and 6.
            if (y % 3 == 0) {
                viewRow = new LinearLayout(context);
                viewYears.addView(viewRow, new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        0
                ));
                //noinspection ConstantConditions
                viewRow.setOrientation(LinearLayout.HORIZONTAL);
                //noinspection ConstantConditions
                ((LinearLayout.LayoutParams) viewRow.getLayoutParams()).weight = 1f;
                viewRow.setGravity(Gravity.CENTER);
            }

            //noinspection ConstantConditions
            if (viewRow != null) {
                TextView viewYear = new TextView(context);
                viewRow.addView(viewYear, new LinearLayout.LayoutParams(
                        0,
                        LayoutParams.MATCH_PARENT
                ));
                //noinspection ConstantConditions
                ((LinearLayout.LayoutParams) viewYear.getLayoutParams()).weight = 1f;
                viewYear.setTextColor(textColor);
                viewYear.setGravity(Gravity.CENTER);
                viewYear.setText(yearName + "");
                viewYear.setTextColor(enabled ? textColor : disabledTextColor);

                final int finalYear = Integer.valueOf(yearName);
                if (selectedYear == finalYear) { //selected
                    viewYear.setTextColor(selectedTextColor);
                    viewYear.setBackgroundColor(selectedBackColor);
                }

                if (enabled) {
                    viewYear.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Uses the same clamping as the months panel: selectedDay 29 in month
                            // index 1 becomes 28 when the chosen year's second month has 28 days.
                            selectedYear = finalYear;
                            Calendar cal = (Calendar) calendar.clone();
                            cal.set(selectedYear, selectedMonth, 1);
                            //selected day > month display
                            if (selectedDay > cal.getActualMaximum(Calendar.DAY_OF_MONTH)) {
                                selectedDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
                            }

                            DisplayDays();
                        }
                    });
                } else {
                    viewYear.setOnClickListener(null);
                }
            }

        }
    }


    /**
     * Never intercepts, so touches always reach the cells. It only asks the parent to leave the
     * gesture alone.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Acts only on ACTION_DOWN. The disallow request holds for the rest of that gesture, and
        // ViewGroup resets it when the gesture ends.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (DisallowParentsTouchEvents) {
                ViewParent p = getParent();
                if (p != null) {
                    p.requestDisallowInterceptTouchEvent(true);
                }
            }
        }

        return false;
    }

    /**
     * Compares calendar fields only and ignores time of day, so two instants hours apart on the
     * same date match.
     */
    private boolean isSameDate(Calendar calDate1, Calendar calDate2) {
        return calDate1.get(Calendar.DAY_OF_MONTH) == calDate2.get(Calendar.DAY_OF_MONTH) &&
                calDate1.get(Calendar.MONTH) == calDate2.get(Calendar.MONTH) &&
                calDate1.get(Calendar.YEAR) == calDate2.get(Calendar.YEAR);
    }

    /**
     * Rebuilds the whole layout in the new locale. initializeLayout re-reads the names, re-adds
     * the listeners and posts the width task again.
     */
    public void SetLocale(Locale target) {
        locale = target;
        initializeLayout();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (keep_contents) return;
        ForceDestroy();
    }

    /**
     * Drops the listener, the context and the child view references, then removes all children and
     * swallows any failure from that. The Create and Display methods dereference these fields, so
     * none of them may run after this.
     */
    @Override
    public void ForceDestroy() {
        dateSelectedListener = null;
        context = null;

        viewMonths = null;
        viewYears = null;
        viewDays = null;
        viewMonth = null;
        viewYear = null;

        try {
            removeAllViews();
        } catch (Exception ignore) {
        }
    }

    /**
     * Callback for a tapped day. The month argument is zero-based, while the month in the date
     * string is one-based.
     */
    public interface DateSelectedListener {
        void DateSelected(long millis, String date, int day, int month, int year);
    }
}
