// Stand-in for bingoogolapple's BGAPhotoPicker BGAPhotoPickerPreviewActivity (cn.bingoogolapple.photopicker.activity), written from this app's calls.
package cn.bingoogolapple.photopicker.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

/**
 * Shows the preview photos full-screen, starting at currentPosition; a tap moves to the next one.
 * It always finishes with the selected photos in the result (RESULT_CANCELED on back), so
 * BGAPhotoPickerActivity.getSelectedPhotos gives the unchanged selection.
 */
public class BGAPhotoPickerPreviewActivity extends Activity {
    private static final String EXTRA_PREVIEW_PHOTOS = "EXTRA_PREVIEW_PHOTOS";
    private static final String EXTRA_CURRENT_POSITION = "EXTRA_CURRENT_POSITION";
    private static final String EXTRA_IS_FROM_TAKE_PHOTO = "EXTRA_IS_FROM_TAKE_PHOTO";

    private ArrayList<String> mPreviewPhotos;
    private int mPosition;
    private ImageView mImageView;
    private TextView mIndexView;

    public static class IntentBuilder {
        private final Intent mIntent;

        public IntentBuilder(Context context) {
            mIntent = new Intent(context, BGAPhotoPickerPreviewActivity.class);
        }

        public IntentBuilder previewPhotos(ArrayList<String> previewPhotos) {
            mIntent.putStringArrayListExtra(EXTRA_PREVIEW_PHOTOS, BGAPhotoPickerActivity.copy(previewPhotos));
            return this;
        }

        public IntentBuilder selectedPhotos(ArrayList<String> selectedPhotos) {
            mIntent.putStringArrayListExtra(BGAPhotoPickerActivity.EXTRA_SELECTED_PHOTOS, BGAPhotoPickerActivity.copy(selectedPhotos));
            return this;
        }

        public IntentBuilder maxChooseCount(int maxChooseCount) {
            mIntent.putExtra(BGAPhotoPickerActivity.EXTRA_MAX_CHOOSE_COUNT, maxChooseCount);
            return this;
        }

        public IntentBuilder currentPosition(int currentPosition) {
            mIntent.putExtra(EXTRA_CURRENT_POSITION, currentPosition);
            return this;
        }

        /** Kept in the intent; this preview never changes the selection. */
        public IntentBuilder isFromTakePhoto(boolean isFromTakePhoto) {
            mIntent.putExtra(EXTRA_IS_FROM_TAKE_PHOTO, isFromTakePhoto);
            return this;
        }

        public Intent build() {
            return mIntent;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreviewPhotos = getIntent().getStringArrayListExtra(EXTRA_PREVIEW_PHOTOS);
        if (mPreviewPhotos == null) mPreviewPhotos = new ArrayList<>();
        mPosition = getIntent().getIntExtra(EXTRA_CURRENT_POSITION, 0);
        // The library's preview lets the user check and uncheck photos and sends RESULT_OK from
        // its done button, while this stub sets only this cancelled result.
        setResult(RESULT_CANCELED, new Intent().putStringArrayListExtra(
                BGAPhotoPickerActivity.EXTRA_SELECTED_PHOTOS,
                BGAPhotoPickerActivity.getSelectedPhotos(getIntent())));

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        mImageView = new ImageView(this);
        mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        root.addView(mImageView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mIndexView = new TextView(this);
        mIndexView.setTextColor(Color.WHITE);
        mIndexView.setTextSize(16);
        int margin = (int) (16 * getResources().getDisplayMetrics().density);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        lp.topMargin = margin;
        root.addView(mIndexView, lp);
        setContentView(root);

        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mPreviewPhotos.isEmpty()) {
                    // The library's preview moves between photos by swiping a pager, and a tap
                    // there shows or hides its title bar instead.
                    mPosition = (mPosition + 1) % mPreviewPhotos.size();
                    showCurrent();
                }
            }
        });
        showCurrent();
    }

    private void showCurrent() {
        if (mPreviewPhotos.isEmpty()) return;
        if (mPosition < 0 || mPosition >= mPreviewPhotos.size()) mPosition = 0;
        mIndexView.setText((mPosition + 1) + " / " + mPreviewPhotos.size());
        Glide.with(this).load(mPreviewPhotos.get(mPosition)).into(mImageView);
    }
}
