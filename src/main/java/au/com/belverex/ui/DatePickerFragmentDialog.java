/*
 * Dialog fragment showing a date picker that opens on today's date and reports the chosen date to
 * the listener given through setOnDateSetListener, which must be set before the dialog is created.
 */
package au.com.belverex.ui;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import java.util.Calendar;

public class DatePickerFragmentDialog extends DialogFragment {
  private DatePickerDialog.OnDateSetListener mListener;

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    final Calendar c = Calendar.getInstance();
    int year = c.get(Calendar.YEAR);
    // Calendar.MONTH is zero-based, the same as the month DatePickerDialog takes.
    int month = c.get(Calendar.MONTH);
    int day = c.get(Calendar.DAY_OF_MONTH);

    return new DatePickerDialog(getActivity(), mListener, year, month, day);
  }

  public void setOnDateSetListener(DatePickerDialog.OnDateSetListener listener) {
    mListener = listener;
  }
}
