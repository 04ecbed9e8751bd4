package app.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Screen-density and keyboard helpers.
 */
public class DensityUtil {

    /** Converts dp to pixels with the context's display density. */
    public static float dpToPx(float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static float toPixels(float dp, Context context) {
        return dpToPx(dp, context);
    }

    /** The width the view wants when laid out without constraints. */
    public static int measureWidth(Context context, View view) {
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(spec, spec);
        return view.getMeasuredWidth();
    }

    public static int getViewWidth(Context context, View view) {
        return measureWidth(context, view);
    }

    public static int getItemWidth(Context context, View view) {
        return measureWidth(context, view);
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null && view != null)
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void hideSoftInput(Context context, View view) {
        hideKeyboard(context, view);
    }
}
