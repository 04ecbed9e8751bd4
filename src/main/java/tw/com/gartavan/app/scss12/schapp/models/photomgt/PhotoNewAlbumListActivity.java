/*
 * Lets the user pick a photo album and then one of that album's tags or school classes, and opens
 * the next photo screen for that choice. On creation it requests the account's albums into a
 * three-column grid, using the linked student's id for a parent account. When started with "isnew"
 * true, tapping a grid album swaps the grid for a list of that album's tags or classes. Otherwise
 * the album arrives as JSON in the intent and its list is shown at once. Event type 1 albums list
 * their embedded tags, while type 2 albums fetch classes for a chosen school year and append them
 * to the shared items list that the inner adapter reads.
 */
package tw.com.gartavan.app.scss12.schapp.models.photomgt;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;

import app.api.PhotoMgtApi;
import app.adapter.PhotoActionListener;
import app.adapter.PhotoAdapter;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.DividerItemDecoration;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.SemesterCache;
import app.data.StudentStore;
import app.model.AccountData;
import app.model.PersonRecord2;
import app.model.StudentInfo;

import files.FilePicker;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImageTools;

/**
 * Serves as the callback for both API requests, as the grid adapter's listener for album taps, and
 * through onCancel as the handler for the back key.
 */
public class PhotoNewAlbumListActivity extends NetworkStatusActivity implements ApiCallback, ActionListener, PhotoActionListener
{
    /**
     * Keeps only the text after the last dot of the class name as the log tag, so
     * "a.b.PhotoNewAlbumListActivity" becomes "PhotoNewAlbumListActivity".
     */
    private final String className = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp session;
    private LayoutInflater inflater;
    private ProgressDialog progressDialog;
    private RecyclerView listRecycler, gridRecycler;
    private PhotoNewAlbumListActivity.AlbumAdapter albumAdapter;
    private PhotoAdapter gridAdapter;
    /**
     * The album being browsed. loadClasses reads its id, and its JSON is passed on to the next
     * screen.
     */
    private JSONObject album;
    private LinearLayout newButton, tagLayout;
    private AlleTextView albumText, seyearText;
    private ImageView seyearButton;
    private AccountData userInfo;
    private FilePicker filePicker;
    private ImageTools imageLoader;
    /**
     * Albums shown in the grid. Each album response replaces this list rather than adding to it.
     */
    private ArrayList<JSONObject> albums = new ArrayList<>();
    /**
     * Rows of the tag/class list. Every flow assigns a fresh list before filling it, and the
     * adapter reads this field directly on each call, so reassigning it is enough once the adapter
     * is notified.
     */
    private ArrayList<JSONObject> items = new ArrayList<>();
    /**
     * True when started in the pick-an-album-first mode. It decides what back does, which row icon
     * is shown and which screen a row tap opens.
     */
    private boolean isNew;
    private String seyear = "";

    /**
     * Index-aligned with seyearLabels: the dialog choice at index i selects seyears.get(i).
     */
    private final ArrayList<PersonRecord2> seyears = new ArrayList<>();
    private String[] seyearLabels;
    /**
     * Views must be found before loadAlbumFromIntent touches them. The progress dialog and adapter
     * must also exist first, because that method may call loadClasses and notify the list right
     * away.
     */
    private void init()
    {
        filePicker = new FilePicker(this); //建置檔案管理類別
        imageLoader = new ImageTools(this); //建置圖片顯示類別
        userInfo = AccountRepository.getInstance(this).getAccount();
        inflater = LayoutInflater.from(this);
        progressDialog = new ProgressDialog(this);
        albumAdapter = new PhotoNewAlbumListActivity.AlbumAdapter(this);
        initViews();
        loadAlbumFromIntent();
        setClickListeners();
        setTopTitle("相簿列表");

        loadAlbums();
        loadSeyears();
    }

    private void loadSeyears(){
        // Sorts newest first by school year, then by semester within a year.
        List<PersonRecord2> semesters = SemesterCache.getInstance(this).getAll();
        java.util.Collections.sort(semesters, new Comparator<PersonRecord2>() {
            @Override
            public int compare(PersonRecord2 o1, PersonRecord2 o2) {
                int compare = o2.getSeyear().compareTo(o1.getSeyear());
                return compare != 0 ? compare : o2.getSesem().compareTo(o1.getSesem());
            }
        });

        // one entry per school year, newest first
        Map<String, PersonRecord2> map = new LinkedHashMap<>();
        // Re-putting an existing year keeps its first position but replaces the value. For sorted
        // (112,2),(112,1),(111,2) this gives 112→(112,1) and 111→(111,2).
        for (PersonRecord2 semester : semesters){
            map.put(semester.getSeyear(), semester);
        }

        // Builds one label per distinct year in map order, for example "112學年度" then "111學年度".
        seyearLabels = new String[map.size()];
        int index = 0;
        for (Map.Entry<String, PersonRecord2> item : map.entrySet()){
            seyearLabels[index] = item.getKey().concat("學年度");
            seyears.add(item.getValue());
            ++index;
        }
    }

