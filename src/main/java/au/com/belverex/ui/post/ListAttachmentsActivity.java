/*
 * Shows the attachment addresses passed in an extra, downloads one with DownloadManager when
 * tapped, and posts a notification when it finishes. onCreate strips quotes from each address,
 * derives an extension and a display name for every entry, and feeds these maps to CustomAdapter.
 * A tap calls downloader, which enqueues the request, stores its id and registers the completion
 * receiver. The receiver checks that id; on success it unregisters itself and calls
 * createNotification, whose notification opens the file through OpenDownloadedFileService.
 * receiverRegistered tracks registration so onDestroy unregisters only while it is still
 * registered.
 */
package au.com.belverex.ui.post;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import au.com.belverex.OpenDownloadedFileService;
import au.com.belverex.R;
import au.com.belverex.type.FileFormat;
import au.com.belverex.ui.GABaseFragmentActivity;
import au.com.belverex.utils.ObjectUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class ListAttachmentsActivity extends GABaseFragmentActivity {

	/**
	 * Cleaned attachment addresses; positions match list rows, so a row's position indexes
	 * straight into this list.
	 */
	private ArrayList<String> attachmentsList;
	/**
	 * Extensions kept in the same order as attachmentsList.
	 */
	final private ArrayList<String> extensionsList = new ArrayList<>();
	/**
	 * The manager, request and id describe only the latest download; a new tap overwrites them, so
	 * the receiver matches only the newest id.
	 */
	private DownloadManager downloadManager;
    private DownloadManager.Request request;
	private long downloadReference;
	private BroadcastReceiver receiver;
	/**
	 * Set on registration and cleared on each unregister, so the receiver is never unregistered
	 * twice.
	 */
	private boolean receiverRegistered;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_attachments);
		ListView listView = (ListView)findViewById(R.id.listView);
        setupActionBar();

		// Get the list of the passed attachment.
		Intent intent = getIntent();
		// The extra must be present, as the list is used without a null check.
		attachmentsList = intent.getStringArrayListExtra("attachmentsDataParam");

        for(int counter=0; counter<attachmentsList.size(); counter++){
            // Removes every double quote, e.g. "\"files/a.pdf\"" becomes files/a.pdf.
            String temp = attachmentsList.get(counter).replaceAll("\"", "");
            attachmentsList.set(counter, temp);
        }

        // Parse each attachment to get the extension.
		for(int counter=0; counter<attachmentsList.size(); counter++){
			// The extension is whatever follows the last dot: "files/report.v2.pdf" gives "pdf",
			// while "files/readme" has no dot and gives the whole string.
			String[] elements = attachmentsList.get(counter).split("\\.");
			extensionsList.add(elements[elements.length-1]);
		}

		// Parse each attachment to get the name.
		List<Map<String, String>> elements = new ArrayList<>();
		for(int counter=0; counter<attachmentsList.size(); counter++){
            // The "type" and "name" keys are the ones getView reads.
            Map<String, String> data = new HashMap<>(2);

            // Get the extension.
            String extension = extensionsList.get(counter);
            data.put("type", extension);

            // The file name.
            String[] fileNames = attachmentsList.get(counter).split("/");
            // The display name is the last path segment.
            String fileName = fileNames[fileNames.length - 1];
            // Format the filename.
            fileName = fileName.substring(0, fileName.length());
            // Decode before using.
            fileName = ObjectUtil.decodeHtml(fileName, true);

            // An empty decoded name leaves the "name" key out of the map.
            if (!ObjectUtil.isNullOrEmpty(fileName)) {
                data.put("name", fileName);
            }

            elements.add(data);
		}

		CustomAdapter adapter = new CustomAdapter(this, elements);
		listView.setAdapter(adapter);

		// Listen for the document selection.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The full cleaned address is downloaded, not the display name.
				String fileName = attachmentsList.get(position);
				downloader(fileName);
			}
		});

        // Created once here; it is only registered when downloader runs.
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {

                    DownloadManager.Query query = new DownloadManager.Query();
                    // Only the most recently enqueued download is queried.
                    query.setFilterById(downloadReference);

                    // Get downloaded file uri.
                    String filePath = null;
                    String fileName = null;
                    Cursor cursor = downloadManager.query(query);
                    // If the row is missing or the status is not successful, the receiver stays
                    // registered until a later success or onDestroy.
                    if (cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        int status = cursor.getInt(columnIndex);
                        if (DownloadManager.STATUS_SUCCESSFUL == status) {
                            // Stop the listener.
                            unregisterReceiver(receiver);
                            receiverRegistered = false;
                            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);

                            // Downloaded file path.
                            columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                            filePath = cursor.getString(columnIndex);
                            // Downloaded filename.
                            fileName = filePath.substring(filePath.lastIndexOf('/') + 1, filePath.length());
                            createNotification(filePath, fileName);
                        }
                    }
                    // The cursor is closed whether or not a row was found.
                    cursor.close();
               }
            }
        };
	}

	@Override
	public void onResume() {
		super.onResume();
	}

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, hence the flag check.
        if (receiverRegistered) {
            unregisterReceiver(receiver);
            receiverRegistered = false;
        }
        super.onDestroy();
    }

	/////////////////////////////////////////////////////////////////////
	// Header
	/////////////////////////////////////////////////////////////////////

    private void setupActionBar() {

        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Draw the background color with green.
        getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.main_green)));

        // Set the title.
        getActionBar().setTitle("Files attached");
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();

		if (id == android.R.id.home) {
		    // Up behaves like the back button.
		    onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	// Create the adapter.
	class CustomAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;
		final List<Map<String, String>> items;
		public CustomAdapter(Context context, List<Map<String, String>> items) {
			this.items = items;
			inflater = LayoutInflater.from(context);
		}

		/**
		 * Used to hide the divider under the final row.
		 */
		private boolean isLastItem(int position) {
			return position == (getCount() - 1);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		private class ViewHolder {
			TextView documentText;
			ImageView documentImage;
            View lineView;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Recycled rows reuse the ViewHolder stored in the tag instead of repeating the view
			// lookups.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.attachment_list_row, parent, false);
				holder = new ViewHolder();
				holder.documentText = (TextView)convertView.findViewById(R.id.documentText);
				holder.documentImage = (ImageView)convertView.findViewById(R.id.documentImage);
                holder.lineView = convertView.findViewById(R.id.view_line);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			Map<String, String> item = (Map<String, String>) (items.get(position));
			String name = item.get("name");
            FileFormat format = FileFormat.getType(item.get("type"));
			holder.documentText.setText(name);
			// Unknown formats clear the image so a recycled row does not keep the previous row's
			// icon.
			if (format != FileFormat.Unknown) {
				int resId = format.getIconResourceId();
				holder.documentImage.setImageResource(resId);
			} else {
				holder.documentImage.setImageDrawable(null);
			}
            // If last item then remove the line.
            int value = isLastItem(position) ? View.GONE : View.VISIBLE;
            holder.lineView.setVisibility(value);

			return convertView;
		}
	}

	/**
	 * Downloading the file using Android API for downloading
	 */
	private void downloader(String url){

		// The decoded last path segment serves as both the download title and the file name in the
		// app's external Downloads directory.
		String[] fileNames = url.split("/");
		String fileName = fileNames[fileNames.length - 1];
        // Decode before using.
        fileName = ObjectUtil.decodeHtml(fileName);

		downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		Uri Download_Uri = Uri.parse(url);
		request = new DownloadManager.Request(Download_Uri);

		// Allowed over Wi-Fi or mobile data but not while roaming.
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
		request.setAllowedOverRoaming(false);
		request.setTitle(fileName);
		request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, fileName);
        // Keep the download id to match the completion broadcast.
        downloadReference = downloadManager.enqueue(request);
        // Register a new listener to be aware when a download is completed.
        registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        receiverRegistered = true;
	}

    private void createNotification(String filePath, String fileName) {

        // Create the intent with the intent service.
        Intent intent = new Intent(ListAttachmentsActivity.this, OpenDownloadedFileService.class);
        // Get the extension.
        String[] elements = fileName.split("\\.");
        String extension = elements[elements.length-1];
        // Define the file type.
        Uri file = Uri.parse(filePath);
        if (extension.equals("doc") || extension.equals("docx")) {
            intent.setDataAndType(file, "application/msword");
        } else if (extension.equals("pdf")) {
            intent.setDataAndType(file, "application/pdf");
        } else if (extension.equals("ppt") || extension.equals("pptx")) {
            intent.setDataAndType(file, "application/vnd.ms-powerpoint");
        } else if (extension.equals("xls") || extension.equals("xlsx")) {
            intent.setDataAndType(file, "application/vnd.ms-excel");
        } else {
            intent.setDataAndType(file, "application/*");
        }
        intent.putExtra("fileName", fileName);
        intent.putExtra("filePath", filePath);

        // Request code 0 is shared by every notification; FLAG_ONE_SHOT lets each pending intent
        // be sent only once.
        PendingIntent pendingIntent = PendingIntent.getService(ListAttachmentsActivity.this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        // The sound to play when the notification is raised.
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        //Set up notification within the context in an object
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "channel_id_downloads");
        // Mandatory fields for the notification to display.
        builder.setSmallIcon(android.R.drawable.stat_sys_download_done);
        builder.setContentTitle(fileName);
        builder.setContentText("Download complete.");
        // The pending intent to launch.
        builder.setContentIntent(pendingIntent);
        // Auto cancel the icon when launching the app.
        builder.setAutoCancel(true);
        builder.setSound(soundUri);

        // Get the notification manager.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Building the notification.
            Random random = new Random();
            // A random id gives each completed download its own notification instead of replacing
            // the previous one.
            notificationManager.notify(random.nextInt(Integer.MAX_VALUE) /* ID of notification */, builder.build());
        }
    }
}
