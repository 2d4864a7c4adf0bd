/*
 * Base for the app's popups. It applies a no-title, full-screen style, with cancel behaviour taken
 * from protected fields. While a popup is shown, analytics records it as its own screen, and on
 * dismiss the screen name goes back to the host activity. applyGradient repaints a popup's
 * background as a display-sized bitmap with a pattern and a radial gradient laid over it.
 */
package com.synotor.moneyquiz.fragments.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.StyleRes;

import com.synotor.moneyquiz.R;
import com.synotor.moneyquiz.classes.App;
import com.synotor.wmanalytics.WMAnalyticsManager;

/**
 * Base dialog fragment shared by the app's dialogs
 * The style and cancel behaviour of this dialog fragment can be changed by subclasses
 */
public class SuperDialogFragment extends DialogFragment implements View.OnClickListener {
    /**
     * By default the popup stays open on back press and outside taps; subclasses change these
     * fields in their constructor, because onCreate and onCreateDialog read them.
     */
    protected boolean isCancelable = false;
    protected boolean isCancelableOnTouchOutside = false;
    @StyleRes protected int styleResId = R.style.customDialogStyle;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, styleResId);
        setCancelable(isCancelable);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);

        // remove title
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // full screen, hide status bar
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        dialog.setCancelable(isCancelable);
        dialog.setCanceledOnTouchOutside(isCancelableOnTouchOutside);

        return dialog;
    }

    @Override
    public void dismiss() {
        if (this.getActivity() != null) {
            try {
                // Restores the host activity as the current analytics screen, replacing the name
                // set in onResume.
                WMAnalyticsManager.Companion.setScreenName(this.getActivity().getClass().getSimpleName());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        super.dismiss();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        WMAnalyticsManager.Companion.setScreenName(this.getClass().getSimpleName());
        WMAnalyticsManager.Companion.logScreen(this.getClass().getSimpleName());
    }

    @Override
    public void onClick(View v) {}

    public void applyGradient(View root) {
        applyGradient(root, false);
    }

    public void applyGradient(View root, boolean useRoot) {
        // Skipped when the app is low on memory because it allocates a full-display bitmap: 1080
        // by 1920 pixels at 4 bytes each is about 8.3 MB.
        if (root != null && !App.isRunningLowOnMemory) {
            View container = root.findViewById(R.id.popupContainerLinearLayout);

            // Without a popupContainerLinearLayout child, the root is painted only when useRoot is
            // true.
            if (container != null || useRoot) {
                View base = container != null ? container : root;

                Point size = new Point();
                getActivity().getWindowManager().getDefaultDisplay().getSize(size);

                Bitmap bitmap = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
                Drawable background = base.getBackground();
                Canvas canvas = new Canvas(bitmap);

                // Draw background
                background.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                // The existing background is stretched over the whole bitmap, so the base view
                // must already have one.
                background.draw(canvas);

                int stroke = getActivity().getResources().getDimensionPixelSize(R.dimen.stroke_thin);

                // Draw pattern
                Drawable pattern = getActivity().getResources().getDrawable(R.drawable.background_pattern);
                // Inset by the thin stroke width on each side, so the edge of the drawn background
                // stays visible around the pattern.
                pattern.setBounds(stroke, stroke, canvas.getWidth() - stroke, canvas.getHeight() - stroke);
                pattern.draw(canvas);

                // Apply gradient
                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
                // Alpha 168 of 255, about 66 percent, for the screen-blended layer.
                p.setAlpha(168);
                // Centered on the display with a radius equal to its shorter side: 1080 by 1920
                // gives center (540, 960) and radius 1080. Colors change at 0, 30, 60 and 100
                // percent of that radius, and CLAMP keeps the last color beyond it.
                p.setShader(new RadialGradient(
                        size.x / 2f, size.y / 2f, Math.min(size.x, size.y), new int[] {
                        getResources().getColor(R.color.gradient1),
                        getResources().getColor(R.color.gradient2),
                        getResources().getColor(R.color.gradient3),
                        getResources().getColor(R.color.gradient4), }, new float[] { 0f, 0.3f, 0.6f, 1f },
                        Shader.TileMode.CLAMP));
                canvas.drawRect(0, 0, size.x, size.y, p);

                base.setBackground(new BitmapDrawable(getResources(), bitmap));
            }

        }
    }
}
