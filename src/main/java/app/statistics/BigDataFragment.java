/*
 * Shows a server page, built from the app's base URL, access token and the account's school
 * number, in a WebView, and saves spreadsheets that the page offers as blob downloads into the
 * public Downloads folder. onAttach stores the context and account, onCreateView inflates the
 * layout, calls initWebView and loads the page, and initWebView sets up the download path. When
 * the page starts a download, the listener runs a script in that page that reads the blob and
 * passes it as a Base64 data URL to ExcelDownloadBridge, registered as "Android". The bridge
 * decodes it, writes the file and posts a notification that opens it.
 */
package app.statistics;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;

import app.core.SchoolApp;
import app.data.AccountRepository;
import app.model.AccountData;
import app.util.DateTools;
import files.FilePicker;
import tw.com.gartavan.app.scss12.changhuaschapp.R;

public class BigDataFragment extends Fragment {
    private AppCompatActivity activity;
    /**
     * Set in onAttach and read by initWebView and onCreateView, so those run only after the
     * fragment is attached.
     */
    private Context context;
    private AccountData profile;
    /**
     * Assigned in initWebView; onPause and the download listener both dereference it, so
     * onCreateView must have run first.
     */
    private WebView webView;

    public BigDataFragment() {
        // Required empty public constructor
    }

    public static BigDataFragment newInstance() {
        return new BigDataFragment();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView(View view) {
        webView = view.findViewById(R.id.webViewSub);
        WebSettings webSettings = webView.getSettings();
        // A plain WebViewClient keeps page navigation inside this WebView instead of handing links
        // to a browser app.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());

        // JavaScript is needed both by the page itself and by the script injected for blob
        // downloads; DOM storage and the database setting let the page use its web storage APIs.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);


        // file downloading
        ExcelDownloadBridge excelDownloader = new ExcelDownloadBridge(context);
        // The name "Android" must match the object called in the script from
        // buildBlobDownloadScript; renaming only one side stops file saving.
        webView.addJavascriptInterface(excelDownloader, "Android");

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // A blob URL can only be read inside the document that created it, so the download
                // is turned into a javascript: URL that runs in the current page.
                getWebView(BigDataFragment.this).loadUrl(ExcelDownloadBridge.buildBlobDownloadScript(url));
            }
        });
    }

    /**
     * Gives the anonymous listener access to the webView field; it returns null if initWebView has
     * not run.
     */
    static WebView getWebView(BigDataFragment object) {
        return object.webView;
    }

    /**
     * Receives downloaded data from page JavaScript, writes it to Downloads and announces the
     * result with a toast and a notification.
     */
    public static class ExcelDownloadBridge {
        /**
         * Every saved file gets this spreadsheet type and its extension, whatever type the blob
         * actually held.
         */
        String excelMimeType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        private final Context context;

        public ExcelDownloadBridge(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void getBase64FromBlobData(String base64Data) {
            saveExcelAndNotify(base64Data);
        }

        private void saveExcelAndNotify(String base64Data) {
            Log.d("fileMimeType ====> ", excelMimeType);
            // If MimeTypeMap knows no extension for this type, string concatenation puts "null"
            // after the dot.
            String fileExtension = MimeTypeMap.getSingleton()
                    .getExtensionFromMimeType(excelMimeType);
            String fileName = "excel_" + DateTools.currentTimestamp(12) + "." + fileExtension;

            File file = new File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                            + "/" + fileName
            );
            // The anchored pattern removes the header only when the data URL names exactly this
            // MIME type; a data URL of any other type keeps its header when it is passed to the
            // decoder.
            String pureBase64Encoded = base64Data.replaceFirst("^data:" + excelMimeType + ";base64,", "");
            byte[] excelAsBytes = Base64.decode(pureBase64Encoded, Base64.DEFAULT);
            try {
                // On a write failure, a toast and a stack trace report it and the method carries
                // on to the existence check.
                FileOutputStream os = new FileOutputStream(file);
                os.write(excelAsBytes);
                os.flush();
                os.close();
            } catch (Exception e) {
                Toast.makeText(context, "檔案下載失敗", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }

            // The notification is built only when the file is on disk after the write attempt.
            if (file.exists()) {
                Intent intent = new Intent();
                intent.setAction(android.content.Intent.ACTION_VIEW);
                // The authority is the package name plus ".fileprovider", so a FileProvider with
                // that authority covering the Downloads folder must be declared, or getUriForFile
                // throws.
                Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
                intent.setDataAndType(uri, FilePicker.getMimeType(context, uri));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Request code 1 with FLAG_CANCEL_CURRENT means each new download cancels the
                // pending intent of the previous one.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
                String channelId = "MYCHANNEL";
                // Low importance posts the notification without sound.
                NotificationChannel notificationChannel = new NotificationChannel(channelId, "name", NotificationManager.IMPORTANCE_LOW);
                Notification notification = new Notification.Builder(context, channelId)
                        .setContentText(fileName)
                        .setContentTitle("檔案下載成功")
                        .setContentIntent(pendingIntent)
                        .setChannelId(channelId)
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .build();
                if (mNotificationManager != null) {
                    mNotificationManager.createNotificationChannel(notificationChannel);
                    // Fixed id 1: each download replaces the previous notification instead of
                    // adding one.
                    mNotificationManager.notify(1, notification);
                }
            }
            Toast.makeText(context, "檔案下載成功", Toast.LENGTH_SHORT).show();
        }

        /**
         * Blob URL：使用 Javascript 取得 Blob URL
         * url:「blob:http.....」
         */
        public static String buildBlobDownloadScript(String url) {
            // For example, "blob:..." gets the XHR script, while an ordinary http or https
            // download URL gets the logging script.
            if (url.startsWith("blob")) {
                return "javascript: var xhr = new XMLHttpRequest();" +
                        "xhr.open('GET', '" + url + "', true);" +
                        "xhr.setRequestHeader('Content-type','image/gif');" +
                        "xhr.responseType = 'blob';" +
                        "xhr.onload = function(e) {" +
                        "    if (this.status == 200) {" +
                        "        var blobFile = this.response;" +
                        "        var reader = new FileReader();" +
                        "        reader.readAsDataURL(blobFile);" +
                        "        reader.onloadend = function() {" +
                        "            base64data = reader.result;" +
                        "            Android.getBase64FromBlobData(base64data);" +
                        "        }" +
                        "    }" +
                        "};" +
                        "xhr.send();";
            }
            // Non-blob downloads are only logged to the page console, and no file is saved.
            return "javascript: console.log('It is not a Blob URL');";
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        // The host must be an AppCompatActivity; any other host makes this cast throw
        // ClassCastException.
        activity = (AppCompatActivity) context;
        profile = AccountRepository.getInstance(context).getAccount();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bigdata, container, false);
        profile = AccountRepository.getInstance(context).getAccount();
        initWebView(view);
        // The base URL is placed directly before "jsp/", so it has to end with a slash; the token
        // and school number are inserted as they are. If getAccount returned null,
        // profile.getSchno() throws here.
        String url = String.format("%sjsp/app-bigdata/index.jsp?acc_tok=%s&schno=%s", SchoolApp.getInstance().getTargetUrlBase(), SchoolApp.getInstance().getAccessToken(), profile.getSchno());
        webView.loadUrl(url);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Passing true also deletes the cached files on disk, so the page and its data are fetched
        // again on return.
        webView.clearCache(true);
    }
}