    private void initViews()
    {
        // The list shows the rows in items, and the grid below it shows the albums from the API.
        listRecycler = (RecyclerView) findViewById(R.id.listRecycle);
        listRecycler.setLayoutManager(new LinearLayoutManager(this));
        listRecycler.setAdapter(albumAdapter);

        gridRecycler = (RecyclerView) findViewById(R.id.gridRecycle);
        gridRecycler.addItemDecoration(new DividerItemDecoration(this));
        GridLayoutManager manager = new GridLayoutManager(this, 3);
        gridRecycler.setLayoutManager(manager);
        gridAdapter = new PhotoAdapter(this);
        gridAdapter.setViewMode("5");
        gridRecycler.setAdapter(gridAdapter);

        newButton = (LinearLayout) findViewById(R.id.newBtn);
        tagLayout = (LinearLayout) findViewById(R.id.tagLayout);
        albumText = (AlleTextView) findViewById(R.id.albumText);
        seyearText = (AlleTextView) findViewById(R.id.seyearText);
        seyearButton = (ImageView) findViewById(R.id.seyearBtn);
    }

    private void onAlbumsLoaded(JSONArray array, JSONObject para) throws JSONException
    {
        int i = 0;
        // A new list replaces the old one, so a repeated load never leaves stale albums in it.
        albums = new ArrayList<>();
        while(i < array.length()){
            albums.add(array.getJSONObject(i++));
        }

        albumAdapter.notifyDataSetChanged();
        // The grid adapter receives the album list here, and its taps come back through
        // onItemAction.
        gridAdapter.setItems(albums);
    }

