/*
 * Screen shown when an update is required; its one button opens the app's store listing.
 * goToGooglePlay tries the store-app URL first, falls back to the web URL, and shows an error
 * dialog only if both fail. Each URL comes from a string resource formatted with the package name.
 */
package au.com.belverex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import au.com.belverex.utils.ActivityUtil;

public class UpdateAppActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActivityUtil.getInstance().setupStatusBar(this);
        // Called before setContentView, as requestFeature requires.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_update_app);

        initialise();
    }

    private void initialise() {
        // Setup the screen

        Button button_download_now = findViewById(R.id.button_download_now);
        button_download_now.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToGooglePlay();
            }
        });
    }

    private void goToGooglePlay() {
        String packageName = getPackageName();
        try {
            launchGooglePlayApp(packageName);
            // Reached only when startActivity did not throw; for example, an
            // ActivityNotFoundException when no app handles the store URI sends control to the web
            // fallback.
            finish();
        } catch (Exception ex) {
            ex.printStackTrace();

            launchGooglePlayWeb(packageName);
        }
    }

    private void launchGooglePlayApp(String packageName) {
        // The resource's format specifier receives the package name.
        String url = String.format(getString(R.string.url_google_play_app), packageName);
        Uri uri = Uri.parse(url);
        Intent playStoreIntent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(playStoreIntent);
    }

    private void launchGooglePlayWeb(String packageName) {
        try {
            String url = String.format(getString(R.string.url_google_play_web), packageName);
            Uri uri = Uri.parse(url);

            Intent playStoreIntent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(playStoreIntent);
            finish();
        } catch (Exception ex2) {
            ex2.printStackTrace();
            // The activity stays open after the dialog, so the user can tap the button again.
            showOopsDialog();
        }
    }

    private void showOopsDialog() {
        new AlertDialog.Builder(this).setMessage(getString(R.string.label_oops))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
