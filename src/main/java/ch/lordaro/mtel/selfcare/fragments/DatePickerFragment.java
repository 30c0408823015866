/*
 * Shows a date picker dialog preset from an argument string in dd.MM.yyyy form and returns the
 * chosen date in that same form. The caller must supply arguments with TAG and PARAM_DATE and
 * register a DateHistoryInterface through setInterfce. On selection the listener is reset, then
 * given the tag and the date string.
 */
package ch.lordaro.mtel.selfcare.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.widget.DatePicker;

import ch.lordaro.mtel.selfcare.R;
import ch.lordaro.mtel.selfcare.interfaces.DateHistoryInterface;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    private DateHistoryInterface dhInterface;
    private String param_date;

    private String dailogTAG;

    public void setInterfce(DateHistoryInterface dhInterface) {
        this.dhInterface = dhInterface;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Fixed default date, used when no PARAM_DATE (dd.MM.yyyy) is given
        int year = 2015;
        int month = 1;
        int day = 1;

        // getArguments() must be non-null, so the fragment has to be created with setArguments.
        // TAG is handed back to setDates, so the receiver can tell which dialog answered.
        dailogTAG = getArguments().getString("TAG");
        param_date = getArguments().getString("PARAM_DATE");


        // The fixed substring positions assume exactly dd.MM.yyyy. For example, "07.03.2021" gives
        // day 7, month 3 and year 2021.
        if (param_date != null && param_date.length() > 0) {
            day = Integer.valueOf(param_date.substring(0, 2));
            month = Integer.valueOf(param_date.substring(3, 5));
            year = Integer.valueOf(param_date.substring(6, 10));
        }


        // DatePickerDialog counts months from zero, so March (3) is passed as 2.
        return new DatePickerDialog(getActivity(), R.style.DialogTheme, this, year, month - 1, day);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // Do something with the date chosen by the user

        String dayS = String.format("%02d", day); //za str dolzino 2 pisati devico (1. trak., 2. v 1. tr. stavek)
        String monthS = String.format("%02d", (month + 1)); //za str dolzino 2 pisati devico (1. trak., 2. v 1. tr. stavek)
        String yearS =  year + "";
        // The picker reports a zero-based month, hence month + 1. For example, day 5, month 0 and
        // year 2021 become "05.01.2021", the same format onCreateDialog parses.
        param_date = dayS + "." + monthS + "." + yearS;

        Log.d("DTag", "selected date: " + param_date);

        if (dhInterface != null) {
            // resetDataSet runs before setDates, so the receiver clears old results before it
            // handles the new date.
            dhInterface.resetDataSet();
            dhInterface.setDates(dailogTAG, param_date);
        }
    }

    /**
     * Drops the listener, so a later date selection reaches no callback.
     */
    public void releaseDatePicker() {
        dhInterface = null;
    }

}
