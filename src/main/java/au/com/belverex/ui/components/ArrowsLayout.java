/*
 * A RelativeLayout compound view that inflates the arrows_layout resource into itself and offers
 * setters that change a title, body text and image, hide the two arrows or the description text,
 * and attach click handlers. Every setter finds its child through rootView, so all of them rely on
 * init having run from a constructor. Each call repeats findViewById rather than caching the child
 * view.
 */
package au.com.belverex.ui.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import au.com.belverex.R;

public class ArrowsLayout extends RelativeLayout {
	/**
	 * Built from the constructing context and used only by init.
	 */
	private final LayoutInflater mInflater;
	private View rootView;

	public ArrowsLayout(Context context) {
		super(context);
		mInflater = LayoutInflater.from(context);
		init();
	}

	public ArrowsLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mInflater = LayoutInflater.from(context);
		init();
	}

	public ArrowsLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mInflater = LayoutInflater.from(context);
		init();
	}

	private void init() {
		// attachToRoot is true, so the inflated children are added to this layout and inflate
		// returns this view itself as rootView.
		rootView = mInflater.inflate(R.layout.arrows_layout, this, true);
	}
	
	public void setTitle(String title) {
		((TextView) rootView.findViewById(R.id.textTitle)).setText(title);
	}
	
	public void setText(String text) {
		((TextView) rootView.findViewById(R.id.textText)).setText(text);
	}
	
	public void setImage(Drawable drawable) {
		((ImageView) rootView.findViewById(R.id.imageView1)).setImageDrawable(drawable);
	}
	
	public void hideLeftArrow() {
		rootView.findViewById(R.id.buttonLeftArrow).setVisibility(View.GONE);
	}
	
	public void hideRightArrow() {
		rootView.findViewById(R.id.buttonRightArrow).setVisibility(View.GONE);
	}
	
	public void hideTopDescriptionText() {
		rootView.findViewById(R.id.textDesc).setVisibility(View.GONE);
	}
	
	/**
	 * Overrides the view's own click listener so that it is set on the layoutDesc child instead of
	 * this layout; the arrow buttons get their listeners through the two methods below.
	 */
	@Override
	public void setOnClickListener(OnClickListener onClickListener) {
		rootView.findViewById(R.id.layoutDesc).setOnClickListener(onClickListener);
	}
	
	public void setOnLeftArrowClickListener(OnClickListener onClickListener) {
		rootView.findViewById(R.id.buttonLeftArrow).setOnClickListener(onClickListener);
	}
	
	public void setOnRightArrowClickListener(OnClickListener onClickListener) {
		rootView.findViewById(R.id.buttonRightArrow).setOnClickListener(onClickListener);
	}
	
	/**
	 * The image is set to a fixed half opacity; nothing in this class sets it back.
	 */
	public void setAlphaOnImage() {
		rootView.findViewById(R.id.imageView1).setAlpha(.5f);
	}

}