    private void setClickListeners()
    {
        seyearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSeyearDialog();
            }
        });

        seyearText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSeyearDialog();
            }
        });
    }

    private void setTopTitle(String title)
    {
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // Adds the toolbar the first time and replaces it on later calls, so at most one toolbar
        // fragment sits in the container.
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            fragmentTransaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
            fragmentTransaction.commit();
        } else {
            fragmentTransaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
            fragmentTransaction.commit();
        }
    }

    private void showSeyearDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Tapping outside or pressing back does not close the dialog; only a choice or the cancel
        // button does.
        builder.setCancelable(false);
        builder.setTitle("請選擇學年");
        // Starts with nothing checked (-1). The index that is tapped points into seyears, which
        // lines up with the labels.
        builder.setSingleChoiceItems(seyearLabels, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();

                // Cleared before loading because the getBascls response appends to items instead
                // of replacing it.
                items = new ArrayList<>();

                PersonRecord2 semester = seyears.get(which);
                seyear = semester.getSeyear();
                seyearText.setText(seyear.concat("學年度"));
                loadClasses(seyear);
            }
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    @Override
    public void onItemAction(String action, JSONObject object) {

        // Called when a grid album is tapped. It remembers the album and switches from the grid to
        // the tag/class list.
        album = object;
        tagLayout.setVisibility(View.VISIBLE);
        gridRecycler.setVisibility(View.GONE);

        // The list is filled only for the "album_upload" action; any other action just shows the
        // list panel as it stands.
        if (action.equals("album_upload")) {
            AppLog.debug(className, "photo = " + album);
            String tag = album.optString("event_type");
            items = new ArrayList<>();
            // For type 1 the rows come from the album's own tag array. Each tag object is changed
            // in place so that title and value both hold its tag and event_type is copied onto it.
            if (tag.equals("1")){
                JSONArray tagList = album.optJSONArray("event_tag_list");

                for (int i =0; i<tagList.length(); i++){
                    try {
                        JSONObject item = tagList.getJSONObject(i);
                        item.put("event_type", tag);
                        item.put("title", item.opt("tag"));
                        item.put("value", item.opt("tag"));
                        item.put("count", item.optInt("count"));
                        items.add(item);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Tags do not depend on a school year, so the year picker is hidden.
                seyearText.setVisibility(View.GONE);
                seyearButton.setVisibility(View.GONE);

                albumAdapter.notifyDataSetChanged();

            } else if (tag.equals("2")){

                seyearText.setVisibility(View.VISIBLE);
                seyearButton.setVisibility(View.VISIBLE);

                // Type 2 starts from the account's current school year and fetches that year's
                // classes. The year can then be changed through the dialog.
                seyear = userInfo.getSeyear();
                seyearText.setText(seyear.concat("學年度"));
                loadClasses(seyear);
            }

            // Header text in the form title(count), for example "Trip(12)". optInt gives 0 when
            // the album has no count.
            String text = String.format("%s(%d)", album.optString("title"), album.optInt("count"));
            albumText.setText(text);
        }
    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onCancel() {
        // In new mode with the list open, back returns to the album grid. In every other case back
        // closes the screen.
        if (isNew && tagLayout.getVisibility() == View.VISIBLE){
            tagLayout.setVisibility(View.GONE);
            gridRecycler.setVisibility(View.VISIBLE);
        } else
            finish();
    }

    @Override
    public void onSelectionChanged(int count) {

    }

    @Override
    public void onReset2() {

    }

    @Override
    public void onFailure(JSONObject obj, String apiName)
    {
        try {
            String error;
            // Falls back to a generic error string when the response has no message.
            if (obj.has("message"))
                error = obj.getString("message");
            else
                error = getString(R.string.unkoown_error);

            // Drops everything up to and including the first colon, so "E01: bad" shows " bad".
            // With no colon, indexOf gives -1 and the whole text is kept.
            error = error.substring(error.indexOf(":") + 1);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.error).setMessage(error).setPositiveButton(R.string.confirm, null).show();
            // Also hides the progress shown by loadClasses, so a failed class request does not
            // leave it spinning.
            progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any OK result from either next screen (request 101 or 102) ends this screen with OK too,
        // passing the result up to the caller.
        if (resultCode == RESULT_OK){
            setResult(RESULT_OK);
            this.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        session = SchoolApp.getInstance();
        session.registerActivity(this);
        // The layout must be set before init, because init looks up the views.
        setContentView(R.layout.models_photo_new_album_list);
        init();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press event is handled, and it goes through the same path as
        // onCancel. Auto-repeat events fall to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void loadAlbumFromIntent()
    {
        // Missing extra counts as false, which means the album comes from the intent.
        isNew = getIntent().getBooleanExtra("isnew", false);

        if (!isNew) {
            String item = getIntent().getStringExtra("album");

            try {
                // Parses the album passed by the caller. If parsing fails, the trace is printed
                // and the screen stays on its initial layout.
                album = new JSONObject(item);
                tagLayout.setVisibility(View.VISIBLE);
                gridRecycler.setVisibility(View.GONE);

                seyearText.setVisibility(View.GONE);
                seyearButton.setVisibility(View.GONE);
                String tag = album.optString("event_type");
                items = new ArrayList<>();
                // The same tag mapping as onItemAction except that count is not rewritten. The
                // adapter then reads the tag's own count, or 0.
                if (tag.equals("1")){
                    JSONArray tagList = album.optJSONArray("event_tag_list");

                    for (int i =0; i<tagList.length(); i++){
                        try {
                            JSONObject obj = tagList.getJSONObject(i);
                            obj.put("event_type", tag);
                            obj.put("title", obj.opt("tag"));
                            obj.put("value", obj.opt("tag"));
                            items.add(obj);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    albumAdapter.notifyDataSetChanged();

                } else if (tag.equals("2")){

                    seyearText.setVisibility(View.VISIBLE);
                    seyearButton.setVisibility(View.VISIBLE);

                    // Same default-year flow as onItemAction: show the picker and load classes for
                    // the account's current year.
                    seyear = userInfo.getSeyear();
                    seyearText.setText(seyear.concat("學年度"));
                    loadClasses(seyear);
                }

                String text = String.format("%s(%d)", album.optString("title"), album.optInt("count"));
                albumText.setText(text);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    protected void loadAlbums()
    {
        try{
            JSONObject para = new JSONObject();
            // Asks the server to include photo/tag counts, which feed the title(count) labels.
            para.put("need_count_photo_tag", "1");

            String key = userInfo.getIdentity();
            String role = userInfo.getRole();

            // a parent account queries with the linked student's id
            if (role.equals("par")) {
                StudentStore store = StudentStore.getInstance(this);
                StudentInfo st = store.findByIdText(userInfo.getParStdid());
                if (st != null) {
                    key = st.getIdno();
                }
            }

            // The id sent is the account's own identity unless a parent's linked student is found.
            // If no student is found, the parent's identity is kept.
            para.put("idno", key);

            PhotoMgtApi api = new PhotoMgtApi(this);
            // Asynchronous; the response arrives in onSuccess under "getAlbum". Any exception
            // while building the request is only printed.
            api.getAlbum(session.getTargetUrlBase(), para, session.getAccessToken());
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    protected void loadClasses(String seyear){

        try{

            // Shown until onSuccess handles "getBascls" or onFailure runs.
            progressDialog.show();

            JSONObject para = new JSONObject();
            para.put("method", "bascls");
            para.put("seyear", seyear);
            para.put("need_count_photo_tag", "1");
            // optInt sends 0 when no album is set or it has no id.
            para.put("album_id", album.optInt("id"));

            String key = userInfo.getIdentity();
            String role = userInfo.getRole();

            if (role.equals("par")) {
                StudentStore store = StudentStore.getInstance(this);
                StudentInfo st = store.findByIdText(userInfo.getParStdid());
                if (st != null) {
                    key = st.getIdno();
                }
            }

            para.put("idno", key);

            PhotoMgtApi api = new PhotoMgtApi(this);
            // "getBascls" is the name that onSuccess switches on to route this response.
            api.getPhoto("getBascls", session.getTargetUrlBase(), para, session.getAccessToken());

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(JSONArray array, String apiName, JSONObject para) throws JSONException
    {
        AppLog.debug(className, "ApiName = " + apiName + " para = " + array);

        switch (apiName) {
            case "getBascls":

                // Each class row becomes a list item. Its value joins year and class id, so year
                // "112" and class "301" give "112_301". event_type "2" marks it as a class row for
                // the next screen.
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    JSONObject item = new JSONObject();
                    item.put("title", obj.optString("classname"));
                    item.put("classid", obj.optString("classid"));
                    item.put("seyear", obj.optString("seyear"));
                    item.put("value", obj.optString("seyear").concat("_").concat(obj.optString("classid")));
                    item.put("event_type", "2");
                    item.put("count", obj.optInt("count"));
                    items.add(item);
                }

                // Refreshes the list only after all rows are appended, then closes the progress
                // shown by loadClasses.
                albumAdapter.notifyDataSetChanged();
                progressDialog.dismiss();
                break;
            // Responses with any other name are ignored.
            case "getAlbum":
                onAlbumsLoaded(array, para);
                break;
        }
    }

    /**
     * Shows the rows in the outer items list and starts the next photo screen for the row that is
     * tapped.
     */
    public class AlbumAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        private final LayoutInflater inflater;
        private final Context context;

        public AlbumAdapter(Context context)
        {
            inflater = LayoutInflater.from(context);
            this.context = context;
        }

        class AlbumViewHolder extends RecyclerView.ViewHolder
        {
            RoundedImageView image;
            AlleTextView nameText, countText;
            RelativeLayout itemLayout;
            private final ImageView icon;

            AlbumViewHolder(View itemView)
            {
                super(itemView);

                itemLayout = (RelativeLayout) itemView.findViewById(R.id.layout);
                image = (RoundedImageView) itemView.findViewById(R.id.image);
                nameText = (AlleTextView) itemView.findViewById(R.id.nameText);
                countText = (AlleTextView) itemView.findViewById(R.id.countText);
                icon = (ImageView) itemView.findViewById(com.youth.banner.R.id.icon);

                // The icon is chosen once per holder from isNew: a plus in new mode, a chevron
                // otherwise.
                if (isNew)
                    icon.setImageResource(R.drawable.icon_plus_green_bg);
                else
                    icon.setImageResource(R.drawable.icon_chevron_right);

                itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Skips taps that land while the row has no adapter position (-1), for
                        // example during a data change.
                        if (AlbumViewHolder.this.getAdapterPosition() < 0)
                            return;

                        JSONObject data = items.get(AlbumViewHolder.this.getAdapterPosition());

                        // New mode opens the photo editor for this album and row with "isnew"
                        // false. Otherwise it opens the photo list for the row. Both are started
                        // for a result so an OK can close this screen too.
                        if (isNew){
                            Intent intent = new Intent(PhotoNewAlbumListActivity.this, PhotoNewActivity.class);
                            intent.putExtra("album", album.toString());
                            intent.putExtra("isnew", false);
                            intent.putExtra("tag", data.toString());
                            PhotoNewAlbumListActivity.this.startActivityForResult(intent, 101);
                        } else {
                            Intent intent = new Intent(PhotoNewAlbumListActivity.this, PhotoListMoreActivity.class);
                            intent.putExtra("type", "album");
                            intent.putExtra("album", album.toString());
                            intent.putExtra("tag", data.toString());
                            PhotoNewAlbumListActivity.this.startActivityForResult(intent, 102);
                        }
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // Reads the outer field on each call, so a list assigned by another flow is seen
            // without swapping adapters.
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            JSONObject item = items.get(position);
            AlbumViewHolder vh = (AlbumViewHolder) holder;
            // Only the name is bound, as title(count), with count 0 when it is missing.
            String name = String.format("%s(%d)", item.optString("title"), item.optInt("count"));
            vh.nameText.setText(name);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_photo_new_album_list_item, parent, false);
            return new AlbumViewHolder(view);
        }
    }
}
