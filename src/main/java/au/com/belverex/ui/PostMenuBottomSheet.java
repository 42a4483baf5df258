/*
 * Builds the bottom-sheet menu of actions for a feed item: favourite, block the author, and
 * report. newInstance copies the post, its ReportItem, the viewer's account id, the item type and
 * two hide flags into fields. onCreateView inflates the layout and runs initialise, which reads
 * those fields, so the sheet must be created through newInstance. Each row's label, colour and
 * enabled state are fixed from the state at open time. The favourite and block handlers call an
 * action inherited from BaseMenuBottomSheet and then finish(); the report handler instead hands
 * off to a further report step.
 */
package au.com.belverex.ui;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import au.com.belverex.R;
import au.com.belverex.api.data.PostData;
import au.com.belverex.api.data.ReportItem;
import au.com.belverex.utils.CompatUtil;

public class PostMenuBottomSheet extends BaseMenuBottomSheet {

    private PostData postData;
    private ReportItem reportItem ;
    private String accountId;
    private String itemType;
    private boolean noBlock ;
    /**
     * noBlock and noReport hide the block and report rows whatever the item type.
     */
    private boolean noReport ;


    public static PostMenuBottomSheet newInstance(PostData postData, ReportItem reportItem ,String accountId, String itemType , boolean noBlock , boolean noReport){
        PostMenuBottomSheet postMenuBottomSheet = new PostMenuBottomSheet() ;

        postMenuBottomSheet.postData = postData;
        postMenuBottomSheet.reportItem = reportItem ;
        postMenuBottomSheet.accountId = accountId ;
        postMenuBottomSheet.itemType = itemType ;
        postMenuBottomSheet.noBlock = noBlock ;
        postMenuBottomSheet.noReport = noReport ;

        return  postMenuBottomSheet ;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_list_post_item, container, false);
        initialise(view) ;
        return view ;
    }

    private void initialise(View view){
        // Only the exact type "post" counts as a post. Any other type, for example "event", hides
        // the favourite and block rows, while the report row still shows unless noReport is set.
        boolean isPost = itemType.equals("post") ;
        initialiseFavourite(view ,isPost) ;
        initialiseBlocked(view , isPost) ;
        initialiseReported(view);
    }

    private void initialiseFavourite(View view , boolean isPost){
        int visible = View.VISIBLE ;
        // isFav is captured once when the sheet is built, so a click adds or removes according to
        // the label shown, not any later change.
        final boolean isFav ;

        TextView tvFav = (TextView) view.findViewById(R.id.textView_favourite);


        if(isPost == true) {

            visible = View.VISIBLE ;
            isFav = postData.isFavoredBy(accountId);
            tvFav.setText(isFav ? R.string.label_remove_favourites : R.string.label_add_favourites);

            tvFav.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(isFav){
                        removeItemAsFavourite(postData , accountId);
                    } else {
                        addItemAsFavourite(postData , accountId);
                    }

                    finish();
                }
            });
        } else {
            visible = View.GONE ;
        }

        tvFav.setVisibility(visible);
    }

    private void initialiseBlocked(View view , boolean isPost){
        TextView tvBlock = (TextView) view.findViewById(R.id.textView_block_user);
        int visible = View.VISIBLE ;



        // Both conditions must hold, noBlock false and a post; otherwise the row is hidden and no
        // listener is set.
        if(noBlock == false && isPost == true){
            Resources resources = getResources();
            int drawableImage;
            int stringText ;
            ColorStateList colorStateList ;
            // getMuted() drives both look and action. Muted shows the unblock label in red with
            // the unblock icon, and a click unblocks; otherwise the row shows the block label,
            // default colour and block icon, and a click blocks.
            final boolean blocked = reportItem.getMuted();

            if(blocked == true) {
                stringText = R.string.label_unblock_user ;
                colorStateList = CompatUtil.getInstance().getColorStateList(resources, R.color.selector_text_red);
                drawableImage = R.drawable.selector_icon_unblock;
            } else {
                stringText = R.string.label_block_user;
                colorStateList = CompatUtil.getInstance().getColorStateList(resources, R.color.selector_text_default);
                drawableImage = R.drawable.selector_icon_block;
            }

            tvBlock.setText(stringText);
            tvBlock.setTextColor(colorStateList);
            tvBlock.setCompoundDrawablesWithIntrinsicBounds(drawableImage,0,0,0);
            tvBlock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The id acted on is the post author's from postData, not the viewer's
                    // accountId field, which this local shadows.
                    String accountId = postData.getAccountId() ;

                    if(blocked ==true ){
                        unBlockUser(accountId);
                    } else {
                        blockUser(accountId);
                    }

                    finish();
                }
            });
            visible = View.VISIBLE ;
        } else {
            visible = View.GONE ;
        }

        tvBlock.setVisibility(visible);
    }

    private void initialiseReported(View view){
        TextView textView = (TextView) view.findViewById(R.id.textView_report_post);
        int visible = View.VISIBLE ;


        if(noReport == true) {
            visible = View.GONE ;
        } else {

            String label;
            boolean enable ;
            // Once the viewer has reported the item, the row stays visible but disabled, shows the
            // reported label and gets no click listener.
            if(reportItem.getReportedByMe() == true) {
                enable = false ;
                label = getString(R.string.label_reported) ;
            } else {
                enable = true ;
                // The label is the report text, a space, then the raw itemType; for type "post" it
                // reads as the report text followed by " post".
                label = String.format("%1$s %2$s" , getString(R.string.label_report) , itemType) ;
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String id = postData.getId() ;

                        // If others already reported the item, their reason goes to
                        // intentItemReportedActivity; otherwise intentPostReportMessageActivity
                        // gets the whole reportItem. Unlike the other rows, this handler does not
                        // call finish().
                        if(reportItem.isReportedByOthers() == true) {
                            String reason = reportItem.getReportedByOthersWithReason() ;
                            intentItemReportedActivity(id , itemType , reason) ;
                        } else {
                            intentPostReportMessageActivity(id, itemType, reportItem);
                        }
                    }
                });
            }

            textView.setText(label);
            textView.setEnabled(enable);
        }

        textView.setVisibility(visible);
    }


}
