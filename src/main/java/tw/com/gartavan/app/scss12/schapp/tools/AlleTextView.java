/*
 * Shows text in which characters from Unicode planes 2 and 15 are replaced by images fetched from
 * the app's server, one per character. setText shows the plain text at once and starts one
 * asynchronous Glide load for each such character. As each load finishes, its drawable is placed
 * as an ImageSpan over that character's two UTF-16 units, and the text is set again.
 * imagePositions records the offsets of placed images so that setTextColor and setTextSize can
 * later tint or resize them. Callbacks from an older setText call are ignored once a newer call
 * has replaced the list.
 */
package tw.com.gartavan.app.scss12.schapp.tools;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import app.core.SchoolApp;

public class AlleTextView  extends TextView {

    public AlleTextView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public AlleTextView(Context context){
        super(context);
    }

    /**
     * UTF-16 start offsets of placed image spans, each covering two units; null when no character
     * matched or the text is null.
     */
    private List<Integer> imagePositions;

    /**
     * 回傳字元 UTF-32BE 編碼的第二個位元組，即字元所在的 Unicode 平面；空字串或失敗時回傳 0
     */
    public Integer getCharCode(String key) {
        try {
            // Plane is the second byte of the big-endian 32-bit code point, e.g. U+20000 gives
            // bytes 00 02 00 00, so 2; a BMP character gives 0. An empty string encodes to no
            // bytes and falls through to 0.
            if (key.getBytes("UTF-32BE").length > 2) {
                return (int) key.getBytes("UTF-32BE")[1];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public void setText(final CharSequence text, BufferType type) {
        if(text == null) {
            imagePositions = null;
            super.setText(text, type);
            return;
        }
        // A fresh list per call; the callbacks capture this instance so they can tell whether they
        // are stale.
        imagePositions = new ArrayList();
        final List<Integer> positions = imagePositions;
        final int plane2 =2;/* Unicode 第 2 平面 */
        final int plane15 =15;/* Unicode 第 15 平面 */
        // Splits at every position except the start; each element is treated as one character when
        // mapping back to UTF-16 offsets.
        String[] chars = text.toString().split("(?!^)");/*依字元切開*/
        final SpannableStringBuilder spannable = new SpannableStringBuilder();
        spannable.append(text);
        final int height = getLineHeight();/*行高*/
        final int color = getCurrentTextColor();/*目前文字色彩*/
        // Maps element index i to j, the number of matched characters before it, used to turn i
        // into a UTF-16 offset.
        final LinkedHashMap<Integer, Integer> place = new LinkedHashMap<>();
        try{
            for(int i=0, j=0; i < chars.length ; i++) {
                int plane=getCharCode(chars[i]);
                if(plane == plane2 || plane == plane15){
                    final String emojiHtml=chars[i];
                    // Offset i+j counts each earlier matched character as two units. For "a𠀀b𠀀"
                    // the elements at 1 and 3 map to offsets 1 and 4.
                    place.put(i, j);
                    /*以圖片載入該字元*/
                    String url= String.format("%sweb-root/open/textdrawer/para?content=%s&padding=8", SchoolApp.getInstance().getTargetUrlBase(), emojiHtml);
                    final RequestBuilder<Drawable> requestBuilder=Glide.with(this).asDrawable().load(url);
                    final int index=i;
                    requestBuilder.into(new CustomTarget<Drawable>(){
                        @Override
                        public void onResourceReady(Drawable d, Transition<? super Drawable> transition) {
                            try {
                                // A later setText replaced imagePositions, so this drawable
                                // belongs to old text and is dropped.
                                if (positions != imagePositions) return;
                                int matchedBefore=place.get(index);
                                d.setBounds(0, 0, (height), (height) );/*圖示大小與行高相同*/
                                d.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                                // Original spans are read before the ImageSpan is added so their
                                // colour, click and size can be carried over.
                                CharacterStyle[] oriSpans =spannable.getSpans(index+matchedBefore, index+matchedBefore+2, CharacterStyle.class);/*取出該字元原有的 style span, 範圍為 2 個 UTF-16 單位*/
                                imagePositions.add(index + matchedBefore);
                                spannable.setSpan(new ImageSpan(d), index+matchedBefore, index+matchedBefore+2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                for (CharacterStyle span : oriSpans) {
                                    if (span instanceof ForegroundColorSpan) {
                                        // An explicit foreground colour on the character overrides
                                        // the current text colour tint.
                                        d.setColorFilter(((ForegroundColorSpan) span).getForegroundColor(), PorterDuff.Mode.SRC_IN);
                                    }else if(span instanceof ClickableSpan) {
                                        // Reapplied over the same range so the image stays
                                        // clickable.
                                        spannable.setSpan(span, index+matchedBefore, index+matchedBefore+2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    }else if(span instanceof RelativeSizeSpan) {
                                        float size = ((RelativeSizeSpan) span).getSizeChange();
                                        // Scales the line height, e.g. 40 px with a 1.5 size
                                        // change gives 60 px bounds.
                                        int newSize = (int)(height * size);
                                        d.setBounds(0,0,newSize, newSize);
                                    }
                                }
                                // Each finished load resets the whole builder, so images appear
                                // one by one as their loads complete.
                                AlleTextView.super.setText(spannable, type);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {
                        }
                    });
                    j++;
                }
            }

            // With no matches, null makes the colour and size overrides skip their loops.
            if(place.size() == 0) imagePositions = null;

        }catch (Exception e){
            e.printStackTrace();
        }
        // Shows the text right away with the characters still as text; images replace them later.
        super.setText(spannable, type);
    }

    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);
        try{
            if(imagePositions != null && imagePositions.size() > 0){
                for(int i: imagePositions){
                    // get old span
                    SpannedString spannedString=(SpannedString)getText().subSequence(i, i+2);
                    ImageSpan span=spannedString.getSpans(0, 2, ImageSpan.class)[0];
                    Drawable d=span.getDrawable();
                    // change color
                    d.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    // remove old span
                    SpannableStringBuilder spannableStringBuilder=new SpannableStringBuilder(this.getText());
                    // add new span
                    spannableStringBuilder.setSpan(new ImageSpan(d), i, i + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // Text is set once per image, each time from the result of the previous step.
                    super.setText(spannableStringBuilder);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void setTextSize(float size) {
        // Loaded images are resized to the new text size in pixels, truncated, regardless
        // of any RelativeSizeSpan.
        super.setTextSize(size);
        try{
            if(imagePositions != null && imagePositions.size() > 0){
                for(int i: imagePositions){
                    // get old span
                    SpannedString spannedString=(SpannedString)getText().subSequence(i, i+2);
                    // Reuses the existing drawable so only its bounds change.
                    ImageSpan span=spannedString.getSpans(0, 2, ImageSpan.class)[0];
                    Drawable d=span.getDrawable();
                    // change size
                    d.setBounds(0, 0, (int)(getTextSize()), (int)(getTextSize()));
                    // remove old span
                    SpannableStringBuilder spannableStringBuilder=new SpannableStringBuilder(this.getText());
                    // add new span
                    spannableStringBuilder.setSpan(new ImageSpan(d), i, i + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // Each pass rebuilds from the current text, so earlier resized images carry
                    // forward.
                    super.setText(spannableStringBuilder);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
