package com.fenvara.live360.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Divider under each row of a vertical list, inset by getInset() pixels on the left and right.
 */
public class InsetDividerItemDecoration extends DividerItemDecoration {
    private final Rect bounds = new Rect();

    public InsetDividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }

    /**
     * Inset in pixels on each side; 0 by default.
     */
    protected int getInset() {
        return 0;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        Drawable divider = getDrawable();
        if (parent.getLayoutManager() == null || divider == null) {
            return;
        }
        int left = parent.getPaddingLeft() + getInset();
        int right = parent.getWidth() - parent.getPaddingRight() - getInset();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            parent.getDecoratedBoundsWithMargins(child, bounds);
            int bottom = bounds.bottom + Math.round(child.getTranslationY());
            divider.setBounds(left, bottom - divider.getIntrinsicHeight(), right, bottom);
            divider.draw(c);
        }
    }
}
