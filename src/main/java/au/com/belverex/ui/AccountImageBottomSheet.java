/*
 * Shows a bottom sheet of account image sources: take a photo, pick from the gallery and, when
 * enabled, use the Facebook photo. newInstance sets the Facebook flag and the callback on the
 * fields, then onCreateView inflates the list and wires each row. A tapped row reports its
 * TaskNotification value (Camera, ImageGallery or FacebookImage) to the callback and then calls
 * finish(), so the caller decides what to do with the choice.
 */
package au.com.belverex.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import au.com.belverex.R;
import au.com.belverex.callback.ISimpleTask;
import au.com.belverex.type.TaskNotification;

public class AccountImageBottomSheet extends BaseMenuBottomSheet {

    /**
     * When false, the Facebook row is hidden and gets no click listener.
     */
    private boolean showUseFacebook;
    /**
     * Receives the chosen source. It must be non-null before any row is tapped, because each row
     * handler calls it directly.
     */
    private ISimpleTask simpleTaskCallback;

    /**
     * Both values are put straight onto the new instance's fields. Nothing else in this class
     * assigns them.
     */
    public static AccountImageBottomSheet newInstance(boolean showUseFacebook,
                                                      ISimpleTask simpleTaskCallback){
        AccountImageBottomSheet bottomSheet=new AccountImageBottomSheet();
        bottomSheet.showUseFacebook=showUseFacebook;
        bottomSheet.simpleTaskCallback=simpleTaskCallback;
        return bottomSheet;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState){
        View view=inflater.inflate(R.layout.view_list_account_image,container,false);
        initialise(view);
        return view;
    }

    private void initialise(View view){
        TextView textView_take_photo = (TextView) view.findViewById(R.id.textView_take_photo);
        TextView textView_use_facebook_photo = (TextView) view.findViewById(R.id.textView_use_facebook_photo);
        TextView textView_image_gallery = (TextView) view.findViewById(R.id.textView_image_gallery);
        textView_take_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The choice is sent to the callback before finish() runs, so the caller gets it
                // while the sheet is still attached.
                intentTakePhoto();
                finish();
            }
        });

        textView_image_gallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intentImageGallery();
                finish();
            }
        });

        if(showUseFacebook) {
            textView_use_facebook_photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    intentUseFacebookPhoto();
                    finish();
                }
            });
        }else{
            // GONE removes the row from the layout entirely, so no empty gap is left in the list.
            textView_use_facebook_photo.setVisibility(View.GONE);
        }
    }

    private void intentTakePhoto(){
        simpleTaskCallback.onTaskRequestResult(TaskNotification.Camera);
    }
    private void intentUseFacebookPhoto(){
        simpleTaskCallback.onTaskRequestResult(TaskNotification.FacebookImage);
    }
    private void intentImageGallery(){
        simpleTaskCallback.onTaskRequestResult(TaskNotification.ImageGallery);
    }

}
