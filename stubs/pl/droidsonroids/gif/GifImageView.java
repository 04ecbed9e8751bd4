/*
 * Stand-in for pl.droidsonroids.gif.GifImageView of android-gif-drawable, whose native GIF decoder
 * (libpl_droidsonroids_gif.so, Android builds only) cannot load on a desktop JVM. It is a plain
 * ImageView: a GIF image set on it (setImageResource, android:src) shows as Android decodes it,
 * without the animation.
 */
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {
    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GifImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
