/*
 * Extends the support FragmentTabHost to build tabs from TabsSpecification values, each with a
 * custom indicator view whose text colour and underline show selection. It also adds a hidden
 * extra tab, so that it can make that tab current and leave none of the visible tabs looking
 * selected. createTabs must be called first, because it fills viewsMap and every selection method
 * reads it. On each tab change the tag is mapped back to its enum constant, the indicators are
 * repainted and any TabChangedListener is told. The hidden tab's tag maps to no constant, so
 * selecting it causes no repaint and no callback.
 */
package au.com.belverex.ui.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentTabHost;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabWidget;
import android.widget.TextView;

import au.com.belverex.R;
import au.com.belverex.ui.DummyFragment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomFragmentTabHost extends FragmentTabHost {
	/**
	 * Maps each spec to its indicator view; the map is replaced on every createTabs call.
	 */
	private Map<TabsSpecification, View> viewsMap;
	private final String HIDDEN_TAB_TAG = "hiddenTab";
	private TabChangedListener tabChangedListener;
	/**
	 * Text colour of the selected tab; it stays black until setSelectedColor is called.
	 */
	private int selectedColor = Color.BLACK;

	public CustomFragmentTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomFragmentTabHost(Context context) {
		this(context, null);
	}
	
	public void createTabs(List<TabsSpecification> tabs) {
		viewsMap = new HashMap< TabsSpecification , View>();
		for (TabsSpecification spec : tabs) {
			addTab(spec);
		}
		// The hidden tab is added after all visible tabs, so its index equals tabs.size().
		addDummyFragmentForDeselecting(tabs);
		setOnTabChangedListener(new OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				final TabsSpecification tabs = TabsSpecification.getById(tabId);
				if (tabs != null) {
					setSelectedTab(tabs);					
					if (tabChangedListener != null) {
						tabChangedListener.tabSelected(tabs);
					}
				}
			}
		});

		
	}
	
	@Override
	protected Parcelable onSaveInstanceState() {
		// Calls super but returns null, so this view saves no state of its own; after recreation
		// the tab shown depends on the caller's next selectTab.
		super.onSaveInstanceState();
		return null;
	}
	
	// Adds an invisible tab that can be selected so that no visible tab appears selected
	private void addDummyFragmentForDeselecting(List<TabsSpecification> tabs) {
		TabSpec spec = newTabSpec(HIDDEN_TAB_TAG).setIndicator(""); 
		addTab(spec, DummyFragment.class, null);
		
		TabWidget widget = getTabWidget();
		// For example, with two visible tabs the hidden tab is child index 2.
		View identityTab = widget.getChildTabViewAt(tabs.size());
		identityTab.setVisibility(View.GONE);
	}
	
	private void deselectAllTabs() {
		for (TabsSpecification id : viewsMap.keySet()) {
			((TextView) viewsMap.get(id).findViewById(R.id.textViewTab)).setTextColor(getResources().getColor(R.color.unselected_tab));
			viewsMap.get(id).findViewById(R.id.selectedLineTab).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Unlike selectTab, this switches to the hidden tab. The change listener finds no spec for
	 * that tag, so every indicator stays greyed.
	 */
	public void deselectAllTabsWithDummy() {
		for (TabsSpecification id : viewsMap.keySet()) {
			((TextView) viewsMap.get(id).findViewById(R.id.textViewTab)).setTextColor(getResources().getColor(R.color.unselected_tab));
			viewsMap.get(id).findViewById(R.id.selectedLineTab).setVisibility(View.GONE);
		}
		
		setCurrentTabByTag(HIDDEN_TAB_TAG);
	}

	private void setSelectedTab(View view) {
		if (view == null) {
			return;
		}
		((TextView) view.findViewById(R.id.textViewTab)).setTextColor(selectedColor);
		view.findViewById(R.id.selectedLineTab).setVisibility(View.VISIBLE);		
	}
	
	public void setSelectedColor(int color) {
		selectedColor = color;
	}

	public void selectTab(TabsSpecification tab) {
		// A null tab falls back to FEED.
		if (tab == null) {
			tab = TabsSpecification.FEED;
		}
		setCurrentTabByTag(tab.getId());
		// The indicators are repainted directly because setCurrentTabByTag fires the change
		// listener only when the current tab actually changes.
		setSelectedTab(tab);
	}

	private void setSelectedTab(TabsSpecification tab) {
		// Every indicator is cleared first so that at most one tab appears selected.
		deselectAllTabs();
		if (tab == null) {
			return;
		}
		setSelectedTab(viewsMap.get(tab));
	}

	private void addTab(TabsSpecification tab) {
		TabSpec spec = newTabSpec(tab.getId());
		View view = createTabView(tab.getStringResourceId(), tab.getDrawableResourceId());
		spec.setIndicator(view);
		Bundle args = new Bundle();
		// Each fragment gets its tab id under "fragmentType", so specs that share a fragment class
		// still pass different arguments.
		args.putString("fragmentType", tab.getId());
		addTab(spec, tab.getFragmentClass(), args);
		viewsMap.put(tab, view);
	}

	private View createTabView(int textId, int imageId) {
		// Inflated without a parent; the tab widget attaches the view through setIndicator.
		final View view = LayoutInflater.from(getContext()).inflate(R.layout.tab, null, false);
		final TextView textView = (TextView) view.findViewById(R.id.textViewTab);
		// -1 means no icon, and every constant in TabsSpecification currently passes -1.
		if (imageId != -1) {
			Drawable image = getResources().getDrawable(imageId);
			int h = image.getIntrinsicHeight();
			int w = image.getIntrinsicWidth();
			// The bounds are set by hand because setCompoundDrawables draws nothing for a drawable
			// without bounds.
			image.setBounds( 0, 0, w, h );
			textView.setCompoundDrawables(image, null, null, null);
		}

		textView.setText(getResources().getString(textId));
		return view;
	}
	
	public void setTabChangedListener(TabChangedListener listener) {
		tabChangedListener  = listener;
	}
	
	public interface TabChangedListener {
		public void tabSelected(TabsSpecification specification);
	}
}
