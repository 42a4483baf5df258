/*
 * Feeds a list view with event rows, each showing a type banner, title, cover image, category,
 * address, time range, a today marker, a time-group header, a group or organisation name and a
 * going toggle. Rows are built once and then rebound through a ViewHolder kept in the row's tag.
 * Tapping the toggle recovers the row index from a hidden position text, dims the button and sends
 * the new attendance through EventHandler.attendEvent; on success, while the fragment is still
 * active, it updates the item's local attendee status and redraws. At construction the adapter
 * registers on the default EventBus, and onEventMainThread copies attendees from EventUpdatedEvent
 * into items with the same id.
 */
package au.com.belverex.ui.adapters;

import android.app.Activity;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import au.com.belverex.R;
import au.com.belverex.api.data.Data;
import au.com.belverex.api.data.EventAttendeesData;
import au.com.belverex.api.data.EventData;
import au.com.belverex.api.data.account.AccountBasicsData;
import au.com.belverex.api.handlers.ApiCallback;
import au.com.belverex.api.handlers.EventHandler;
import au.com.belverex.events.EventUpdatedEvent;
import au.com.belverex.storage.Preferences;
import au.com.belverex.ui.BasicErrorHandler;
import au.com.belverex.ui.GABaseFragment;
import au.com.belverex.utils.CustomDate;
import au.com.belverex.utils.CustomDateInterval;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EventsAdapter extends BaseAdapter {
    /**
     * Checked with isActive() in every API callback, so a reply that arrives after the fragment is
     * gone touches no views.
     */
    private final GABaseFragment baseFragment;

	private final Activity context;
	/**
	 * Null until setData or addAll is called; getCount and getItem treat null as an empty list.
	 */
	private ArrayList<EventData> items = null;
    /**
     * Reloaded from Preferences on each getView, then read by the click handlers and API callbacks
     * to look up the current user's attendance.
     */
    private String userAccountId;
	private static final String TAG = "EventsAdapter";
    /**
     * Read once in the constructor; its timezone is used to format every start and end time.
     */
    private final AccountBasicsData accountBasicData;

	/**
	 * Caches the findViewById lookups of one row so a recycled row is rebound without searching
	 * its views again.
	 */
	static class ViewHolder {
        public LinearLayout postTypeLayout;
        public ImageView postTypeImageView;
        public TextView eventTypeTitle;
		public TextView text;
		public ImageView image;
		public TextView textViewLocation;
		public TextView textViewTime;
        public TextView textViewTimeToday;
		public TextView textViewCategory;
		public TextView textPosition;
		public TextView saveEventButton;
		public TextView eventSavedButton;
        public LinearLayout layoutHeaderTime;
        public TextView textHeaderTime;
        public TextView eventTypeLabel;
        public TextView eventTypeName;
	}

	public EventsAdapter(GABaseFragment baseFragment, Activity context){
		super();
		this.baseFragment = baseFragment;
		this.context = context;
        // Registering here is what routes EventUpdatedEvent posts to onEventMainThread.
        EventBus.getDefault().register(this);
		accountBasicData = Preferences.getUserAccount(context);
	}
	
	public void setData(ArrayList<EventData> data){
		// Stores the caller's list object itself, so a later addAll appends into that same list.
		this.items = data;
		notifyDataSetChanged();
	}

	public void addAll(ArrayList<EventData> list){
		// With no list yet, addAll falls back to setData and adopts the given list.
		if (items != null) {
			this.items.addAll(list);
			notifyDataSetChanged();
		} else {
			setData(list);
		}
	}

	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public EventData getItem(int position) {
		// Returns null rather than throwing when there is no data or the position is past the end.
		return items != null && items.size() > position ? items.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

        userAccountId = Preferences.getUserAccount(this.context).getId();

        View rowView = convertView;
		// A row is inflated and its holder built only when the list gives no recycled view;
		// otherwise the existing holder is reused.
		if(rowView == null){
			LayoutInflater inflater = context.getLayoutInflater();
			rowView = inflater.inflate(R.layout.event_list_item, null);
			// configure view holder
			ViewHolder viewHolder = new ViewHolder();

            viewHolder.postTypeLayout = (LinearLayout) rowView.findViewById(R.id.postTypeLayout);
            viewHolder.postTypeImageView = (ImageView) rowView.findViewById(R.id.postTypeImageView);
            viewHolder.eventTypeTitle = (TextView) rowView.findViewById(R.id.eventTypeTitle);

			viewHolder.text = (TextView) rowView.findViewById(R.id.textTitle);
			viewHolder.image = (ImageView) rowView.findViewById(R.id.imageView1);
			viewHolder.textViewLocation = (TextView) rowView.findViewById(R.id.textEventLocation);
			viewHolder.textViewCategory = (TextView) rowView.findViewById(R.id.textCategory);
			viewHolder.textViewTime = (TextView) rowView.findViewById(R.id.textTime);
            viewHolder.textViewTimeToday = (TextView) rowView.findViewById(R.id.textTimeToday);
			viewHolder.eventSavedButton = (TextView) rowView.findViewById(R.id.eventSavedButton);
			viewHolder.saveEventButton = (TextView) rowView.findViewById(R.id.saveEventButton);
			viewHolder.textPosition = (TextView) rowView.findViewById(R.id.textIdPosition);
            viewHolder.layoutHeaderTime = (LinearLayout) rowView.findViewById(R.id.layoutHeaderTime);
            viewHolder.textHeaderTime = (TextView) rowView.findViewById(R.id.textHeaderTime);
            viewHolder.eventTypeLabel = (TextView) rowView.findViewById(R.id.eventTypeLabel);
            viewHolder.eventTypeName = (TextView) rowView.findViewById(R.id.eventTypeName);
			rowView.setTag(viewHolder);
		}

		// fill data
		ViewHolder holder = (ViewHolder) rowView.getTag();
		EventData item = items.get(position);

        Log.d(TAG, "item.getTypeEnum() :" + item.getTypeEnum());

        // Only organisation and group events get the banner; every other type hides it, so a
        // recycled row never keeps an old banner.
        if(item.getTypeEnum() == EventData.EventType.ORGANISATION_EVENT) {
            holder.postTypeLayout.setVisibility(View.VISIBLE);
            holder.postTypeImageView.setBackgroundResource(R.drawable.ic_organisation);
            holder.eventTypeTitle.setText("ORGANISATION EVENT");
        } else if(item.getTypeEnum() == EventData.EventType.GROUP_EVENT) {
            holder.postTypeLayout.setVisibility(View.VISIBLE);
            holder.postTypeImageView.setBackgroundResource(R.drawable.ic_group);
            holder.eventTypeTitle.setText("GROUP EVENT");
        } else {
            holder.postTypeLayout.setVisibility(View.GONE);
        }

		holder.text.setText(Html.fromHtml(item.getName()));
        // With no cover photo, any pending Picasso load for this ImageView is cancelled and the
        // image cleared, so a load started for an earlier row cannot land here.
        if(item.getCoverPhoto() != null) {
            Picasso.with(this.context).load(item.getCoverPhoto()).into(holder.image);
        } else {
            Picasso.with(this.context).cancelRequest(holder.image);
            holder.image.setImageDrawable(null);
        }
		holder.textViewCategory.setText(Html.fromHtml(item.getCategoryName()));
		holder.textViewLocation.setText(item.getGeolocation() != null?item.getGeolocation().getAddress():"");

        // The position is written into a hidden text view because the click handlers read the row
        // index back from it.
        holder.textPosition.setText(position+"");


        // The saved button shows only when the user is both an attendee and going; any other
        // combination shows the save button.
        boolean isGoing = item.isGoing(userAccountId);
        if (item.isAttendee(userAccountId) && isGoing) {
            holder.eventSavedButton.setVisibility(View.VISIBLE);
            holder.saveEventButton.setVisibility(View.GONE);
        } else {
            holder.saveEventButton.setVisibility(View.VISIBLE);
            holder.eventSavedButton.setVisibility(View.GONE);
        }

        // A recycled row may still be dimmed by a request it started, so both buttons are reset to
        // full opacity on every bind.
        holder.saveEventButton.setAlpha(1);
        holder.eventSavedButton.setAlpha(1);

		holder.saveEventButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Climbs three parents to reach the row's RelativeLayout, which holds
				// textIdPosition; this depends on the button's nesting in event_list_item.
				RelativeLayout parent = (RelativeLayout) view.getParent().getParent().getParent();
				TextView textPosition = (TextView) parent.findViewById(R.id.textIdPosition);
				int position = Integer.valueOf(textPosition.getText().toString());
				boolean isGoing = items.get(position).isGoing(userAccountId);
				// Does nothing if the user is already going, so a second tap on save sends no
				// request.
				if (!isGoing) {
					showGoingProgress(view);
					saveEvent(parent, view, position);
				}
			}
		});

		holder.eventSavedButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				RelativeLayout parent = (RelativeLayout) view.getParent().getParent().getParent();
				TextView textPosition = (TextView) parent.findViewById(R.id.textIdPosition);
				int position = Integer.valueOf(textPosition.getText().toString());
				boolean isGoing = items.get(position).isGoing(userAccountId);
				// Cancels only when the stored status still says going.
				if (isGoing) {
					showGoingProgress(view);
					unsaveEvent(parent, view, position);
				}
			}
		});
		
		// A missing start or end date becomes an empty string, formatted in the account's timezone
		// otherwise.
		String startTime = item.getStartDateTime() != null? new CustomDate(item.getStartDateTime().getDate(),
                accountBasicData.getTimezone(),
                context).formatToEventDate() : "";

        String endTime = item.getEndDateTime() != null ? new CustomDate(item.getEndDateTime().getDate(),
                accountBasicData.getTimezone(), context).formatToEventDate() : "";
		String timeText = "";

		// Equal texts collapse to one: start and end both formatted as "X" give "X.", different
		// ones give "A - B.", and two missing dates give just ".".
		if(startTime.equals(endTime)) timeText = startTime+".";
		else timeText =  startTime + " - " + endTime + ".";

		holder.textViewTime.setText(timeText);

        // Needs both dates; INVISIBLE rather than GONE keeps the label's space, so row layouts do
        // not shift.
        boolean isToday = item.getStartDateTime() != null && item.getEndDateTime() != null
                && new CustomDateInterval(item.getStartDateTime().getDate(), item.getEndDateTime().getDate()).isToday();
        holder.textViewTimeToday.setVisibility(isToday ? View.VISIBLE:View.INVISIBLE);

        // The header appears only on the first item of its time group.
        holder.layoutHeaderTime.setVisibility(item.isFirstInTimeGroup() ? View.VISIBLE:View.GONE);
        holder.textHeaderTime.setText(item.getHeaderText());

        if(item.getTypeEnum() == EventData.EventType.GROUP_EVENT
           || item.getTypeEnum() == EventData.EventType.ORGANISATION_EVENT) {
            holder.eventTypeName.setVisibility(View.VISIBLE);
            holder.eventTypeLabel.setVisibility(View.VISIBLE);
            // Both texts are blanked first so a recycled row shows no stale name; if the event has
            // both a group and an organisation, the organisation is set last and wins.
            holder.eventTypeLabel.setText("");
            holder.eventTypeName.setText("");
            if (item.getGroupsMeta() != null && item.getGroupsMeta().length > 0) {
                holder.eventTypeLabel.setText("Group");
                holder.eventTypeName.setText(Html.fromHtml(item.getGroupsMeta()[0].getName()));
            }
            if(item.getOrganisation() != null && item.getOrganisation().getName() != null) {
                holder.eventTypeLabel.setText("Organisation");
                holder.eventTypeName.setText(Html.fromHtml(item.getOrganisation().getName()));
            }
        } else {
            holder.eventTypeName.setVisibility(View.GONE);
            holder.eventTypeLabel.setVisibility(View.GONE);
        }

		return rowView;
	}

	private void hideGoingProgress(View v) {
		v.setAlpha(1);
	}

	private void showGoingProgress(View v) {
		// Half opacity marks a request in progress; hideGoingProgress restores full opacity when
		// the request ends.
		v.setAlpha((float)0.5);
	}

	/**
	 * Handle going toggle event
	 * @param parent
	 * @param v
	 */
	private void saveEvent(final View parent, final View v, final int pos) {
		//saving event api call
		final EventData eventItem = items.get(pos);
		// The item object is captured before the call, so the callback updates that event even if
		// the list changes while the request is pending.
		EventHandler.attendEvent(context, eventItem.getId(), EventAttendeesData.AttendStatus.GOING.getKey(), new ApiCallback() {
			@Override
			public void onSuccess(Data data) {
				if (baseFragment.isActive()) {
					hideGoingProgress(v);

                    // Updates the local status first, so the redraw from notifyDataSetChanged
                    // swaps the save button for the saved one.
                    eventItem.updateAttendeeStatus(userAccountId, EventAttendeesData.AttendStatus.GOING);
                    notifyDataSetChanged();
				}
			}

			@Override
			public void onFailure(int errorCode, String error) {
				// On failure the button is restored and the error shown, while the local
				// attendance stays as it was.
				if (baseFragment.isActive()) {
					hideGoingProgress(v);
					BasicErrorHandler.displayMessage(context, errorCode, error);
				}
			}
		});
	}

	/**
	 * Mirrors saveEvent with CANCEL_ATTENDANCE, so a successful reply turns the saved button back
	 * into the save button.
	 */
	private void unsaveEvent(final View parent, final View v, final int pos) {
		//unsaving event api call
		final EventData eventItem = items.get(pos);
		EventHandler.attendEvent(context, eventItem.getId(), EventAttendeesData.AttendStatus.CANCEL_ATTENDANCE.getKey(), new ApiCallback() {
			@Override
			public void onSuccess(Data data) {
				if (baseFragment.isActive()) {
					hideGoingProgress(v);

                    eventItem.updateAttendeeStatus(userAccountId, EventAttendeesData.AttendStatus.CANCEL_ATTENDANCE);
                    notifyDataSetChanged();
				}
			}

			@Override
			public void onFailure(int errorCode, String error) {
				if (baseFragment.isActive()) {
					hideGoingProgress(v);
					BasicErrorHandler.displayMessage(context, errorCode, error);
				}
			}
		});
	}

	public void refresh(EventData item, int pos) {
		// Needs a loaded list and a position inside it; the item is replaced in place and the rows
		// redrawn.
		items.set(pos, item);
		notifyDataSetChanged();
	}

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventUpdatedEvent event){
        // An update that arrives before any data is loaded is ignored.
        if (items == null) return;
        for (int i =0; i<items.size(); i++) {
            EventData item = items.get(i);
            // Matches by id and copies only the attendee list; the loop keeps going, so every item
            // with that id is updated.
            if (item.getId().equals(event.getPostEventData().getId())) {
                item.setAttendees(event.getPostEventData().getAttendees());
                notifyDataSetChanged();
            }
        }
    }
}
