/*
 * Draws a gray horizontal line across the top of each visible RecyclerView row and reserves space
 * below every row, both sized by one thickness value in pixels.
 */
package com.telvenia.radioxdevel.adapters;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private final Paint paint;
    private final float thickness;

    public DividerItemDecoration() {
        // Defaults to a 2-pixel line, which also gives each row a 2-pixel bottom inset.
        this(2);
    }

    /**
     * @param _thickness the line thickness, in pixels.
     */
    public DividerItemDecoration(float _thickness) {
        this.thickness = _thickness;
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paint.setStrokeWidth(_thickness);
        this.paint.setColor(Color.GRAY);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);

        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        // Only children currently attached to the RecyclerView are visited, so lines are drawn for
        // on-screen rows, not for every adapter item.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View view = parent.getChildAt(i);
            int top = layoutManager.getDecoratedTop(view);
            c.drawLine(
                    layoutManager.getDecoratedLeft(view),
                    top,
                    layoutManager.getDecoratedRight(view),
                    top,
                    paint

            );
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Only the bottom inset is set, floored to whole pixels: a thickness of 2.5 reserves 2
        // pixels, and a thickness below 1 reserves none.
        outRect.set(0, 0, 0, (int) Math.floor(thickness));
    }
}
