/*
 * Spaces RecyclerView items along one axis and draws the theme's list divider before items that
 * ask for it. Each item's ViewHolder decides through DividerVisibility, and holders that do not
 * implement it fall back to defaultDividerVisible. getItemOffsets reserves the divider size plus
 * padding before such items, and adds extra edge space at the first content item and at the last
 * item. onDraw then paints the divider into that gap, before each visible child except the first.
 */
package com.mivorio.dev137436.app216071;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    private Drawable divider;
    private int orientation, dividerPadding, offset;
    private boolean defaultDividerVisible, hasHeader;

    /**
     * Throws IllegalArgumentException for any orientation other than HORIZONTAL or VERTICAL.
     * Because hasHeader is set to true here, position 1 counts as the first content item.
     */
    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs,  int orientation) {
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        this.hasHeader = true;
        // Both the edge offset and the padding added before each divider come from the
        // material_padding dimension.
        dividerPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        offset = dividerPadding;
    }

    private boolean shouldDrawDivider(View view, RecyclerView parent) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        if (holder instanceof DividerVisibility) {
            return ((DividerVisibility)holder).isDividerVisible();
        } else {
            return defaultDividerVisible;
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int itemPosition = parent.getChildLayoutPosition(view);
        parent.getAdapter().getItemCount();
        int calculatedOffsetEnd = 0,calculatedOffsetStart = 0;
        // With a header, position 1 gets the leading edge offset and position 0 gets none. Because
        // of the else-if, an item that is both first and last gets only the start offset.
        if (itemPosition == (hasHeader ? 1 : 0)) {
            calculatedOffsetStart = offset;
        } else if (itemPosition == parent.getAdapter().getItemCount() - 1) {
            calculatedOffsetEnd = offset;
        }
        // Position 0 never gets a divider. For example, in vertical mode with a divider height of
        // 2 and padding of 16, a divider item at position 1 gets top 2 + 16 + 16 = 34 and bottom
        // 0.
        if (itemPosition > 0 && shouldDrawDivider(view, parent)) {
            calculatedOffsetStart += dividerPadding;
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, divider.getIntrinsicHeight() + calculatedOffsetStart, 0,
                        calculatedOffsetEnd);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(divider.getIntrinsicWidth() + calculatedOffsetStart, 0,
                        calculatedOffsetEnd, 0);
            }
        } else {
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, calculatedOffsetStart, 0, calculatedOffsetEnd);
            } else {
                outRect.set(calculatedOffsetStart, 0, calculatedOffsetEnd, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();
            int count = parent.getChildCount();
            int dividerHeight = divider.getIntrinsicHeight();
            // The loop starts at child index 1, so the first visible child gets no divider even if
            // it is not at adapter position 0.
            for (int i = 1; i < count; i++) {
                View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Adding 0.5 before truncating rounds the translation to whole pixels, so the
                    // divider follows the item while it is animated.
                    int translationY = (int) (child.getTranslationY() + 0.5f);
                    // The divider sits directly above the child's top margin, so the padding
                    // reserved in getItemOffsets lies above the divider.
                    int top = child.getTop() - params.topMargin - dividerHeight + translationY;
                    divider.setBounds(left, top, right, top + dividerHeight);
                    divider.draw(canvas);
                }
            }
        } else {
            int top = parent.getPaddingTop();
            int bottom = parent.getHeight() - parent.getPaddingBottom();
            int count = parent.getChildCount();
            int dividerWidth = divider.getIntrinsicHeight();
            for (int i = 1; i < count; i++) {
                View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    int translationX = (int) (child.getTranslationX() + 0.5f);
                    int left = child.getLeft() - params.leftMargin - dividerWidth + translationX;
                    divider.setBounds(left, top, left + dividerWidth, bottom);
                    divider.draw(canvas);
                }
            }
        }
    }

    /**
     * Implemented by ViewHolders to override the default per item. Both the offsets and the
     * drawing consult it.
     */
    public interface DividerVisibility {
        /**
         * Return {@code true} if the divider before this RecyclerView item
         * should be visible, {@code false} if it should not be.
         */
        boolean isDividerVisible();
    }
}
