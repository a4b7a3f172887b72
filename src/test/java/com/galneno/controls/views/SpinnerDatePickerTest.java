/*
 * Drives the spinner and date picker views under Robolectric by dispatching touches and clicks,
 * then reads the views they build. The spinner part reaches into each spinner's dialog through
 * spinnerBox, which relies on the list and select button sitting inside the first child of the
 * first child of the dialog's content view. The date picker part reads fixed ids for the month
 * label, the year label and the day cells. Each test's pickers report into one shared list or
 * array, so the assertions check the order in which selections arrived.
 */
package com.galneno.controls.views;

import static com.galneno.controls.UiTestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.galneno.controls.R;
import com.galneno.controls.objects.SpinnerItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** L26: nvkSpinner in single and multi select, nvkDatePicker from XML and from code. */
@RunWith(RobolectricTestRunner.class)
public class SpinnerDatePickerTest {

    /** The spinner's dialog box: its list, then its select button. */
    private static ViewGroup spinnerBox() {
        // The latest dialog must still be showing; otherwise the box read below would belong to a
        // dialog already closed.
        Dialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        // This goes three levels down from android.R.id.content: its first child, then that
        // child's first child. The casts throw ClassCastException if the dialog's layout takes
        // another shape.
        return (ViewGroup) ((ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    @Test
    public void spinnerSelectsOneOrMany() {
        Activity activity = activity();
        List<String> picked = new ArrayList<>();
        nvkSpinner single = new nvkSpinner(activity);
        // Both spinners append the text of each reported item to the same picked list, so later
        // assertions see the single spinner's picks before the multi spinner's.
        single.setItems(new String[]{"one", "two"}, items -> { for (SpinnerItem i : items) picked.add(i.text.toString()); });
        // Built in code, it opens on a tap as one from XML does.
        activity.setContentView(single);
        // Down and up share downTime t, with the up 10 ms later at the same (5, 5) point, so
        // together they form one tap rather than a press and move.
        long t = SystemClock.uptimeMillis();
        single.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        single.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 5, 5, 0));
        // Running the main looper for 100 ms lets the posted click run and the dialog be built
        // before it is read.
        idle(100);
        ListView list = (ListView) spinnerBox().getChildAt(0);
        // getView builds a fresh row for position 1, "two". In single-select mode a click on it
        // reports that item at once and closes the dialog, as the next two assertions check.
        list.getAdapter().getView(1, null, list).performClick();
        assertEquals("[two]", picked.toString());
        assertFalse(latestDialog().isShowing());

        // isMultiSelect is given only through the attribute set, as an XML layout would give it.
        nvkSpinner multi = new nvkSpinner(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.isMultiSelect, "true").build());
        List<SpinnerItem> items = Arrays.asList(new SpinnerItem("a", "a", false, 0), new SpinnerItem("b", "b", false, 1));
        multi.setItems(items, selected -> { for (SpinnerItem i : selected) picked.add(i.text.toString()); });
        // Unlike the single spinner, this one is opened by performClick, and its box is read with
        // no idle in between.
        multi.performClick();
        list = (ListView) spinnerBox().getChildAt(0);
        ((ViewGroup) list.getAdapter().getView(0, null, list)).getChildAt(1).performClick();
        // The box's child 1 is the select button; the click above on child 1 of row 0 checked item
        // "a".
        TextView select = (TextView) spinnerBox().getChildAt(1);
        assertEquals(View.VISIBLE, select.getVisibility());
        assertEquals("OK", select.getText().toString());
        select.performClick();
        assertFalse(latestDialog().isShowing());
        // The selection is read straight from the caller's own SpinnerItem list, so the click
        // changed isSelected on those same objects.
        assertTrue(items.get(0).isSelected);
        assertFalse(items.get(1).isSelected);
        // The select button reports the checked items.
        assertEquals("[two, a]", picked.toString());
    }

    @Test
    public void datePickerShowsAndSelectsDates() {
        Activity activity = activity();
        nvkDatePicker xml = new nvkDatePicker(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.selectedYear, "2024").addAttribute(R.attr.selectedMonth, "1").addAttribute(R.attr.selectedDay, "1").build());
        // selectedMonth counts from zero: the attribute value 1 gives the second month's name.
        assertEquals("February", ((TextView) xml.findViewById(R.id.datepicker_month)).getText().toString());
        assertEquals("2024", ((TextView) xml.findViewById(R.id.datepicker_year)).getText().toString());
        // 1 February 2024 is a Thursday, cell 41, and selected.
        assertTrue(xml.findViewById(R.id.datepicker_days_41).hasOnClickListeners());

        // DisplayMonths swaps the day grid for a month grid. Its rows' children are summed so that
        // twelve month cells are found however many rows hold them.
        xml.DisplayMonths();
        ViewGroup months = xml.findViewById(R.id.datepicker_display_months);
        int cells = 0;
        for (int i = 0; i < months.getChildCount(); i++) cells += ((ViewGroup) months.getChildAt(i)).getChildCount();
        assertEquals(12, cells);
        // withText finds the month cell labelled "Mar" under the months grid, and clicking it
        // switches the day grid back to that month.
        withText(months, "Mar").performClick();
        // March starts on a Friday: cell 41 now shows 29 February, greyed, neither selected nor clickable.
        TextView leading = xml.findViewById(R.id.datepicker_days_41);
        assertEquals("29", leading.getText().toString());
        assertFalse(leading.hasOnClickListeners());
        // A ColorDrawable with TRANSPARENT colour marks the cell as unselected; the cast fails if
        // the background is any other drawable type.
        assertEquals(android.graphics.Color.TRANSPARENT, ((android.graphics.drawable.ColorDrawable) leading.getBackground()).getColor());

        nvkDatePicker code = new nvkDatePicker(activity);
        // Fields are set directly rather than through attributes, and SetLocale then refreshes the
        // labels, so the month name reads in German.
        code.selectedYear = 2024;
        code.selectedMonth = 1;
        code.selectedDay = 1;
        code.SetLocale(Locale.GERMAN);
        assertEquals("Februar", ((TextView) code.findViewById(R.id.datepicker_month)).getText().toString());
        String[] picked = new String[1];
        // The listener ignores its other arguments; the one-slot array lets the lambda store the
        // date string it receives.
        code.dateSelectedListener = (millis, date, day, month, year) -> picked[0] = date;
        withText(code.findViewById(R.id.datepicker_display_days), "15").performClick();
        // The date string is day, month and year joined by dashes, with the day and month padded
        // to two digits.
        assertEquals("15-02-2024", picked[0]);
    }
}
