/*
 * Draws one outlined dot per page of the attached ViewPager and fills the dot at currentPage.
 * setViewPager registers this view as the pager's page-change listener, copies its current item
 * and asks for a new layout. Page selections then update currentPage and trigger a redraw, and
 * each pager event is passed on to the optional listener. onMeasure and onDraw both read the page
 * count from the pager's adapter, so the row's width follows that count.
 */
package au.com.belverex.ui.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Row of dots under a ViewPager: one circle per page, the current page's filled. It listens to
 * the pager itself and forwards the events to the listener given to setOnPageChangeListener.
 */
public class CirclePageIndicator extends View implements PageIndicator {

    private static final int COLOR = Color.rgb(0x8E, 0x8E, 0x8E);

    private final Paint paintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Dot radius in pixels, equal to 3dp; at density 2 it is 6px, and the 1dp outline is 2px wide.
     */
    private final float radius;

    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    private int currentPage;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);

        float density = getResources().getDisplayMetrics().density;
        radius = 3 * density;

        paintStroke.setStyle(Paint.Style.STROKE);
        paintStroke.setColor(COLOR);
        paintStroke.setStrokeWidth(density);

        paintFill.setStyle(Paint.Style.FILL);
        paintFill.setColor(COLOR);
    }

    @Override
    public void setViewPager(ViewPager view) {
        // Attaching the same pager again returns early, so this view is not registered with it
        // twice.
        if (viewPager == view) {
            return;
        }
        if (viewPager != null) {
            // Unregistering from the previous pager stops its events from moving this view's dots.
            viewPager.removeOnPageChangeListener(this);
        }
        viewPager = view;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(this);
            currentPage = viewPager.getCurrentItem();
        } else {
            currentPage = 0;
        }
        notifyDataSetChanged();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    @Override
    public void setCurrentItem(int item) {
        if (viewPager != null) {
            viewPager.setCurrentItem(item);
        }
        // Stored even without a pager. An index outside the page range leaves every dot unfilled,
        // since no loop index matches it.
        currentPage = item;
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        // A different page count changes the desired width, so a new layout is requested as well
        // as a redraw.
        requestLayout();
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        invalidate();
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }

    private int getPageCount() {
        if (viewPager == null) {
            return 0;
        }
        PagerAdapter adapter = viewPager.getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int count = getPageCount();
        if (count == 0) {
            return;
        }

        // Circles are 4 radii apart from centre to centre, and the row is centred in the view.
        float spacing = radius * 4;
        // With density 2 and 3 pages, spacing is 24px and the row spans 48px between the outer
        // centres; in a 100px content width, startX is padding-left plus 26, giving centres at 26,
        // 50 and 74.
        float rowWidth = (count - 1) * spacing;
        int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float startX = getPaddingLeft() + (contentWidth - rowWidth) / 2f;
        float centerY = getPaddingTop() + contentHeight / 2f;

        for (int i = 0; i < count; i++) {
            float centerX = startX + i * spacing;
            // The current dot is filled first and then outlined like the others, so every dot has
            // the same edge.
            if (i == currentPage) {
                canvas.drawCircle(centerX, centerY, radius, paintFill);
            }
            canvas.drawCircle(centerX, centerY, radius, paintStroke);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getPageCount();
        float strokeWidth = paintStroke.getStrokeWidth();

        // The stroke is centred on the circle's edge, so half its width extends beyond the radius
        // on each side. With 3 pages at density 2 the width is 48 + 12 + 2 = 62px plus padding,
        // and the height is 12 + 2 = 14px plus padding.
        int desiredWidth = (int) Math.ceil(getPaddingLeft() + getPaddingRight()
                + (count > 0 ? (count - 1) * radius * 4 + 2 * radius + strokeWidth : 0));
        int desiredHeight = (int) Math.ceil(getPaddingTop() + getPaddingBottom() + 2 * radius + strokeWidth);

        // resolveSize uses the parent's size when it is exact, and caps the desired size when the
        // parent gives an at-most limit.
        setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec), resolveSize(desiredHeight, heightMeasureSpec));
    }
}
