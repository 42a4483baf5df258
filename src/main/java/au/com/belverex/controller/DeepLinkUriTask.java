/*
 * Resolves a link on a background thread and hands the result to an IUri callback. When the link's
 * host matches an entry of the redirect_url_list string array, one HTTP request is made without
 * following redirects and its Location header becomes the target. Otherwise, or on any exception,
 * the original Uri is kept. The result is posted to the callback through ActivityUtil's UI-thread
 * runner.
 */
package au.com.belverex.controller;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import au.com.belverex.R;
import au.com.belverex.callback.IUri;
import au.com.belverex.utils.ActivityUtil;

import java.net.HttpURLConnection;
import java.net.URL;

public class DeepLinkUriTask extends AsyncTask<Void, Void, Uri> {
    private Context context;
    private Uri uri;
    private IUri taskCallback;

    public DeepLinkUriTask(Context context, Uri uri, IUri taskCallback) {
        this.context = context;
        this.uri = uri;
        this.taskCallback = taskCallback;
    }

    @Override
    protected Uri doInBackground(Void... params) {
        Uri target;

        try {
            target = getDeepLinkUri(uri);
        } catch (Exception e) {
            e.printStackTrace();
            target = uri;
        }

        return target;
    }

    @Override
    protected void onPostExecute(Uri uri) {
        this.callback(uri);
    }

    private void callback(final Uri uri) {
        if (taskCallback != null) {
            ActivityUtil.getInstance().runOnUIThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            taskCallback.onTaskRequestResult(uri);
                        }
                    }
            );
        }
    }

    private Uri getDeepLinkUri(Uri uri) throws Exception {
        String host = uri.getHost();

        if (isRedirect(host)) {
            URL url = new URL(uri.toString());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Redirects are not followed, so only the first hop's Location header is read; a chain
            // of several redirects resolves just one step.
            connection.setInstanceFollowRedirects(false);
            try {
                uri = Uri.parse(connection.getHeaderField("Location"));
            } finally {
                connection.disconnect();
            }
        }

        return uri;
    }

    private boolean isRedirect(String input) {
        boolean redirect = false;
        String[] redirectList = context.getResources().getStringArray(R.array.redirect_url_list);

        for(int i = 0; i < redirectList.length; i++) {
            String value = redirectList[i];

            // A host matches an entry exactly, ignoring case, or when the lowercased host ends
            // with the entry; only the host is lowercased, not the entry.
            if (value.equalsIgnoreCase(input) || input.toLowerCase().endsWith(value)) {
                redirect = true;
                break;
            }
        }

        return redirect;
    }
}
