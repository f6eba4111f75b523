package com.evvotec.android.customviews.sectionalheader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * List with rounded corners whose top shows the header of the section that the first visible row
 * belongs to, pinned while the section scrolls and pushed up by the next section's header. The
 * adapter fills the pinned header through {@link PinnedHeaderAdapter}.
 */
public class AmazingListView extends ListView {

    /**
     * Adapter of sections: says which rows are section headers and fills the pinned header for a
     * row.
     */
    public interface PinnedHeaderAdapter {
        boolean isSectionHeader(int position);

        void configurePinnedHeader(View header, int position);
    }

    private View pinnedHeaderView;
    private int cornerRadius;
    private final Path clipPath = new Path();

    public AmazingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCornerRadius(int cornerRadius) {
        this.cornerRadius = cornerRadius;
        invalidate();
    }

    public void setPinnedHeaderView(View view) {
        pinnedHeaderView = view;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int saveCount = canvas.save();
        if (cornerRadius > 0) {
            clipPath.reset();
            clipPath.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), cornerRadius, cornerRadius, Path.Direction.CW);
            canvas.clipPath(clipPath);
        }
        super.dispatchDraw(canvas);
        drawPinnedHeader(canvas);
        canvas.restoreToCount(saveCount);
    }

    private void drawPinnedHeader(Canvas canvas) {
        ListAdapter adapter = getAdapter();
        if (pinnedHeaderView == null || !(adapter instanceof PinnedHeaderAdapter) || adapter.getCount() == 0) {
            return;
        }
        PinnedHeaderAdapter sections = (PinnedHeaderAdapter) adapter;
        int position = getFirstVisiblePosition() - getHeaderViewsCount();
        if (position < 0 || position >= adapter.getCount()) {
            return;
        }
        sections.configurePinnedHeader(pinnedHeaderView, position);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        pinnedHeaderView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int headerHeight = pinnedHeaderView.getMeasuredHeight();
        pinnedHeaderView.layout(0, 0, width, headerHeight);

        // The next section's header pushes the pinned one up as it reaches it.
        int top = getPaddingTop();
        View nextRow = getChildAt(1);
        if (nextRow != null && position + 1 < adapter.getCount() && sections.isSectionHeader(position + 1)
                && nextRow.getTop() < top + headerHeight) {
            top = nextRow.getTop() - headerHeight;
        }
        canvas.save();
        canvas.translate(getPaddingLeft(), top);
        pinnedHeaderView.draw(canvas);
        canvas.restore();
    }
}
