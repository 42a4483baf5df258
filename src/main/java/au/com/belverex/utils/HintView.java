/*
 * Fills in a hint bubble inside an already inflated layout. It sets the info text, the action text
 * and its click listener, shows an up or down arrow placed at the anchor's x position, and pins
 * the content to the end edge. initialise must run before the private helpers, because it assigns
 * imageViewArrow.
 */
package au.com.belverex.utils;

import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.belverex.R;

public class HintView {

    //Instance fields.
    private ImageView imageViewArrow;

    //Constructor.
    public HintView() {
    }

    //Initialise layout.
    public void initialise(View hintView, View anchor, Spanned info, int action, boolean isArrowDown, View.OnClickListener onClickListener) {

        //Get information.
        View layoutHint = hintView.findViewById(R.id.linearLayout_content_hint);
        // The info and action views are looked up inside the content layout, while the arrow is
        // looked up from the root hint view.
        TextView textViewInfo = (TextView) layoutHint.findViewById(R.id.textView_info);
        TextView textViewAction = (TextView) layoutHint.findViewById(R.id.textView_action);
        imageViewArrow = (ImageView) hintView.findViewById(R.id.imageView_arrow);

        //Set information.
        textViewInfo.setText(info);
        // action is a string resource id, so it must name a valid resource.
        textViewAction.setText(action);
        textViewAction.setOnClickListener(onClickListener);

        //Set arrow.
        setArrow(anchor, isArrowDown);

        //Set gravity.
        setGravity(layoutHint, Gravity.END);
    }

    private void setArrow(View anchor, boolean isArrowDown) {
        int gravity;
        int resource;
        if (isArrowDown) {
            gravity = Gravity.BOTTOM;
            resource = R.drawable.ic_down_blue_normal;
        } else {
            gravity = Gravity.TOP;
            resource = R.drawable.ic_up_blue_normal;
        }

        imageViewArrow.setImageResource(resource);

        setArrowXY(anchor, gravity);
    }

    /**
     * anchor.getX() is relative to the anchor's own parent, so the arrow is positioned as if the
     * hint used that parent's coordinates.
     */
    private void setArrowXY(View anchor, int gravity) {
        imageViewArrow.setX(anchor.getX());

        // The cast requires the arrow's parent to be a FrameLayout; its gravity decides whether
        // the arrow sits on the top or the bottom edge.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imageViewArrow.getLayoutParams();
        layoutParams.gravity = gravity;
        imageViewArrow.setLayoutParams(layoutParams);
    }

    private void setGravity(View view, int gravity) {
        // The same FrameLayout parent is required here; END aligns the content with the layout's
        // end edge.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
        layoutParams.gravity = gravity;
        view.setLayoutParams(layoutParams);
    }
}
