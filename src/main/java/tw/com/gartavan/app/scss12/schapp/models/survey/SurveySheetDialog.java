/*
 * Builds a bottom-sheet fragment whose whole view is made in code: a header with a centred title
 * and a close label, above a WebView that fills the rest of the height and loads the "url"
 * argument. onCreateView builds the views and starts the load. Once the dialog exists, onStart
 * stretches the sheet to full height, expands it and stops it from being dragged. onDestroyView
 * destroys the WebView and clears the field, so the page does not outlive the view. The "test"
 * argument only picks the title text.
 */
package tw.com.gartavan.app.scss12.schapp.models.survey;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * A full-height bottom sheet that shows a survey's web page for filling in (or, with the "test"
 * argument, for previewing). Arguments: "url" (the survey page) and "test" (boolean).
 */
public class SurveySheetDialog extends BottomSheetDialogFragment {
    /**
     * Kept so that onDestroyView destroys the same WebView that onCreateView made; it is null
     * before the view exists and after it is torn down.
     */
    private WebView webView;

    /**
     * Returns an instance with no arguments; the caller sets "url" and "test" with setArguments
     * before showing it, otherwise the sheet shows a blank page and the non-test title.
     */
    public static SurveySheetDialog getInstance() {
        return new SurveySheetDialog();
    }

    public static SurveySheetDialog newInstance() {
        return getInstance();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        // An empty Bundle stands in for missing arguments, so the lookups below yield false for
        // "test" and null for "url" instead of failing on null.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        // Converts 12dp to pixels for this screen; at density 2.0 this gives 24 px on every side
        // of the header.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, context.getResources().getDisplayMetrics());

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);

        FrameLayout header = new FrameLayout(context);
        header.setPadding(padding, padding, padding, padding);
        TextView title = new TextView(context);
        title.setText(args.getBoolean("test") ? "問卷預覽" : "填寫問卷");
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setTypeface(null, Typeface.BOLD);
        // In a FrameLayout the title and the close label overlap, so the title is centred across
        // the full width whatever the close label's width.
        header.addView(title, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        TextView close = new TextView(context);
        close.setText("關閉");
        close.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        close.setTextColor(Color.parseColor("#007ba0"));
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        header.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL));
        root.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // links of the survey stay in the sheet
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        // A height of 0 with weight 1 gives the WebView all the vertical space left below the
        // header.
        root.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        String url = args.getString("url");
        // With no url the WebView stays blank rather than loading anything.
        if (url != null && !url.isEmpty()) {
            webView.loadUrl(url);
        }
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // There is no dialog when the fragment is hosted as a plain fragment, and then there is no
        // sheet to resize.
        if (getDialog() == null) {
            return;
        }
        // This is the Material library's container that holds the sheet content; it is found by
        // the library's own id.
        FrameLayout bottomSheet = getDialog().findViewById(com.google.android.material.R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            // Without this the sheet is only as tall as its content, and the weighted WebView
            // would get no full-screen height to fill.
            bottomSheet.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            // Skipping the collapsed state means that leaving the expanded state goes straight to
            // hidden instead of stopping at the peek height.
            behavior.setSkipCollapsed(true);
            // the page scrolls; dragging the sheet down would fight it
            behavior.setDraggable(false);
        }
    }

    @Override
    public void onDestroyView() {
        if (webView != null) {
            // destroy releases the page and its resources; setting the field to null makes the
            // check above skip any later call.
            webView.destroy();
            webView = null;
        }
        super.onDestroyView();
    }
}
