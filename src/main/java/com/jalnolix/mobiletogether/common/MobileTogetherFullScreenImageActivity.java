/*
 * Shows the image that the core API holds for full-screen viewing in a zoomable view, using the
 * light or dark theme chosen in settings. The theme is applied before super.onCreate so the layout
 * is inflated with it. The exception is dark mode on API 24 and 25, which onResume applies
 * instead.
 */
package com.jalnolix.mobiletogether.common;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatDelegate;

import com.jalnolix.mobiletogether.R;

public class MobileTogetherFullScreenImageActivity extends MobileTogetherActivityBase {

    @Override
    protected boolean isNeedsDelegate() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // Defaults to 0 when the intent has no WorkflowKey extra.
        m_nWorkflowKey = intent.getLongExtra("WorkflowKey", 0);
        boolean isScaled = intent.getBooleanExtra("FitToScreenSize", false);

        // Get theme from settings
        MobileTogetherCoreAPI api = GetApi();
        int theme = api.getTheme();



        // Set theme before layout creation
        if (theme == k_nTheme_Light) {
            // A light theme is set only when the system theme is not already light.
            if (!isSystemLightTheme()) {
                setSpecificLightTheme(android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);
            }
        } else if (theme == k_nTheme_Dark) {
            // On API 24 and 25 the night mode is set in onResume instead
            boolean isForceLight = (Build.VERSION.SDK_INT == Build.VERSION_CODES.N || Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1);

            if (!isForceLight && isSystemLightTheme()) {
                AppCompatDelegate delegate = getDelegate();
                delegate.setLocalNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.full_screen_image);

        try {
            byte[] imageData = GetApi().getImageToViewFullScreen();
            TouchImageView imageView = (TouchImageView) findViewById(R.id.imageView1);

            if (imageView != null && imageData != null) {
                BitmapFactory.Options bfo = new BitmapFactory.Options();
                // This first decode only reads the image size, so no pixel memory is allocated
                // before the scale and decode path are chosen.
                bfo.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(imageData, 0, imageData.length, bfo);
                bfo.inJustDecodeBounds = false;
                float bmpWidth = (float) bfo.outWidth;
                float bmpHeight = (float) bfo.outHeight;

                // Example: a 540x960 image on a 1080x1920 screen gives xyScale = min(2, 2) = 2. A
                // 4000x3000 image gives about min(0.27, 0.64) = 0.27.
                float xyScale = Math.min(getDisplayMetrics().getScreenWidth() / bmpWidth, getDisplayMetrics().getScreenHeight() / bmpHeight);
                // At least 2x zoom is allowed, or more when fitting a small image needs it.
                float maxZoom = Math.max(xyScale, 2);
                imageView.setMaxZoom(maxZoom);

                if (xyScale > 1) {
                    // If the image is smaller than the screen, stretch it to fill the screen
                    imageView.setMinZoom(xyScale);

                    //Center the zoom after fitting to screen
                    imageView.setScaleType(ImageView.ScaleType.CENTER);
                    // With FitToScreenSize the image opens already stretched; otherwise only the
                    // minimum zoom is raised to the fitting scale.
                    if (isScaled)
                        imageView.setZoom(xyScale);
                }

                float maxSize = MobileTogetherWorkingActivity.getMaxTextureSize();
                // Images larger than the maximum texture size in either direction are decoded as
                // tiles. Smaller images are decoded as a single bitmap.
                if (bmpWidth > maxSize || bmpHeight > maxSize) {
                    Drawable image = MobileTogetherWorkingActivity.decodeTiledImage(this, imageData);
                    imageView.setImageDrawable(image);
                } else {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                    imageView.setImageBitmap(bitmap);
                }
            }
        } catch (OutOfMemoryError e) {
            // An image too large for memory shows an error box instead of ending the activity.
            showMessageBox(R.string.Error, getString(R.string.out_of_memory));
        }
    }



    @Override
    protected void onResume() {
        super.onResume();

        // On API 24 and 25 the dark theme is applied here instead of before layout creation
        boolean isForceLight = (Build.VERSION.SDK_INT == Build.VERSION_CODES.N || Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1);



        if (isForceLight) {
            MobileTogetherCoreAPI api = GetApi();
            int theme = api.getTheme();

            if (theme == k_nTheme_Dark) {
                // Night mode is set only when isSwitchToNightMode returns true.
                if (isSwitchToNightMode()) {
                    AppCompatDelegate delegate = getDelegate();
                    delegate.setLocalNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                }
            }
        }
    }
}
