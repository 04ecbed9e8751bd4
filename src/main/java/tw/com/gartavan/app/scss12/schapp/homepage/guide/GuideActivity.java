/*
 * Shows a two-tab list of guide entries that is fetched from a server. Tab 0 shows video cards in
 * a two-column grid, and tab 1 shows documents in a single column. initialize builds the toolbar
 * and tab fragments, attaches the adapter, then selects tab 0, which clears the list and sends a
 * "getIntro" request carrying the account's country and role; onSuccess hands the returned objects
 * to the adapter. The adapter uses the activity's currentTab as the view type of every row, so the
 * layout manager, request type and row layout all follow the last selected tab. Tapping a document
 * row downloads it and opens the saved file; tapping a video row opens it in a YouTube handler or
 * a browser.
 */
package tw.com.gartavan.app.scss12.schapp.homepage.guide;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import app.api.AppProgramApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.TagListFragment;
import app.core.TagSelectListener;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import files.DownloadCallback;
import files.FileDownloader;
import files.FilePicker;
import app.model.AccountData;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class GuideActivity extends NetworkStatusActivity implements ApiCallback, ActionListener, TagSelectListener, DownloadCallback {
    /**
     * Keeps only the text after the last dot of the class name, so "a.b.GuideActivity" gives
     * "GuideActivity"; it is used as the log tag.
     */
    private final String tag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private LayoutInflater inflater;
    private AccountData userInfo;
    /**
     * Index of the selected tab, set by onTagSelected; the adapter returns it as the view type of
     * every row, so it must be updated before the list is refilled.
     */
    private int currentTab;
    private SchoolApp session;
    private GuideAdapter adapter;
    private RecyclerView recyclerView;
    private AlleTextView noDataView;
    private ProgressDialog progressDialog;
    /**
     * Fallback endpoint; initialize swaps in the session's "guideURLBase" value with this as its
     * default. It is both the request target and the prefix for relative image and document paths.
     */
    private String baseUrl = "https://www.campus-portal.example/";

    /**
     * url is baseUrl joined with the row's relative path; the activity itself is passed in and
     * also implements DownloadCallback, whose onDownloadComplete opens the result.
     */
    private void downloadFile(String url, String fileName) {
        AppLog.log(tag, "file url = " + url);
        FileDownloader.download(this, url, fileName);
    }

    /**
     * Order matters: views must be found before the adapter is attached, and the adapter, userInfo
     * and progressDialog must all exist before onTagSelected(0), because that call clears the
     * adapter and sends the first request.
     */
    private void initialize() {
        session = SchoolApp.getInstance();
        baseUrl = session.getNamedUrl("guideURLBase", baseUrl);
        AccountRepository accountRepository = AccountRepository.getInstance(this);
        userInfo = accountRepository.getAccount();
        inflater = LayoutInflater.from(this);
        progressDialog = new ProgressDialog(this);
        findViews();
        showTopFragment();
        showTabFragment();
        adapter = new GuideAdapter(this);
        recyclerView.setAdapter(adapter);
        onTagSelected(0);
    }

    private void findViews() {
        noDataView = findViewById(R.id.nodata);
        recyclerView = findViewById(R.id.recyclerView);
    }

    /**
     * Builds a JSON array of {"tagName": label} objects for the two labels and starts the tab
     * fragment at index 0, which matches the onTagSelected(0) call in initialize.
     */
    private void showTabFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment fragment = fm.findFragmentById(R.id.modeltabLayout);
        JSONArray tagItems = new JSONArray();
        String[] tags = {"操作影片", "操作手冊"};
        //add tags
        for (int index = 0; index < tags.length; index++) {
            try {
                JSONObject object = new JSONObject();
                object.put("tagName", tags[index]);
                tagItems.put(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Adds the fragment when the container is empty and replaces it otherwise, so repeated
        // calls never stack two tab bars; commitAllowingStateLoss lets the commit go through even
        // after state has been saved.
        if (fragment == null) {
            ft.add(R.id.modeltabLayout, TagListFragment.newInstance(tagItems, 0));
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.modeltabLayout, TagListFragment.newInstance(tagItems, 0));
            ft.commitAllowingStateLoss();

        }
    }

    /**
     * Places the toolbar fragment the same way as the tab bar: add if the container is empty,
     * replace if not.
     */
    private void showTopFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment fragment = fm.findFragmentById(R.id.modeltopLayout);
        if (fragment == null) {
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance("操作說明", 4));
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance("操作說明", 4));
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onReset2() {

    }

    @Override
    public void onTagSelected(int selectID) {
        this.currentTab = selectID;
        // Emptying the list first keeps the old tab's rows from being rebound with the new view
        // type while the request is still pending.
        adapter.setItems(new ArrayList<>());
        switch (selectID) {
            case 0:
                recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
                requestGuides("02");
                break;
            case 1:
                recyclerView.setLayoutManager(new LinearLayoutManager(this));
                requestGuides("01");
                break;
            default:
                break;
        }
    }

    /**
     * Shows the loading dialog, then sends a getIntro payload with the type code, the account's
     * country and role, and the app id string; onSuccess or onFailure dismisses the dialog.
     */
    protected void requestGuides(String type) {
        try {
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.show();
            JSONObject object = new JSONObject();
            object.put("method", "getIntro");
            object.put("type", type);
            object.put("country_ids", userInfo.getCountry());
            object.put("app_ids", getString(R.string.maintain_version_id));
            object.put("roles", userInfo.getRole());
            new AppProgramApi(this).fetchIntro(baseUrl, object);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before initialize, because findViews and both fragment containers
        // look up views in it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        SchoolApp.getInstance().registerActivity(this);
        initialize();
    }

    @Override
    public void onSuccess(JSONArray paraArray, String apiName, JSONObject extra) {
        AppLog.log(tag, "ApiName = " + apiName + " para = " + paraArray + " extra = " + extra);
        progressDialog.dismiss();
        switch (apiName) {
            case "getIntro":
                List<JSONObject> items = new ArrayList<>();
                if (paraArray.length() > 0) {
                    noDataView.setVisibility(View.GONE);
                } else {
                    noDataView.setVisibility(View.VISIBLE);
                }
                for (int index = 0; index < paraArray.length(); index++) {
                    JSONObject object = paraArray.optJSONObject(index);
                    items.add(object);
                }
                adapter.setItems(items);
                break;
            default:
                break;
        }
    }

    @Override
    public void onFailure(JSONObject error, String apiName) {
        try {
            progressDialog.dismiss();
            String errMsg = error.has("message") ? error.getString("message") : getString(R.string.unkoown_error);
            errMsg = errMsg.substring(errMsg.indexOf(":") + 1);
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(errMsg).setPositiveButton(R.string.confirm, null);
            alertDialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onDownloadComplete(JSONObject detail, String path) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(GuideActivity.this, "下載完成", Toast.LENGTH_LONG).show();
                AppLog.log(tag, "path = " + path);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Uri uri = Uri.parse(path);
                    FilePicker.openUri(GuideActivity.this, uri);
                } else {
                    try {
                        File targetFile = FilePicker.toFile(path);
                        FilePicker.openFile(GuideActivity.this, targetFile);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }


    /**
     * Holds the rows as JSON objects; every row's view type is the activity's currentTab, not a
     * per-row value.
     */
    public class GuideAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<JSONObject> items = new ArrayList<>();
        private final LayoutInflater inflater;
        /**
         * These values equal the tab indexes, so currentTab can be compared with them directly.
         */
        private final int videoType = 0, pdfType = 1;

        public GuideAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        /**
         * Stores the given list itself rather than a copy and redraws every row.
         */
        public void setItems(List<JSONObject> list) {
            AppLog.log(tag, "list = " + list);
            items = list;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            return currentTab;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            int viewType = getItemViewType(position);
            JSONObject object = items.get(position);

            GuideViewHolder viewHolder = (GuideViewHolder) holder;
            String fileName = object.optString("name");
            String path = object.optString("path");
            String imagePath = object.optString("image_path");
            String type = object.optString("type");
            switch (viewType) {
                case pdfType:
                    viewHolder.titleView.setText(fileName);
                    viewHolder.cardView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A blank path makes the tap do nothing.
                            if (!StringUtil.isBlank(path)) {
                                // The saved file name is the last path segment, so
                                // "docs/manual.pdf" gives "manual.pdf".
                                String name = path.substring(path.lastIndexOf("/") + 1);
                                downloadFile(baseUrl + path, name);
                            }
                        }
                    });
                    break;
                case videoType:
                    viewHolder.titleView.setText(fileName);
                    // Loads the thumbnail from baseUrl plus image_path and shows the placeholder
                    // icon if loading fails.
                    Glide.with(GuideActivity.this).load(baseUrl + imagePath).error(R.drawable.icon_picture).into(viewHolder.imageView);
                    viewHolder.layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String videoId = path.replace("https://", "");
                            AppLog.log(tag, "yt_id = " + videoId);
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(path));
                            try {
                                startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                                startActivity(browserIntent);
                            }
                        }
                    });
                    break;
                default:
                    break;
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view;
            if (viewType == pdfType) {
                view = inflater.inflate(R.layout.item_guide_pdf, parent, false);
            } else {
                view = inflater.inflate(R.layout.item_guide_video, parent, false);
            }
            return new GuideViewHolder(view);
        }

        class GuideViewHolder extends RecyclerView.ViewHolder {
            ImageView imageView;
            AlleTextView titleView;
            CardView cardView;
            LinearLayout layout;

            /**
             * Looks up all four views whichever layout was inflated; the document rows use
             * cardView, and the video rows use imageView and layout.
             */
            public GuideViewHolder(@NonNull View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                titleView = itemView.findViewById(R.id.tv_filename);
                imageView = itemView.findViewById(R.id.image);
                cardView = itemView.findViewById(R.id.cardView);
            }
        }
    }
}
