/*
 * Shows the terms of use in a WebView loaded from the configured API base URL, keeping a progress
 * bar visible and the main layout hidden until loading ends. onCreate shows progress before
 * starting the load, and the shared webViewClient reverses that in onPageFinished or
 * onReceivedError, so the layout reappears only after one of those callbacks.
 */
package au.com.belverex.ui.login;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import au.com.belverex.AppConfigManager;
import au.com.belverex.R;
import au.com.belverex.ui.GABaseActivity;

public class TermsActivity extends GABaseActivity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);
        showProgress();

        final String baseUrl = AppConfigManager.getInstance().getApiUrl(this);
        final WebView webview = (WebView) this.findViewById(R.id.webView1);
        webview.setWebViewClient(webViewClient);
        webview.loadUrl(baseUrl + "/terms-of-use");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void showProgress() {
        findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
        findViewById(R.id.mainLayout).setVisibility(View.INVISIBLE);
    }

    private void hideProgress() {
        findViewById(R.id.progress_bar).setVisibility(View.INVISIBLE);
        findViewById(R.id.mainLayout).setVisibility(View.VISIBLE);
    }

    private final WebViewClient webViewClient = new WebViewClient() {

        // Returning false keeps every link navigation inside this WebView instead of handing it to
        // another app.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            hideProgress();
        }

        // Progress is hidden on errors too, so the screen is not left on the spinner; the error
        // code and description go into a long toast.
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            hideProgress();
            Toast.makeText(getApplicationContext(), errorCode + " " + description, Toast.LENGTH_LONG).show();
        }
    };

    @Override
    protected void resumeLastOperation() {
        // Do nothing.
    }
}
