package au.com.belverex.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.NumberPicker;

import au.com.belverex.R;
import au.com.belverex.type.CalendarMonth;
import au.com.belverex.type.EventFilterTime;
import au.com.belverex.ui.adapters.FilterEventsTimeAdapter;
import au.com.belverex.utils.GAManager;

import java.util.Calendar;

/**
 * 
 * Events time activity.  Custom view to enable selecting Calendar month
 *
 */
public class FilterEventsTimeActivity extends GABaseActivity {

	private static final String TAG = "ChooseEventsTime";
	
	/**
	 * This default stays only when the intent has no extras. Otherwise the value comes from
	 * EventFilterTime.getType.
	 */
	private EventFilterTime eventFilterTime = EventFilterTime.NEXT_30_DAYS;
	private CalendarMonth calendarMonth = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.simple_list_view);
		
		setupActionBar();
		
		// This must run before initialise, because the adapter takes the time and month when it is
		// constructed.
		intentActivity();
		
		initialise();
		
	}

	@Override
	protected void resumeLastOperation() {
		//no operation
	}

	private void setupActionBar() {
		
		// Show the Up button in the action bar.
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		
		setTitle("Time");
	}
	
	
	private void intentActivity() {
		Intent intent = getIntent();
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				String selectedOption = extras.getString("param_select_option");
				String monthId = extras.getString("param_month");
				
				//set event filter time value
				eventFilterTime = EventFilterTime.getType(selectedOption);
				
				//set month value
				calendarMonth = CalendarMonth.getType(monthId);
			}
		}
	}
	
	private void initialise() {
		//setup adapter source of data
		final FilterEventsTimeAdapter filterEventsTimeAdapter = new FilterEventsTimeAdapter(this, 
				eventFilterTime, calendarMonth);
		
		//Layout View
		ListView listView = (ListView) findViewById(R.id.listView);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setAdapter(filterEventsTimeAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(
							AdapterView<?> parent, 
							View view, 
							int position,
							long id) {
						
						EventFilterTime filterTime = filterEventsTimeAdapter.getItem(position);
						// A specific month needs a second step, so the picker opens and the result
						// is sent only after a month is chosen.
						if (filterTime == EventFilterTime.SPECIFIC_MONTH) {
							Log.d(TAG, "Choose month");
							showMonthPickerDialog();
						}
						else {
							//return result to activity
							returnResultToActivity(filterTime, null);
						}
					}
				}
			);
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			Log.d(TAG, "go home!");
			intentCloseActivity();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	

	/**
	 * Month Selected 
	 * @param monthNumber zero-based month index
	 */
	private void monthSelected(int monthNumber) {
		
		//get calendar month instance
		CalendarMonth confirmCalendarMonth = CalendarMonth.getType(monthNumber);

		//return result to activity
		returnResultToActivity(EventFilterTime.SPECIFIC_MONTH, confirmCalendarMonth);
	}
	
	/**
	 * Cancel return result to calling activity
	 */
	private void intentCloseActivity() {
		// cancel action, don't return any result codes
		
		setResult(RESULT_CANCELED);
		
		finish();
	
	}

	private void returnResultToActivity(EventFilterTime filterTime, 
			CalendarMonth calendarMonth) {
		
		//send google analytics data
		String screenName = getString(R.string.GA_SCREEN_EVENTS_TIME_FILTER);
		GAManager.getInstance().sendEvent(this, 
				R.string.GA_CATEGORY_EVENTS_FILTERING, 
				R.string.GA_ACTION_TIME_FILTER_SELECTED, 
				filterTime.getName(), screenName);

		String filterTimeCode = filterTime.getFilterCode();
		// param_month is null for every option except a specific month.
		String monthId = calendarMonth != null ? calendarMonth.getId() : null;
		
		//intent result
		Intent result = new Intent();
		result.putExtra("param_select_option", filterTimeCode);
		result.putExtra("param_month", monthId);
		setResult(RESULT_OK, result);

		//end activity
		finish();
	}
	
	private void showMonthPickerDialog() {
		// Get the layout inflater
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = getLayoutInflater();

		final View dialogView = inflater.inflate(R.layout.date_picker_dialog, null);
		final NumberPicker monthPicker = (NumberPicker) dialogView.findViewById(R.id.picker_month);
		
		monthPicker.setDisplayedValues(CalendarMonth.getValues());
		// The picker is one-based, 1 to 12. CalendarMonth.getValues must supply at least 12 labels
		// for this range.
		monthPicker.setMinValue(1);
		monthPicker.setMaxValue(12);
		monthPicker.setValue(getSelectMonthPicker());

		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		builder.setView(dialogView)
		// Add action buttons
		.setPositiveButton(R.string.SELECT, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
					//zero-based month index
					int monthNumber = monthPicker.getValue() - 1;
					dialog.dismiss();
					monthSelected(monthNumber);
				}
			})
			.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Cancel only closes the dialog; the time list stays open with no result set.
					dialog.cancel();
				}
			});

		AlertDialog alertDialog = builder.create();
		alertDialog.show();		
	}

	private int getSelectMonthPicker() {
		int month = 0;
		if(calendarMonth != null){
			// Assumes CalendarMonth constants are declared in month order starting at 0.
			month = calendarMonth.ordinal();
		}
		else{
			Calendar calendar = Calendar.getInstance();
			// Calendar.MONTH is zero-based (January is 0), the same scale as the ordinal above.
			month = calendar.get(Calendar.MONTH);
		}
		// Shifts to the picker's one-based range, e.g. 0 becomes 1 and 11 becomes 12.
		return month + 1; // return month number
	}

}
