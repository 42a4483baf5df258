/*
 * Opens a downloaded file in another app. onHandleIntent runs on the IntentService worker thread,
 * reads the "fileName" and "filePath" extras, and passes them to openFile. openFile turns the path
 * into a FileProvider content URI, picks a MIME type from the file name's extension, and starts an
 * ACTION_VIEW activity when one can handle it. Otherwise it posts a toast to the main thread.
 */
package au.com.belverex;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class OpenDownloadedFileService extends IntentService {

    public OpenDownloadedFileService() {
        super("OpenDownloadedFileService");
    }

    /**
     * Creates an IntentService.  Invoked by your subclass's constructor.
     *
     * @param name Used to name the worker thread, important only for debugging.
     */
    public OpenDownloadedFileService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Both extras are required; a missing fileName makes the split in openFile throw.
        String filename = intent.getStringExtra("fileName");
        String selectedFileUri = intent.getStringExtra("filePath");
        openFile(filename, selectedFileUri);
    }

    private void openFile(String filename, String selectedFileUri) {

        Context context = OpenDownloadedFileService.this;
        Uri selectedFile = Uri.parse(selectedFileUri);
        String[] fileTypes = filename.split("\\.");
        String fileType = fileTypes[fileTypes.length - 1].toLowerCase(Locale.ROOT);
        // Only the path part of the URI is used.
        String filePath = selectedFile.getPath();
        // The result is "au.com.belverex.provider". getUriForFile throws IllegalArgumentException
        // unless a FileProvider with this authority covers the file's directory.
        String authority = String.format("%1$s.provider", "au.com.belverex");
        File cameraFile = new File(filePath);
        Uri outUri = FileProvider.getUriForFile(context, authority, cameraFile);

        Intent intent = new Intent(Intent.ACTION_VIEW);

        if (fileType.equals("doc") || fileType.equals("docx")) {
            intent.setDataAndType(outUri, "application/msword");
        } else if (fileType.equals("pdf")) {
            intent.setDataAndType(outUri, "application/pdf");
        } else if (fileType.equals("ppt") || fileType.equals("pptx")) {
            intent.setDataAndType(outUri, "application/vnd.ms-powerpoint");
        } else if (fileType.equals("xls") || fileType.equals("xlsx")) {
            intent.setDataAndType(outUri, "application/vnd.ms-excel");
        } else {
            intent.setDataAndType(outUri, "application/*");
        }

        // Started from a service, so a new task is needed
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);

        PackageManager packageManager = getPackageManager();
        // An empty list means no app can open the file; calling startActivity in that case would
        // throw ActivityNotFoundException.
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
        boolean isIntentSafe = activities.size() > 0;

        // Check intent to see if it will be resolved
        if (isIntentSafe) {
            startActivity(intent);
        } else {
            // Toast needs a looper thread, and onHandleIntent runs on a worker thread, so the
            // toast is posted to the main looper.
            Handler handler = new Handler(getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(OpenDownloadedFileService.this, "File type not supported.", Toast.LENGTH_LONG).show();
                }
            });
        }
    }
}
