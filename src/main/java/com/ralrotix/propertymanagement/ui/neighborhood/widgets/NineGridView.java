/*
 * Lays out up to nine square ImageViews from an ImageAdapter in one, two or three columns.
 * setAdapter is the only place the children change. It keeps imageViews and the child list in the
 * same order, offers old cells back to the adapter, removes surplus cells and rebinds the click
 * listeners. onMeasure sizes every cell from the width the parent offers, and onLayout places the
 * cells row by row using those measured sizes, so layout relies on a prior measure.
 */
package com.ralrotix.propertymanagement.ui.neighborhood.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows up to nine images from its adapter: one large cell, two columns for 2 or 4 images,
 * three columns otherwise.
 */
public class NineGridView extends ViewGroup {

    /**
     * An adapter with more items shows only its first nine.
     */
    private static final int MAX_COUNT = 9;

    private final int gap;
    private final List<ImageView> imageViews = new ArrayList<>();
    private ImageAdapter adapter;
    private OnImageClickListener onImageClickListener;

    public NineGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 4 dp rounded to pixels; for example, density 3 gives 12 px.
        gap = Math.round(4 * getResources().getDisplayMetrics().density);
    }

    public ImageAdapter getAdapter() {
        return adapter;
    }

    /**
     * Rebuilds the cells from the adapter, handing the existing ImageViews back for reuse.
     */
    public void setAdapter(ImageAdapter adapter) {
        this.adapter = adapter;
        // A null adapter gives a count of 0, which removes every cell and hides the view.
        int count = adapter == null ? 0 : Math.min(adapter.getCount(), MAX_COUNT);
        for (int i = 0; i < count; i++) {
            ImageView old = i < imageViews.size() ? imageViews.get(i) : null;
            ImageView view = adapter.getView(i, old);
            // When the adapter returns a different view, it replaces the old one at the same
            // index, in both the list and the children.
            if (view != old) {
                if (old != null) {
                    removeView(old);
                    imageViews.set(i, view);
                } else {
                    imageViews.add(view);
                }
                // Inserting at index i keeps the child order identical to the imageViews order.
                addView(view, i);
            }
            final int position = i;
            // The listener is rebound on every setAdapter with a fixed index. It reads
            // onImageClickListener when clicked, so a listener set after setAdapter still receives
            // clicks.
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onImageClickListener != null) {
                        onImageClickListener.onImageClick(position, v);
                    }
                }
            });
        }
        // Trims surplus cells from the end. For example, going from nine images to three removes
        // six.
        while (imageViews.size() > count) {
            removeView(imageViews.remove(imageViews.size() - 1));
        }
        setVisibility(count == 0 ? GONE : VISIBLE);
        requestLayout();
    }

    public void setOnImageClickListener(OnImageClickListener listener) {
        this.onImageClickListener = listener;
    }

    /**
     * The image cells in display order.
     */
    public List<ImageView> getImageViews() {
        // Returns the live list, which setAdapter later changes.
        return imageViews;
    }

    private int columns(int count) {
        if (count == 1) return 1;
        // Four images form a 2x2 square. Three images form one row of three, and five images form
        // two rows of three columns.
        if (count == 2 || count == 4) return 2;
        return 3;
    }

    private int cellSize(int innerWidth, int count) {
        // Cells are a third of the inner width after two gaps, and a single image spans two cells
        // plus a gap. For example, an inner width of 312 with a gap of 12 gives 96, or 204 for a
        // single image.
        int cell = (innerWidth - 2 * gap) / 3;
        return count == 1 ? 2 * cell + gap : cell;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int count = imageViews.size();
        int height = 0;
        if (count > 0) {
            // Clamped at 0 because the cell size goes negative when the offered width is smaller
            // than the padding plus the two gaps.
            int cell = Math.max(cellSize(width - getPaddingLeft() - getPaddingRight(), count), 0);
            // Ceiling division: five images in three columns give (5 + 2) / 3 = 2 rows.
            int rows = (count + columns(count) - 1) / columns(count);
            int spec = MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY);
            for (ImageView view : imageViews) {
                view.measure(spec, spec);
            }
            // Rows are separated by one gap each. For example, two rows of 96 with a gap of 12
            // give 204.
            height = rows * cell + (rows - 1) * gap;
        }
        // The width is taken from the spec whatever its mode, so an UNSPECIFIED spec of size 0
        // gives zero-size cells.
        setMeasuredDimension(width, height + getPaddingTop() + getPaddingBottom());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = imageViews.size();
        if (count == 0) return;
        int columns = columns(count);
        for (int i = 0; i < count; i++) {
            ImageView view = imageViews.get(i);
            // Uses the measured width so that placement matches onMeasure.
            int cell = view.getMeasuredWidth();
            // For example, with four images, index 3 lands in column 1 and row 1.
            int left = getPaddingLeft() + (i % columns) * (cell + gap);
            int top = getPaddingTop() + (i / columns) * (cell + gap);
            view.layout(left, top, left + cell, top + cell);
        }
    }

    /**
     * Supplies the images of a NineGridView.
     */
    public interface ImageAdapter {
        int getCount();

        /**
         * Returns the ImageView for position, reusing convertView when it is not null.
         */
        ImageView getView(int position, ImageView convertView);
    }

    public interface OnImageClickListener {
        void onImageClick(int position, View view);
    }
}
