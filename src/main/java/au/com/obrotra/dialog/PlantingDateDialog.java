/*
 * Lets the user pick a planting date on three wheels, starting from the Date passed in as the
 * argument, and returns it to the target fragment through onActivityResult with a "date" extra, or
 * RESULT_CANCELED with no intent. The year wheel covers five years, from three years back to next
 * year, and save rejects impossible dates with an error message while keeping the dialog open.
 */
package au.com.obrotra.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import au.com.obrotra.R;

import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/**
 * 'Planting date' dialog
 */
public class PlantingDateDialog extends BaseDialog<Date> implements View.OnClickListener {

    private WheelView dayWheel, monthWheel, yearWheel;
    private Calendar cal = Calendar.getInstance();
    /**
     * The year range is fixed when the dialog is created; wheel index i maps to thisYear + i - 3.
     */
    private int thisYear = Calendar.getInstance().get(Calendar.YEAR);

    public PlantingDateDialog() {
        super(R.layout.dialog_date);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        dayWheel = (WheelView) view.findViewById(R.id.wheel_day);
        monthWheel = (WheelView) view.findViewById(R.id.wheel_month);
        yearWheel = (WheelView) view.findViewById(R.id.wheel_year);
        Integer[] year = new Integer[5];
        // getMonths has a 13th, blank entry for calendars with 13 months; the wheel shows 12.
        String[] month = Arrays.copyOf(new DateFormatSymbols().getMonths(), 12);
        Integer[] day = new Integer[31];
        for (int i = 0; i < year.length; i++)
            year[i] = thisYear + i - 3;
        for (int i = 0; i < day.length; i++)
            day[i] = i + 1;
        dayWheel.setViewAdapter(new ArrayWheelAdapter<>(getActivity(), day));
        monthWheel.setViewAdapter(new ArrayWheelAdapter<>(getActivity(), month));
        yearWheel.setViewAdapter(new ArrayWheelAdapter<>(getActivity(), year));
        // The argument must be set; a date two years back selects year index 1, and day 5 selects
        // day index 4.
        cal.setTime(getArgs());
        dayWheel.setCurrentItem(cal.get(Calendar.DAY_OF_MONTH) - 1);
        monthWheel.setCurrentItem(cal.get(Calendar.MONTH));
        yearWheel.setCurrentItem(cal.get(Calendar.YEAR) - thisYear + 3);
        view.findViewById(R.id.btn_save).setOnClickListener(this);
        view.findViewById(R.id.btn_cancel).setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_cancel:
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
                dismiss();
                break;
            case R.id.btn_save:
                try {
                    // clear drops the time of day and any fields left from the argument date, so
                    // the result is midnight on the chosen day.
                    cal.clear();
                    // strict, so that days past the month's end are rejected instead of rolled over
                    cal.setLenient(false);
                    cal.set(thisYear + yearWheel.getCurrentItem() - 3, monthWheel.getCurrentItem(), dayWheel.getCurrentItem() + 1);
                    // With the calendar strict, an impossible pick such as day 31 in a 30-day
                    // month makes getTime throw, which lands in the catch before any result is
                    // sent.
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, new Intent().putExtra("date", cal.getTime()));
                    dismiss();
                } catch (Throwable th) {
                    MessageDialog.show(getBaseActivity(), "Please select a valid date", "Error");
                }
        }
    }


}
