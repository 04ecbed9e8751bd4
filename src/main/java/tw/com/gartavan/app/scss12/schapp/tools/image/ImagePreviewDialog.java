/*
 * Builds its whole layout in code: a black FrameLayout holds a zoomable PinchImageView filling the
 * screen and a small close mark in a top corner. Glide then loads the given URL or path into the
 * image view.
 */
package tw.com.gartavan.app.scss12.schapp.tools.image;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

/**
 * Shows one picture (a server URL or a local path) full screen, zoomable; the close mark or the
 * back key closes it.
 */
public class ImagePreviewDialog extends Dialog {

    public ImagePreviewDialog(Context context, String imageUrl) {
        // The platform theme gives a black window with no title bar that covers the whole screen.
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(Color.BLACK);

        // No attribute set is passed because the view is created in code, not inflated.
        PinchImageView imageView = new PinchImageView(context, null);
        root.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView close = new TextView(context);
        close.setText("✕");
        close.setTextColor(Color.WHITE);
        close.setTextSize(24);
        // Converts 16 dp to pixels; at a density of 2 this is 32 px on every side, which enlarges
        // the mark's touch area.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        close.setPadding(padding, padding, padding, padding);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // TOP | END puts the mark top right in left-to-right layouts and top left in right-to-left
        // ones. Added after the image, it is drawn above the image and gets touches first.
        root.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));

        setContentView(root);
        // Glide loads asynchronously; once it sets the drawable, PinchImageView.setImageDrawable
        // fits it to the view.
        Glide.with(context).load(imageUrl).into(imageView);
    }
}
