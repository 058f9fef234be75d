// Stand-in for iielse's ImageWatcher (ch.ielse.view.imagewatcher), written from this app's calls.
package ch.ielse.view.imagewatcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * A full-screen overlay that pages through a group of images. show() makes it visible at the
 * tapped image; every page is fetched through the Loader, starting from the thumbnail's drawable.
 * A tap or handleBackPressed() closes it; a long press goes to the OnPictureLongPressListener.
 */
public class ImageWatcher extends FrameLayout {
    private final ViewPager mPager;
    private final TextView mIndexView;
    private Loader mLoader;
    private int mErrorImageRes;
    private OnPictureLongPressListener mLongPressListener;

    public ImageWatcher(Context context) {
        this(context, null);
    }

    public ImageWatcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        mPager = new ViewPager(context);
        addView(mPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mIndexView = new TextView(context);
        mIndexView.setTextColor(Color.WHITE);
        mIndexView.setTextSize(16);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        lp.topMargin = dp(16);
        addView(mIndexView, lp);
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndex(position);
            }
        });
        setVisibility(GONE);
    }

    public interface Loader {
        void load(Context context, String url, LoadCallback lc);
    }

    public interface LoadCallback {
        void onResourceReady(Bitmap resource);

        void onLoadStarted(Drawable placeholder);

        void onLoadFailed(Drawable errorDrawable);
    }

    public interface OnPictureLongPressListener {
        void onPictureLongPress(ImageView v, String url, int pos);
    }

    public void setLoader(Loader loader) {
        mLoader = loader;
    }

    public void setErrorImageRes(int resId) {
        mErrorImageRes = resId;
    }

    /** Height of a translucent status bar; the index label is moved below it. */
    public void setTranslucentStatus(int statusBarHeight) {
        ((LayoutParams) mIndexView.getLayoutParams()).topMargin = statusBarHeight + dp(16);
        mIndexView.requestLayout();
    }

    public void setOnPictureLongPressListener(OnPictureLongPressListener listener) {
        mLongPressListener = listener;
    }

    /**
     * Opens the viewer on clicked, one page per view of imageGroupList, page p showing
     * urlList.get(p).
     */
    public void show(ImageView clicked, final List<ImageView> imageGroupList, final List<String> urlList) {
        if (mLoader == null) throw new NullPointerException("please invoke `setLoader` first");
        int index = imageGroupList.indexOf(clicked);
        if (index < 0 || urlList.size() < imageGroupList.size()) {
            throw new IllegalArgumentException("clicked must be one of imageGroupList, with a url for each image");
        }
        final int count = imageGroupList.size();
        mPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return count;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView page = createPage(imageGroupList.get(position), urlList.get(position), position);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        mPager.setCurrentItem(index, false);
        showIndex(index);
        setVisibility(VISIBLE);
        bringToFront();
    }

    /** Closes the viewer if it is open; returns whether it was. */
    public boolean handleBackPressed() {
        // Closing here hides the view and drops the adapter at once, whereas the library's viewer
        // animates the picture back to its thumbnail.
        if (getVisibility() != VISIBLE) return false;
        setVisibility(GONE);
        mPager.setAdapter(null);
        return true;
    }

    private ImageView createPage(ImageView thumbnail, final String url, final int position) {
        final ImageView page = new ImageView(getContext());
        // Each page is a plain ImageView fitted to the view, without the pinch zoom and drag
        // gestures that the library's viewer gives its pictures.
        page.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Drawable thumb = thumbnail.getDrawable();
        if (thumb != null && thumb.getConstantState() != null) {
            page.setImageDrawable(thumb.getConstantState().newDrawable(getResources()));
        }
        page.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBackPressed();
            }
        });
        page.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mLongPressListener == null) return false;
                mLongPressListener.onPictureLongPress(page, url, position);
                return true;
            }
        });
        mLoader.load(getContext(), url, new LoadCallback() {
            @Override
            public void onResourceReady(Bitmap resource) {
                page.setImageBitmap(resource);
            }

            @Override
            public void onLoadStarted(Drawable placeholder) {
                if (placeholder != null) page.setImageDrawable(placeholder);
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                if (mErrorImageRes != 0) {
                    page.setImageResource(mErrorImageRes);
                } else if (errorDrawable != null) {
                    page.setImageDrawable(errorDrawable);
                }
            }
        });
        return page;
    }

    private void showIndex(int position) {
        if (mPager.getAdapter() == null) return;
        mIndexView.setText((position + 1) + " / " + mPager.getAdapter().getCount());
    }

    private int dp(float value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
