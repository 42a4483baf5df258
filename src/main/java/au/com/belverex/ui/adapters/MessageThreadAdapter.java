/*
 * Binds each message of a thread into a row that shows either a sent bubble or a received bubble.
 * The side is chosen by comparing the sender's id with the signed-in account id, which initialise
 * reads from Preferences once in the constructor. getView builds a ViewHolder on first inflation
 * and reuses it for recycled rows, so every bind resets both halves: visibility, badge, avatar and
 * attachment list. Each bind also writes its position into textIdPosition. intentAccountActivity
 * reads that position back when an avatar is tapped, to find which sender to open.
 */
package au.com.belverex.ui.adapters;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import au.com.belverex.R;
import au.com.belverex.api.data.MessageThreadData.MessageData;
import au.com.belverex.api.data.account.AccountBasicsData;
import au.com.belverex.storage.Preferences;
import au.com.belverex.type.UserAccount;
import au.com.belverex.ui.inbox.MessageThreadActivity;
import au.com.belverex.utils.CustomDate;
import au.com.belverex.utils.CustomLinkMovementMethod;
import au.com.belverex.utils.IntentUtil;
import au.com.belverex.utils.ObjectUtil;
import au.com.belverex.utils.TextUtils;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class MessageThreadAdapter extends ArrayAdapter<MessageData>{

    private final MessageThreadActivity context;
    private final ArrayList<MessageData> items;
    /**
     * Stays null when no account is stored; then no sender id equals it, and every message is
     * drawn as received.
     */
    private String accountId=null;
	private String suburbId=null;
	/**
	 * Passed to CustomDate, so message times are shown relative to now in the account's timezone.
	 */
	private String timezone=null;
	private boolean meVerified = false;

	public MessageThreadAdapter(MessageThreadActivity context, ArrayList<MessageData> items) {
		super(context, R.layout.message_list_item,items);
        this.context=context;
        this.items=items;

        initialise();
	}

	/**
	 * The stored account is read only here, so this adapter instance keeps the values it found at
	 * construction.
	 */
	private void initialise(){
		//Initialise my account details
		AccountBasicsData account = Preferences.getUserAccount(context);
		if(account!=null){
			accountId=account.getId();
			suburbId = account.getSuburbId();
			timezone = account.getTimezone();
			meVerified = account.isVerified();
		}
	}

	/**
	 * The tapped avatar must sit exactly two levels below the RelativeLayout that also holds
	 * textIdPosition; climbing two parents reaches it, and the position text written by getView is
	 * parsed back.
	 */
	private void intentAccountActivity(View view){
		RelativeLayout parent = (RelativeLayout) view.getParent().getParent();

		TextView tView=(TextView) parent.findViewById(R.id.textIdPosition);
		int position = Integer.valueOf(tView.getText().toString());

		String senderId = items.get(position).getSender().getId();

		// Opens the sender's account screen, passing the viewer's own account id, suburb and
		// verified flag captured in initialise.
		IntentUtil.getInstance().accountActivity(context, senderId, accountId, suburbId, meVerified, false);
	}

    @Override
    @SuppressLint("InflateParams")
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ViewHolder holder;

        // On first inflation the row's views are found once, avatar click listeners are attached
        // and both attachment lists get a horizontal layout manager; recycled rows skip this and
        // take the holder from the tag.
        if (row == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            row = inflater.inflate(R.layout.message_list_item, null);
            holder = new ViewHolder();
            holder.layoutSend       = (RelativeLayout) row.findViewById(R.id.layoutSend);
            holder.textSend         = (TextView) row.findViewById(R.id.textMessage2);
            holder.imageSend        = (ImageView) row.findViewById(R.id.imageView2);
            holder.avatarTagTwoImageView = (ImageView) row.findViewById(R.id.imageView_avatar_tag_two);
            // The listener is set once per inflated row, so it cannot capture a position;
            // intentAccountActivity reads the position of the latest bind instead.
            holder.imageSend.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					intentAccountActivity(view);
				}
			});

            holder.textViewDescSend = (TextView) row.findViewById(R.id.textTime2);
            holder.listImagesSend   = (RecyclerView) row.findViewById(R.id.listImages2);
            LinearLayoutManager llm = new LinearLayoutManager(getContext());
            llm.setOrientation(OrientationHelper.HORIZONTAL);
            holder.listImagesSend.setLayoutManager(llm);
            holder.layoutReceived   = (RelativeLayout) row.findViewById(R.id.layoutReceived);
            holder.textReceived         = (TextView) row.findViewById(R.id.textMessage);
            holder.imageReceived        = (ImageView) row.findViewById(R.id.imageView1);
            holder.imageReceived.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					intentAccountActivity(view);

				}
			});
            holder.textViewDescReceived = (TextView) row.findViewById(R.id.textTime);
            holder.textPosition         = (TextView) row.findViewById(R.id.textIdPosition);
            holder.listImagesReceive    = (RecyclerView) row.findViewById(R.id.listImages);
            holder.avatarTagImageView =  (ImageView) row.findViewById(R.id.imageView_avatar_tag);
            // A layout manager can be attached to only one RecyclerView, so the received list gets
            // its own instance.
            llm = new LinearLayoutManager(getContext());
            llm.setOrientation(OrientationHelper.HORIZONTAL);
            holder.listImagesReceive.setLayoutManager(llm);

            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        MessageData item = items.get(position);
        String id = item.getSender().getId();
        RecyclerView currentImageList;


        // A message counts as sent by me when its sender id equals accountId; for example, sender
        // "42" with accountId "42" uses the send layout and hides the received one.
        if(id.equals(accountId)){
        	currentImageList = holder.listImagesSend;
        	// Both layouts get an explicit visibility because a recycled row may have been showing
        	// the other side.
        	holder.layoutReceived.setVisibility(View.GONE);
        	holder.layoutSend.setVisibility(View.VISIBLE);
			CustomLinkMovementMethod movement = CustomLinkMovementMethod.getInstance();
			holder.textSend.setMovementMethod(movement);
        	holder.textSend.setText(TextUtils.linkSpannable(item.getMessage()));
			// The time label is "You, " followed by the interval from the message timestamp to
			// now; received rows put the sender's name first instead.
			holder.textViewDescSend.setText(getContext().getResources().getString(R.string.you)+", "+
	        		new CustomDate(item.getTimestamp().getDate(), timezone, getContext()).getFormatedIntervalUntilNow());
        	if(item.getSender().getAvatar()!=null && item.getSender().getAvatar().getMedium()!=null)
        		Picasso.with(context).load(item.getSender().getAvatar().getMedium()).into(holder.imageSend);


			// Badge order for my own messages: staff comes before lead, lead before verified, and
			// an unverified sender with neither role gets no badge; the image is cleared so a
			// recycled row drops its old badge.
			int visibility;
			if (item.getSender().isStaffMember()){
				holder.avatarTagTwoImageView.setImageResource(R.drawable.teammember);
				visibility = View.VISIBLE;
			} else if (item.getSender().isLead()){
				holder.avatarTagTwoImageView.setImageResource(R.drawable.leadmember);
				visibility = View.VISIBLE;
			}
			else if (!item.getSender().isVerified()){
				holder.avatarTagTwoImageView.setImageBitmap(null);
				visibility = View.GONE;
			} else{
				holder.avatarTagTwoImageView.setImageResource(R.drawable.verifieduser);
				visibility = View.VISIBLE;
			}
			holder.avatarTagTwoImageView.setVisibility(visibility);


        	holder.textPosition.setText(position+"");
        }
        else{
        	currentImageList = holder.listImagesReceive;
        	holder.layoutReceived.setVisibility(View.VISIBLE);
        	holder.layoutSend.setVisibility(View.GONE);
			CustomLinkMovementMethod movement = CustomLinkMovementMethod.getInstance();
			holder.textReceived.setMovementMethod(movement);
			holder.textReceived.setText(TextUtils.linkSpannable(item.getMessage()));
			holder.textViewDescReceived.setText(item.getSender().getName()+", "+
	        		new CustomDate(item.getTimestamp().getDate(),timezone, getContext()).getFormatedIntervalUntilNow());
			// Any pending load still aimed at this recycled view is cancelled and the image is
			// cleared, so a late download for an earlier row cannot appear here, and a sender with
			// no picture shows nothing.
			Picasso.with(context).cancelRequest(holder.imageReceived);
			holder.imageReceived.setImageDrawable(null);
			// The avatar is preferred; the logo is tried only when the sender has no avatar object
			// at all, not when the avatar merely lacks a medium URL.
			if(item.getSender().getAvatar()!=null){
				if(item.getSender().getAvatar().getMedium()!=null)
					Picasso.with(context).load(item.getSender().getAvatar().getMedium()).into(holder.imageReceived);
			}else{
				if(item.getSender().getLogo()!=null){
					if(item.getSender().getLogo().getMedium()!=null){

						Picasso.with(context).load(item.getSender().getLogo().getMedium()).into(holder.imageReceived);
					}
				}
			}

			AccountBasicsData account = items.get(position).getSender();

			// Staff always get the team badge; among other received senders, only residential
			// accounts get a lead or verified badge, so a verified non-residential sender shows
			// none.
			int visibility;
			if (!account.isStaffMember()) {
				if (UserAccount.getType(account.getType()) == UserAccount.Residential) {
					if (account.isLead()) {
						holder.avatarTagImageView.setImageResource(R.drawable.leadmember);
						visibility = View.VISIBLE;
					} else if (account.isVerified()) {
						holder.avatarTagImageView.setImageResource(R.drawable.verifieduser);
						visibility = View.VISIBLE;
					} else {
						holder.avatarTagImageView.setImageBitmap(null);
						visibility = View.GONE;
					}

				} else {
					holder.avatarTagImageView.setImageBitmap(null);
					visibility = View.GONE;
				}

			} else{
				holder.avatarTagImageView.setImageResource(R.drawable.teammember);
				visibility = View.VISIBLE;
			}
			holder.avatarTagImageView.setVisibility(visibility);

			holder.textPosition.setText(position+"");
        }

        // Attachments go into the list of whichever side was chosen; when conversion yields null,
        // that list is hidden instead.
        List<ImageData> images = ObjectUtil.convertToList(item.getAttachments());
        if(images!=null){
        	Resources res = context.getResources();
			int width = res.getDimensionPixelOffset(R.dimen.post_default_image_width);
			int height = res.getDimensionPixelOffset(R.dimen.post_default_image_width);
			int padding = res.getDimensionPixelOffset(R.dimen.padding_default);
        	// A fresh ImageListAdapter is built on every bind, sized from dimension resources with
        	// the default padding.
        	ImageListAdapter adapter = new ImageListAdapter(context, images, width, height, padding, 0, 0, false);
        	currentImageList.setAdapter(adapter);
        	currentImageList.setVisibility(View.VISIBLE);
        }else{
        	currentImageList.setVisibility(View.GONE);
        }

        return row;
	}

    ////////////////////////////////////////
    // VIEW HOLDER
    ////////////////////////////////////////
    static class ViewHolder {
        RelativeLayout layoutSend;
        TextView textSend;
        TextView textViewDescSend;
        RecyclerView listImagesSend;
        ImageView imageSend;
        RelativeLayout layoutReceived;
        TextView textReceived;
        TextView textViewDescReceived;
        ImageView imageReceived;
        ImageView avatarTagImageView;
        ImageView avatarTagTwoImageView;
        TextView textPosition;
        RecyclerView listImagesReceive;
    }
}
