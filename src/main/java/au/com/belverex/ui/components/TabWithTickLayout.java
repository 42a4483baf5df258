/*
 * A RelativeLayout compound view that inflates tab_with_tick_view into itself and shows one of
 * three states: selected, finished or unselected. Each state method sets the title colour, the
 * tick visibility and the background drawable together, so the states can be applied in any order
 * without leaving anything over from an earlier one.
 */
package au.com.belverex.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import au.com.belverex.R;

public class TabWithTickLayout extends RelativeLayout {
	private final LayoutInflater mInflater;
	private View rootView;

	public TabWithTickLayout(Context context) {
		super(context);
		mInflater = LayoutInflater.from(context);
		init();
	}

	public TabWithTickLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mInflater = LayoutInflater.from(context);
		init();
	}

	public TabWithTickLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mInflater = LayoutInflater.from(context);
		init();
	}

	private void init() {
		// attachToRoot is true, so the children belong to this view and rootView is this view
		// itself.
		rootView = mInflater.inflate(R.layout.tab_with_tick_view, this, true);
	}
	
	public void setTitle(String title) {
		((TextView) rootView.findViewById(R.id.textTab)).setText(title);
	}
	
	/**
	 * The selected state uses green text and no tick; only the finished state shows the tick.
	 */
	public void setSelected() {
		((TextView) rootView.findViewById(R.id.textTab)).setTextColor(getContext().getResources().getColor(R.color.main_green));
		setTicked(false);
		setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.tab_tick_selected_background));
	}
	
	public void setSuccessfullyFinished() {
		((TextView) rootView.findViewById(R.id.textTab)).setTextColor(getContext().getResources().getColor(R.color.menu_text));
		setTicked(true);
		setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.tab_tick_finished_background));
	}
	
	public void setUnselected() {
		((TextView) rootView.findViewById(R.id.textTab)).setTextColor(getContext().getResources().getColor(R.color.menu_text));
		setTicked(false);
		setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.tab_tick_background));
	}
	
	private void setTicked(boolean ticked) {
		// INVISIBLE rather than GONE keeps the tick's space in the layout whether it is shown or
		// not.
		rootView.findViewById(R.id.imageTick).setVisibility(ticked ? View.VISIBLE : View.INVISIBLE);
	}
	
}
