/*
 * Shows one "what's new" card: create stores the info and a click listener in fields, then
 * onCreateView inflates the layout and fills the icon, title, text and close button from resource
 * ids held by that info. Any part whose id is 0 is hidden instead of filled. The info must be set
 * before the view is created, because initialiseView reads it without a null check. onDestroy
 * clears the icon image that onCreateView kept.
 */
package au.com.belverex.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.belverex.R;
import au.com.belverex.item.WhatsNewInfo;

public class WhatsNewFragment extends Fragment {


  /**
   * Set only through create, and read by initialiseView when the view is built.
   */
  private WhatsNewInfo whatsNewInfo = null;
  /**
   * May be null; it is attached to the close button only when that button has a label.
   */
  private View.OnClickListener onClickListener = null;

  /**
   * Set in onCreateView and read in onDestroy, so the image can be cleared when the fragment goes
   * away.
   */
  private ImageView itemImageView = null;


  /**
   * The values are held in plain fields, not in the fragment's argument Bundle.
   */
  public static WhatsNewFragment create(WhatsNewInfo whatsNewInfo, View.OnClickListener onClickListener) {
    WhatsNewFragment whatsNewFragment = new WhatsNewFragment();
    whatsNewFragment.setData(whatsNewInfo);
    whatsNewFragment.setOnClickListener(onClickListener);
    return whatsNewFragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


    View rootView = inflater.inflate(R.layout.fragment_whats_new, container, false);
    initialiseView(rootView);
    return rootView;
  }

  @Override
  public void onDestroy() {
    releaseIcon(itemImageView);
    super.onDestroy();
  }

  private void setData(WhatsNewInfo whatsNewInfo) {
    this.whatsNewInfo = whatsNewInfo;
  }

  private void setOnClickListener(View.OnClickListener onClickListener) {
    this.onClickListener = onClickListener;
  }


  private void initialiseView(View rootView) {

    // The icon view is kept so releaseIcon can reset it later.
    itemImageView = setIcon(rootView, R.id.imageView_icon, whatsNewInfo.getIconResId());
    setText(rootView, R.id.textView_title, whatsNewInfo.getTitleResId());
    setText(rootView, R.id.textView_info, whatsNewInfo.getInfoResId());
    setButton(rootView, R.id.button_close, whatsNewInfo.getButtonLabelResId());

  }

  private ImageView setIcon(View rootView, int viewId, int iconResId) {

    ImageView imageView = (ImageView) rootView.findViewById(viewId);

    // A resource id of 0 means "none". GONE removes the view from layout, so a missing icon leaves
    // no gap above the title.
    if (iconResId != 0) {
      imageView.setImageResource(iconResId);
    }
    else {
      imageView.setVisibility(View.GONE);
    }
    return imageView;
  }

  /**
   * Resets all three image sources an ImageView can hold: resource, drawable and bitmap.
   */
  private void releaseIcon(ImageView imageView) {
    imageView.setImageResource(0);
    imageView.setImageDrawable(null);
    imageView.setImageBitmap(null);
  }

  private void setText(View rootView, int viewId, int textResId) {

    TextView textView = (TextView) rootView.findViewById(viewId);

    if (textResId != 0) {
      textView.setText(textResId);
    }
    else {
      textView.setVisibility(View.GONE);
    }
  }

  private void setButton(View rootView, int viewId, int labelResId) {

    Button buttonView = (Button) rootView.findViewById(viewId);

    // The listener is attached only when the button is shown, so a hidden button never gets one.
    if (labelResId != 0) {
      buttonView.setText(labelResId);
      buttonView.setOnClickListener(onClickListener);
    }
    else {
      buttonView.setVisibility(View.GONE);
    }
  }

}
