/*
 * Shows one image full screen in a dialog built from the cell_big_picture layout, taking the image
 * from a drawable resource id, a URL or a Bitmap. Each constructor sets the layout, wires the
 * buttons through initViews, then fills the PinchImageView. Only the URL constructor sets
 * downloadable before initViews, so only it shows the download button. That button hands the saved
 * URL and its file name to FileDownloader. The context is cast to Activity, so callers must pass
 * an Activity.
 */
package tw.com.gartavan.app.scss12.schapp.tools.image;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import files.FileDownloader;

import tw.com.gartavan.app.scss12.changhuaschapp.R;

import app.core.SchoolApp;
import app.core.AppLog;

public class FullScreenPicDialog extends Dialog {

    static String TAG = "FullScreenPicDialog" ;

    private final Context context;
    private final SchoolApp session ;

    private final Activity activity ;

    private PinchImageView pinchImage ;
    /**
     * Read only once, inside initViews, so it must be set before initViews runs for the button
     * visibility to follow it.
     */
    private boolean downloadable = false ;

    private String imageUrl = "" ;

    public FullScreenPicDialog(Context context, int resourceId) {
        super(context, R.style.MyFullScreenDialog);
        setContentView(R.layout.cell_big_picture);   //在Dialog设置自己的页面
        this.context = context;
        session = SchoolApp.getInstance();
        initViews();
        loadResourceImage(resourceId);
        // Assigned last, after the image load has started; only onDownloadClick reads it.
        activity = (Activity) context ;
    }

    public FullScreenPicDialog(Context context, String imageUrl) {

        super(context, R.style.MyFullScreenDialog);


        setContentView(R.layout.cell_big_picture);   //在Dialog设置自己的页面

        this.context = context;

        this.imageUrl = imageUrl ;

        session = SchoolApp.getInstance();

        // Set ahead of initViews so the download button is made visible; setting it afterwards
        // would leave the button hidden.
        downloadable = true ;

        initViews();

        loadUrl(imageUrl);

        activity = (Activity) context ;
    }

    public FullScreenPicDialog(Context context, Bitmap bitmap) {
        super(context, R.style.MyFullScreenDialog);
        setContentView(R.layout.cell_big_picture);   //在Dialog设置自己的页面
        this.context = context;
        session = SchoolApp.getInstance();
        initViews();
        showBitmap(bitmap);
        activity = (Activity) context ;
    }

    private void initViews() {
        // 初始化界面
        pinchImage = (PinchImageView) findViewById(R.id.pic);
        ImageView close = (ImageView) findViewById(R.id.close);
        ImageView downloadBtn = (ImageView) findViewById(R.id.downloadBtn);

        close.setOnClickListener(this::onCloseClick);

        if (downloadable) {
            downloadBtn.setVisibility(View.VISIBLE);
        } else {
            downloadBtn.setVisibility(View.GONE);
        }

        // The listener is attached in every case, but a GONE button cannot be tapped, so only URL
        // dialogs reach onDownloadClick.
        downloadBtn.setOnClickListener(this::onDownloadClick) ;

    }
    private void onCloseClick(View view) {
        dismiss();
    }

    private void onDownloadClick(View view) {

        // Keeps the text after the last slash, so "img/2/photo.png" gives "photo.png"; with no
        // slash, lastIndexOf returns -1 and the whole URL becomes the name.
        String filename = imageUrl.substring(imageUrl.lastIndexOf("/") + 1 );

        AppLog.debug(TAG, "filename = " + filename) ;

        FileDownloader.download(activity, imageUrl, filename, false);
    }

    private void loadResourceImage(int resourceId) {
        // Glide decodes the image no larger than the screen size from the SchoolApp singleton,
        // then loads it into pinchImage asynchronously.
        RequestOptions options =new RequestOptions()
                .override(session.getScreenWidth(), session.getScreenHeight()) ;

        Glide.with(context)
                .load(resourceId)
                .apply(options)
                .into(pinchImage);
    }

    private void showBitmap(Bitmap bitmap) {
        // Unlike the other two paths, the bitmap is shown at once with no resizing.
        pinchImage.setImageBitmap(bitmap);
    }

    private void loadUrl(String imageUrl) {

        // Same sizing as loadResourceImage, but Glide fetches the image from the URL.
        RequestOptions options =new RequestOptions()
                .override(session.getScreenWidth(), session.getScreenHeight()) ;



        Glide.with(context)
                .load(imageUrl)
                .apply(options)
                .into(pinchImage);
    }
}
