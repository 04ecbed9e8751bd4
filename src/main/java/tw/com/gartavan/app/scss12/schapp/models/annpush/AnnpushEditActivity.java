/*
 * Edits and sends an announcement push. It covers new, copied and existing announcements, each
 * with content, an optional title, recipient groups, file attachments, photos and links. A single
 * JSONObject, data, holds the working announcement, and every edit writes to it. The render
 * methods rebuild the on-screen lists from it, the picker and camera results append to it, and
 * each delete removes an entry from it. Confirming runs validateAndPrepare, which uploads every
 * attachment still marked isNew. Each upload reply goes through handleUploadResult, which puts the
 * server path back into data. When the last reply arrives, or when nothing needs uploading,
 * submitAnnouncement posts data through HomeBookApi. The onSuccess and onFailure callbacks then
 * close the progress dialog and show the outcome.
 */
package tw.com.gartavan.app.scss12.schapp.models.annpush;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import app.data.AccountRepository;
import app.api.UploadService;
import app.api.HomeBookApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.TagListFragment;
import app.core.TagSelectListener;
import app.core.ToolbarFragment;
import app.model.AccountData;
import files.FilePicker;
import app.util.DateTools;
import com.zhy.view.flowlayout.FlowLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.FullScreenPicDialog;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImageTools;

public class AnnpushEditActivity extends NetworkStatusActivity implements ApiCallback, ActionListener, TagSelectListener {
    /**
     * The log tag is the simple class name: the text after the last dot of the full name, so
     * a.b.AnnpushEditActivity gives AnnpushEditActivity.
     */
    private final String logTag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp session;
    private AlleTextView contentCounter;
    private AlleTextView titleCounter;
    private ImageTools imageHelper;
    /**
     * Holds the file returned by imageHelper.captureImage() until the camera result comes back in
     * onActivityResult; while it is null, that camera result is ignored.
     */
    private File tempFile = null;
    private LinearLayout fileLayout, photoLayout, urlLayout, takePhotoButton, fileButton, urlButton;
    private EditText contentEdit, titleEdit;
    private LinearLayout titleLayout;
    TagListFragment tabFragment;
    private TagFlowLayout flowLayout;
    /**
     * Recipient lists shown in the tag flow layout. sendToGroups is used in every mode, while
     * classGroups and deptGroups are only read from the user profile for head or specialist
     * accounts.
     */
    private JSONArray sendToGroups;
    private JSONArray classGroups;
    private JSONArray deptGroups;
    /**
     * Holds the same JSONObject instances as the list currently rendered, so a checkbox writing
     * "checked" into an entry also changes the source array. Only this list is read when building
     * sendto.
     */
    private List<JSONObject> groupList;
    private ProgressDialog progressDialog;
    /**
     * Read from the intent extras; isNew and isCopy decide whether data is parsed from the intent,
     * and isClub selects the recipient source, the title option and the messages.
     */
    private boolean isNew, isClub, isCopy;
    /**
     * Working model of the announcement, with keys such as content, title, sendto, id, url (an
     * array of filename/filepath objects) and attfile (an object with attachment and photo
     * arrays). Entries added on this device carry isNew=true and a local filepath.
     */
    private JSONObject data = new JSONObject();
    /**
     * Count the uploads started and the replies received in one send; submitAnnouncement runs once
     * uploadDone reaches uploadTotal. Both are reset at the start of validateAndPrepare.
     */
    private int uploadTotal = 0, uploadDone = 0;
    private FilePicker filePicker;
    private LayoutInflater inflater;
    private String pendingType = "";
    private AccountData userInfo;

    /**
     * Needs userInfo to be loaded already, because the title row's visibility depends on the
     * school number.
     */
    private void findViews() {
        contentEdit = findViewById(R.id.contentEdit);

        titleLayout = findViewById(R.id.titleLayout);
        titleEdit = findViewById(R.id.titleEdit);
        titleCounter = findViewById(R.id.emsTitleText);
        // The title row is shown only when the school number starts with 05 or 09;
        // validateAndPrepare and submitAnnouncement repeat the same test to require and send the
        // title.
        if (userInfo.getSchno().startsWith("05") || userInfo.getSchno().startsWith("09")) {
            titleLayout.setVisibility(View.VISIBLE);
        } else {
            titleLayout.setVisibility(View.GONE);
        }

        flowLayout = findViewById(R.id.flowLayout);

        fileLayout = findViewById(R.id.fileLayout);
        photoLayout = findViewById(R.id.picLayout);
        urlLayout = findViewById(R.id.urlLayout);

        takePhotoButton = findViewById(R.id.takePicbtn);
        fileButton = findViewById(R.id.filebtn);
        urlButton = findViewById(R.id.urlbtn);

        contentCounter = findViewById(R.id.emsText);
    }

    private void bindListeners() {
        fileButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing pendingType makes onActivityResult file every picked document under
                // attfile.attachment rather than photo.
                pendingType = "";
                filePicker.pickFiles("application/*", null, true);
            }
        });
        takePhotoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Offers camera or gallery. Choosing an item dismisses the dialog before acting,
                // and the neutral button just closes it.
                new AlertDialog.Builder(AnnpushEditActivity.this)
                        .setTitle("請選擇照片來源")
                        .setSingleChoiceItems(new String[]{"相機", "圖片庫"}, -1,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                        switch (i) {
                                            case 0:
                                                // The camera result comes back to onActivityResult,
                                                // which needs this file to locate the captured
                                                // image.
                                                tempFile = imageHelper.captureImage();
                                                break;
                                            case 1:
                                                // The type is stored before picking because
                                                // onActivityResult reads it to put the results under
                                                // attfile.photo.
                                                pendingType = "image/*";
                                                filePicker.pickFiles(pendingType, null, true);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                })
                        .setNeutralButton("取消", null)
                        .show();
            }
        });

        urlButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty object with position -1 tells showUrlDialog to append a new link
                // instead of editing an existing one.
                showUrlDialog(new JSONObject(), -1);
            }
        });

        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Shows the live character count against 600, for example 42/600; nothing here
                // stops input past 600.
                contentCounter.setText(String.format("%d/600", charSequence.length()));
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        titleEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // The title uses the same 600 counter format as the content field.
                titleCounter.setText(String.format("%d/600", charSequence.length()));
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * Rebuilds the photo row from the given array, so the index of each view matches the entry's
     * index in data.attfile.photo. Passing isEnable=true hides every delete button; every call in
     * this class passes false.
     */
    private void renderPhotos(JSONArray array, LinearLayout layout, boolean isEnable) {
        // Clearing first keeps the row from doubling, since this is called again after every add
        // or delete.
        layout.removeAllViews();

        for (int i = 0; i < array.length(); i++) {
            try {
                final JSONObject sub = array.getJSONObject(i);
                String name = "", url = "";
                if (sub.has("filename")) {
                    name = sub.getString("filename");
                }

                if (sub.has("filepath")) {
                    url = sub.getString("filepath");
                }

                boolean isNew = false;
                if (sub.has("isNew")) {
                    isNew = sub.getBoolean("isNew");
                }

                final String imagePath = url;
                View v = inflater.inflate(R.layout.models_hm_book_pic_item, null);
                RelativeLayout layoutM = v.findViewById(R.id.layout);
                final ImageView picView = v.findViewById(R.id.picView);
                ImageView delBtn = v.findViewById(R.id.delBtn);

                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                llp.setMargins(0, 0,
                        (int) getResources().getDimension(R.dimen.margin_half), 0);
                v.setLayoutParams(llp);

                // The thumbnail side is a fifth of the screen width value, so a value of 100
                // gives 20 by 20.
                picView.getLayoutParams().height = session.getScreenWidth() / 5;
                picView.getLayoutParams().width = session.getScreenWidth() / 5;

                // Captured so the delete handler knows which array index this thumbnail stands
                // for.
                final int position = i;

                // Photos picked on this device load from their local path. Stored photos are
                // loaded through the server base URL prefixed to their relative path.
                if (isNew) {
                    Glide.with(this).load(url).into(picView);

                    picView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showImagePreview(imagePath);
                        }
                    });
                } else {
                    final String path = session.getTargetUrlBase().concat(url);
                    Glide.with(this).load(path).into(picView);

                    picView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FullScreenPicDialog dialog = new FullScreenPicDialog(
                                    AnnpushEditActivity.this, path);
                            dialog.show();
                        }
                    });
                }

                // Deletes by copying every entry except this position into a new array, stores it
                // back under attfile.photo, and re-renders so the remaining thumbnails get fresh
                // positions. With photos [a,b,c], deleting position 1 leaves [a,c] at positions 0
                // and 1. A data without attfile makes getJSONObject throw, which is caught and
                // logged.
                delBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            JSONObject attfile = data.getJSONObject("attfile");
                            JSONArray attachFiles;
                            if (attfile.has("photo")) {
                                attachFiles = attfile.getJSONArray("photo");
                            } else {
                                attachFiles = new JSONArray();
                            }
                            JSONArray newAttachFiles = new JSONArray();
                            for (int j = 0; j < attachFiles.length(); j++) {
                                if (j != position) {
                                    newAttachFiles.put(attachFiles.get(j));
                                }
                            }
                            attfile.put("photo", newAttachFiles);
                            data.put("attfile", attfile);

                            renderPhotos(newAttachFiles, photoLayout, false);
                            AppLog.d(logTag, "sub = " + data);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

                if (isEnable) {
                    delBtn.setVisibility(View.GONE);
                }
                layout.addView(v);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds groupList from one recipient array and sets it as the flow layout's adapter. Each
     * entry's "value" is the checkbox label, and its "key" is the identifier sent in sendto.
     */
    private void renderGroups(JSONArray array) {
        groupList = new ArrayList<>();
        HashMap<String, String> map = new HashMap<>();
        // When editing or copying, entries whose key appears in the comma-separated sendto get
        // checked=true before display. For example, sendto "A,C" checks the entries keyed A and C.
        if (!isNew || isCopy) {
            String sendto = "";
            try {
                if (data.has("sendto")) {
                    sendto = data.getString("sendto");
                }
                String[] sub = sendto.split(",");
                for (int i = 0; i < sub.length; i++) {
                    map.put(sub[i], "");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject s = array.getJSONObject(i);
                String key = "";
                if (s.has("key")) {
                    key = s.getString("key");
                }
                if (map.containsKey(key)) {
                    s.put("checked", true);
                }

                // The entry itself is added, not a copy, so later "checked" writes also land in
                // the source array.
                groupList.add(s);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        flowLayout.setAdapter(new TagAdapter<JSONObject>(groupList) {
            @Override
            public void onSelected(int position, View view) {
                super.onSelected(position, view);
            }

            @Override
            public View getView(FlowLayout parent, final int position, JSONObject data) {
                View view = inflater.inflate(R.layout.models_annpush_new_item, parent, false);
                CheckBox checkBox = view.findViewById(R.id.checkBox);
                try {
                    String key = "";
                    if (data.has("value")) {
                        key = data.getString("value");
                    }

                    boolean checked = false;
                    if (data.has("checked")) {
                        checked = data.getBoolean("checked");
                    }
                    checkBox.setText(key);
                    checkBox.setChecked(checked);

                    // Writes the new state into the groupList entry at this position;
                    // validateAndPrepare and submitAnnouncement later read "checked" from these
                    // entries to collect recipients.
                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                            try {
                                JSONObject sub = groupList.get(position);
                                sub.put("checked", isChecked);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return view;
            }
        });
    }

    /**
     * Puts the three-tab TagListFragment into modeltabLayout with the given tab preselected; the
     * fragment reports the user's choice back through onTagSelected.
     */
    private void showTabFragment(int index) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        // Adds only when no fragment is held and the container is empty; otherwise replaces, so
        // calling this again, as loadContent does after readIntentExtras, never stacks two
        // fragments.
        if (tabFragment == null && fm.findFragmentById(tw.com.gartavan.app.scss12.changhuaschapp.R.id.modeltabLayout) == null) {
            JSONArray panels = buildTagList();
            tabFragment = TagListFragment.newInstance(panels, index);
            transaction.add(tw.com.gartavan.app.scss12.changhuaschapp.R.id.modeltabLayout, tabFragment);
            // commitAllowingStateLoss does not throw if the activity state was already saved, at
            // the cost that such a commit may not survive a restore.
            transaction.commitAllowingStateLoss();
        } else {
            JSONArray panels = buildTagList();
            tabFragment = TagListFragment.newInstance(panels, index);
            transaction.replace(tw.com.gartavan.app.scss12.changhuaschapp.R.id.modeltabLayout, tabFragment);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Shows the toolbar fragment in modeltopLayout, adding it the first time and replacing it
     * after that; its confirm, cancel and reset actions arrive through the ActionListener methods
     * below.
     */
    private void showTitleFragment(String title, int option) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ToolbarFragment fragment = ToolbarFragment.newInstance(title, option);
            transaction.add(R.id.modeltopLayout, fragment);
            transaction.commitAllowingStateLoss();
        } else {
            ToolbarFragment fragment = ToolbarFragment.newInstance(title, option);
            transaction.replace(R.id.modeltopLayout, fragment);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Rebuilds the attachment list from the given array in array order. Unlike the photo and link
     * rows, it shows the delete button whatever isEnable is.
     */
    private void renderFiles(JSONArray array, LinearLayout layout, boolean isEnable) {
        layout.removeAllViews();

        for (int i = 0; i < array.length(); i++) {
            try {
                final JSONObject sub = array.getJSONObject(i);
                String name = "", url = "";
                if (sub.has("filename")) {
                    name = sub.getString("filename");
                }

                if (sub.has("filepath")) {
                    url = sub.getString("filepath");
                }

                boolean isNew = false;
                if (sub.has("isNew")) {
                    isNew = sub.getBoolean("isNew");
                }

                View v = inflater.inflate(R.layout.models_annpush_file_item, null);
                LinearLayout layoutM = v.findViewById(R.id.layout);
                AlleTextView fileName = v.findViewById(R.id.nameText);
                ImageView delBtn = v.findViewById(R.id.delBtn);

                ImageView icon = v.findViewById(R.id.iconImage);
                icon.setImageResource(R.drawable.icon_file_blue2);

                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                llp.setMargins(0,
                        (int) getResources().getDimension(R.dimen.margin_half), 0, 0);
                v.setLayoutParams(llp);

                final int position = i;
                fileName.setText(name);
                // Removes this position from data.attfile.attachment by copying the other entries
                // into a new array, then re-renders so later entries move up one index.
                delBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            JSONObject sub = data;
                            JSONObject attfile = sub.getJSONObject("attfile");

                            JSONArray attachFiles;
                            if (attfile.has("attachment")) {
                                attachFiles = attfile.getJSONArray("attachment");
                            } else {
                                attachFiles = new JSONArray();
                            }
                            JSONArray newAttachFiles = new JSONArray();
                            for (int j = 0; j < attachFiles.length(); j++) {
                                if (j != position) {
                                    newAttachFiles.put(attachFiles.get(j));
                                }
                            }
                            attfile.put("attachment", newAttachFiles);
                            data.put("attfile", attfile);
                            renderFiles(newAttachFiles, fileLayout, false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

                layout.addView(v);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds the link list from data.url. Tapping a row edits that link in place, and
     * isEnable=true hides the delete buttons.
     */
    private void renderUrls(JSONArray array, LinearLayout layout, boolean isEnable) {
        layout.removeAllViews();

        for (int i = 0; i < array.length(); i++) {
            try {
                final JSONObject sub = array.getJSONObject(i);
                String name = "", url = "";
                if (sub.has("filename")) {
                    name = sub.getString("filename");
                }

                if (sub.has("filepath")) {
                    url = sub.getString("filepath");
                }

                View v = inflater.inflate(R.layout.models_annpush_file_item, null);
                LinearLayout layoutM = v.findViewById(R.id.layout);
                AlleTextView fileName = v.findViewById(R.id.nameText);
                ImageView delBtn = v.findViewById(R.id.delBtn);

                ImageView icon = v.findViewById(R.id.iconImage);
                icon.setImageResource(R.drawable.icon_url);

                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                llp.setMargins(0,
                        (int) getResources().getDimension(R.dimen.margin_half), 0, 0);
                v.setLayoutParams(llp);

                final int position = i;
                fileName.setText(name);

                // Passes the row's own object and index, so the dialog prefills the fields and
                // overwrites that entry in data.url.
                layoutM.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showUrlDialog(sub, position);
                    }
                });
                delBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            JSONObject sub = data;
                            // Reads data.url directly; if data has no url key, getJSONArray throws
                            // and the exception is caught, so nothing is deleted.
                            JSONArray attachFiles = sub.getJSONArray("url");
                            JSONArray newAttachFiles = new JSONArray();
                            for (int j = 0; j < attachFiles.length(); j++) {
                                if (j != position) {
                                    newAttachFiles.put(attachFiles.get(j));
                                }
                            }
                            data.put("url", newAttachFiles);
                            renderUrls(newAttachFiles, urlLayout, false);
                            AppLog.d(logTag, "sub = " + data);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

                if (isEnable) {
                    delBtn.setVisibility(View.GONE);
                }
                layout.addView(v);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Tab names in the order onTagSelected expects: 0 for common recipients (sendToGroups), 1 for
     * class selection (classGroups), and 2 for department selection (deptGroups).
     */
    private JSONArray buildTagList() {
        JSONArray list = new JSONArray();

        String[] tags = {"常見對象", "選擇班級", "選擇處室"};
        for (String tag : tags) {
            JSONObject sub = new JSONObject();
            try {
                sub.put("tagName", tag);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            list.put(sub);
        }
        return list;
    }

    private void showImagePreview(String imagePath) {
        FullScreenPicDialog dialog = new FullScreenPicDialog(
                AnnpushEditActivity.this, imagePath);
        dialog.show();
    }

    /**
     * Opens a name/URL dialog. A position of -1 appends a new link to data.url, and any other
     * position overwrites the filename and filepath of the entry at that index.
     */
    private void showUrlDialog(final JSONObject sub, final int position) {
        View dialogView = LayoutInflater.from(this).inflate(
                R.layout.dialog_annpush_url_new, null);
        final AlertDialog dialog = new AlertDialog.Builder(
                this).create();
        dialog.setView(dialogView);

        final EditText nameEdit = dialogView.findViewById(R.id.nameEdit);
        final EditText urlEdit = dialogView.findViewById(R.id.urlEdit);

        AlleTextView cancelBtn = dialogView.findViewById(R.id.cancelBtn);
        AlleTextView confirmBtn = dialogView.findViewById(R.id.confirmBtn);

        try {
            String name = "", url = "";
            // Missing keys leave the fields empty, which is how the new-link call with an empty
            // object opens a blank dialog.
            if (sub.has("filename")) {
                name = sub.getString("filename");
            }

            if (sub.has("filepath")) {
                url = sub.getString("filepath");
            }

            nameEdit.setText(name);
            urlEdit.setText(url);

            confirmBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        JSONArray array;
                        if (data.has("url")) {
                            array = data.getJSONArray("url");
                        } else {
                            array = new JSONArray();
                        }
                        // A new link object is appended; when data had no url key, the fresh array
                        // is stored under url here.
                        if (position == -1) {
                            JSONObject sub = new JSONObject();
                            sub.put("filename", nameEdit.getText().toString());
                            sub.put("filepath", urlEdit.getText().toString());
                            array.put(sub);
                            data.put("url", array);
                        } else {
                            // The existing object is changed in place, so the array already held
                            // by data changes too; the put back under url is harmless.
                            JSONObject sub = array.getJSONObject(position);
                            sub.put("filename", nameEdit.getText().toString());
                            sub.put("filepath", urlEdit.getText().toString());

                            data.put("url", array);
                        }

                        AppLog.d(logTag, "sub = " + data);
                        // Re-rendering from the updated array keeps the list and row positions in
                        // step with data.url before the dialog closes.
                        renderUrls(array, urlLayout, false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    dialog.dismiss();
                }
            });

            cancelBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = SchoolApp.getInstance();
        // Registers the activity with the SchoolApp session before the layout and initialize run.
        session.registerActivity(this);
        setContentView(R.layout.models_annpush_new);
        initialize();
    }

    /**
     * Order matters here. findViews needs userInfo, and the toolbar choice needs the flags set by
     * readIntentExtras. bindListeners needs the views and filePicker, and loadContent needs both
     * the views and data.
     */
    private void initialize() {
        userInfo = AccountRepository.getInstance(this).getAccount();
        inflater = LayoutInflater.from(this);
        filePicker = new FilePicker(this);
        imageHelper = new ImageTools(this);
        findViews();
        // This may already add the tab fragment for head or specialist accounts, before any
        // recipient list is rendered.
        readIntentExtras();

        // New announcements get a toolbar option that depends on isClub, and edits of existing
        // ones get their own option.
        if (isNew) {
            if (isClub) {
                showTitleFragment("家長公告推播", 22);
            } else {
                showTitleFragment("公告推播", 14);
            }
        } else {
            showTitleFragment("公告推播", 62);
        }
        bindListeners();
        loadContent();
    }

    /**
     * Runs when the user confirms. It checks the title when the school number requires one, checks
     * the content, and checks that at least one recipient is selected. It then starts one upload
     * per new file or photo, and if there are none it submits straight away.
     */
    private void validateAndPrepare() {
        if ((userInfo.getSchno().startsWith("05") || userInfo.getSchno().startsWith("09")) && titleEdit.getText().length() < 1) {
            Toast.makeText(this, "請輸入公告主旨", Toast.LENGTH_LONG).show();
            return;
        }

        if (contentEdit.getText().length() < 1) {
            Toast.makeText(this, "請輸入公告內容", Toast.LENGTH_LONG).show();
            return;
        }

        // Joins the keys of checked entries with commas, for example "A,C". Only the list
        // currently in groupList counts, so entries checked on a tab that is no longer shown are
        // not included.
        String groups = "";
        for (int i = 0; i < groupList.size(); i++) {
            JSONObject s = groupList.get(i);
            try {
                boolean isSelected = false;
                if (s.has("checked")) {
                    isSelected = s.getBoolean("checked");
                }

                if (isSelected) {
                    String key = "";
                    if (s.has("key")) {
                        key = s.getString("key");
                    }

                    if (groups.equals("")) {
                        groups = key;
                    } else {
                        groups = groups.concat(",").concat(key);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (groups.length() < 1) {
            Toast.makeText(this, "請勾選公告對象", Toast.LENGTH_LONG).show();
            return;
        }

        // The progress dialog stays up until onSuccess or onFailure dismisses it, or uploadFile
        // finds no network.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        progressDialog.show();
        // Both counters are reset here so counts from an earlier failed attempt do not trigger an
        // early submit.
        uploadTotal = 0;
        uploadDone = 0;

        try {
            JSONObject filelist;
            if (data.has("attfile")) {
                filelist = data.getJSONObject("attfile");
            } else {
                filelist = new JSONObject();
            }
            JSONArray files;
            if (filelist.has("attachment")) {
                files = filelist.getJSONArray("attachment");
            } else {
                files = new JSONArray();
            }
            JSONArray photos;
            if (filelist.has("photo")) {
                photos = filelist.getJSONArray("photo");
            } else {
                photos = new JSONArray();
            }
            // The api name carries the type and the array index, for example file_2, so
            // handleUploadResult can write the server path back into the same entry.
            for (int i = 0; i < files.length(); i++) {
                JSONObject sub = files.getJSONObject(i);
                boolean isNew = false;
                if (sub.has("isNew")) {
                    isNew = sub.getBoolean("isNew");
                }

                if (isNew) {
                    String imagePath = "";
                    if (sub.has("filepath")) {
                        imagePath = sub.getString("filepath");
                    }
                    // Only entries flagged isNew are uploaded; entries already on the server keep
                    // their stored filepath.
                    uploadFile(imagePath, "file_" + i);
                    uploadTotal += 1;
                }
            }

            for (int i = 0; i < photos.length(); i++) {
                JSONObject sub = photos.getJSONObject(i);
                boolean isNew = false;
                if (sub.has("isNew")) {
                    isNew = sub.getBoolean("isNew");
                }

                if (isNew) {
                    String imagePath = "";
                    if (sub.has("filepath")) {
                        imagePath = sub.getString("filepath");
                    }
                    uploadFile(imagePath, "photo_" + i);
                    uploadTotal += 1;
                }
            }

            // With nothing to upload, no upload reply will arrive to trigger submitAnnouncement,
            // so it is called here.
            if (uploadTotal == 0) {
                submitAnnouncement();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the mode flags and the data to edit, then picks the recipient lists. If any step
     * throws, the catch at the end leaves later fields at their previous values.
     */
    private void readIntentExtras() {
        isNew = getIntent().getBooleanExtra("isNew", false);
        isClub = getIntent().getBooleanExtra("isClub", false);
        isCopy = getIntent().getBooleanExtra("isCopy", false);
        String dataJson = getIntent().getStringExtra("data");
        String groupJson = getIntent().getStringExtra("sendto_group");
        try {
            // New announcements keep the empty data object. Edits and copies parse the passed
            // JSON.
            if (!isNew || isCopy) {
                data = new JSONObject(dataJson);
                AppLog.d(logTag, "sub = " + data);
            }

            // Club announcements take their recipients from the intent. Head or specialist
            // accounts get three lists from the user profile plus the tab fragment, and class
            // teachers get only the profile's sendto_group.
            if (isClub) {
                sendToGroups = new JSONArray(groupJson);
            } else if (AccountRepository.getInstance(this).isHeadOrSpecialist()) {
                sendToGroups = SchoolApp.getInstance().getUserProfile().getJSONArray("sendto_group");
                classGroups = SchoolApp.getInstance().getUserProfile().getJSONArray("class_group");
                deptGroups = SchoolApp.getInstance().getUserProfile().getJSONArray("dept_group");
                showTabFragment(0);
            } else if (AccountRepository.getInstance(this).isClassTeacher()) {
                sendToGroups = SchoolApp.getInstance().getUserProfile().getJSONArray("sendto_group");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the form from data and renders the recipient checkboxes. It then clears and redraws
     * the attachment, photo and link rows from data's url and attfile.
     */
    private void loadContent() {
        HashMap<String, String> map = new HashMap<>();

        // A fresh announcement shows the common recipient list unchecked; edits and copies prefill
        // the text and preselect recipients.
        if (isNew && !isCopy) {
            renderGroups(sendToGroups);
        } else {
            try {
                String sendto = "";

                // optString gives an empty string when there is no title.
                String title = data.optString("title");
                String content = "";
                if (data.has("content")) {
                    content = data.getString("content");
                }

                contentEdit.setText(content);
                titleEdit.setText(title);

                // For head or specialist accounts, the tab opened is the one whose list holds a
                // key from sendto. The later lists win: a match in dept_group gives 2 even if
                // class_group also matches. For example, sendto "A,B" with A in class_group and B
                // in dept_group opens tab 2.
                if (AccountRepository.getInstance(this).isHeadOrSpecialist()) {
                    if (data.has("sendto")) {
                        sendto = data.getString("sendto");
                    }
                    String[] sub = sendto.split(",");
                    for (int i = 0; i < sub.length; i++) {
                        map.put(sub[i], "");
                    }

                    int index = 0;
                    for (int i = 0; i < sendToGroups.length(); i++) {
                        String key = sendToGroups.getJSONObject(i).optString("key");
                        if (map.containsKey(key)) {
                            index = 0;
                            break;
                        }
                    }

                    for (int i = 0; i < classGroups.length(); i++) {
                        String key = classGroups.getJSONObject(i).optString("key");
                        if (map.containsKey(key)) {
                            index = 1;
                            break;
                        }
                    }

                    for (int i = 0; i < deptGroups.length(); i++) {
                        String key = deptGroups.getJSONObject(i).optString("key");
                        if (map.containsKey(key)) {
                            index = 2;
                            break;
                        }
                    }
                    // onTagSelected renders that tab's list with the saved recipients checked, and
                    // showTabFragment replaces the tab fragment so the same tab appears selected.
                    onTagSelected(index);
                    showTabFragment(index);
                } else {
                    renderGroups(sendToGroups);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Attachments are redrawn from data in every mode; a new announcement has empty arrays, so
        // the rows stay empty.
        fileLayout.removeAllViews();
        photoLayout.removeAllViews();
        urlLayout.removeAllViews();
        try {
            JSONArray urls;
            if (data.has("url")) {
                urls = data.getJSONArray("url");
            } else {
                urls = new JSONArray();
            }

            JSONObject filelist;
            if (data.has("attfile")) {
                filelist = data.getJSONObject("attfile");
            } else {
                filelist = new JSONObject();
            }

            JSONArray files;
            if (filelist.has("attachment")) {
                files = filelist.getJSONArray("attachment");
            } else {
                files = new JSONArray();
            }

            JSONArray photos;
            if (filelist.has("photo")) {
                photos = filelist.getJSONArray("photo");
            } else {
                photos = new JSONArray();
            }

            renderFiles(files, fileLayout, false);
            renderPhotos(photos, photoLayout, false);
            renderUrls(urls, urlLayout, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the request body from the form and data and sends it with HomeBookApi. New posts
     * carry date, msglib, libno and content; edits carry the existing id instead. Both add the
     * title when the school number requires it, plus url, attfile and the comma-joined sendto.
     */
    protected void submitAnnouncement() {
        JSONObject para = new JSONObject();
        try {
            // The recipient keys are rebuilt from groupList in the same way as in
            // validateAndPrepare, so checkbox changes made while uploads were running are
            // included.
            String groups = "";
            for (int i = 0; i < groupList.size(); i++) {
                JSONObject s = groupList.get(i);
                boolean isSelected = false;
                if (s.has("checked")) {
                    isSelected = s.getBoolean("checked");
                }

                if (isSelected) {
                    String key = "";
                    if (s.has("key")) {
                        key = s.getString("key");
                    }
                    if (groups.equals("")) {
                        groups = key;
                    } else {
                        groups = groups.concat(",").concat(key);
                    }
                }
            }
            if (isNew) {
                para.put("date", DateTools.currentTimestamp(8));
                para.put("msglib", "01");
                para.put("libno", "01");
                para.put("content", contentEdit.getText().toString());
                if (userInfo.getSchno().startsWith("05") || userInfo.getSchno().startsWith("09")) {
                    para.put("title", titleEdit.getText().toString());
                }

                if (data.has("url")) {
                    para.put("url", data.get("url"));
                }

                // By this point handleUploadResult has replaced each uploaded entry's local path
                // with the server path and removed isNew.
                if (data.has("attfile")) {
                    para.put("attfile", data.get("attfile"));
                }

                if (isClub) {
                    para.put("msglib", "02");//家長公告推播
                }
            } else {
                // Edits are identified by the id from the passed data; a missing id throws, and
                // the catch skips the send.
                para.put("id", data.get("id"));
                para.put("content", contentEdit.getText().toString());
                if (userInfo.getSchno().startsWith("05") || userInfo.getSchno().startsWith("09")) {
                    para.put("title", titleEdit.getText().toString());
                }

                if (data.has("url")) {
                    para.put("url", data.get("url"));
                }

                if (data.has("attfile")) {
                    para.put("attfile", data.get("attfile"));
                }
            }

            // The reply is handled by the updateHomeBook cases in onSuccess and onFailure.
            para.put("sendto", groups);
            new HomeBookApi(this).updateHomeBook(session.getTargetUrlBase(), para,
                    session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the screen without saving; the back key and onReset2 route here too.
     */
    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onConfirm() {
        AppLog.d(logTag, "groupList = " + groupList);
        String message = "確定儲存推播？";
        // The prompt shows send for a new post, submit for review for an existing club post, and
        // save otherwise.
        if (isNew) {
            message = "確定發送推播？";
        } else if (isClub) {
            message = "確定送審推播？";
        }

        new AlertDialog.Builder(this)
                .setTitle(R.string.notice)
                .setMessage(message)
                .setPositiveButton(R.string.confirm,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                validateAndPrepare();
                            }
                        }).setNeutralButton(R.string.cancel, null).show();
    }

    /**
     * Treated the same as cancel.
     */
    @Override
    public void onReset2() {
        onCancel();
    }

    /**
     * Shows a dialog for a failed upload or a failed submit and dismisses the progress dialog if
     * one exists.
     */
    @Override
    public void onFailure(JSONObject results, String apiName) {
        try {
            // Java matches a case label wherever it sits, so updateHomeBook reaches its own case
            // even though default comes first; only other api names, the uploads, fall to default.
            switch (apiName) {
                default: {
                    String err = getString(R.string.error);
                    String message = getString(R.string.unkoown_error);
                    if (results.has("message")) {
                        message = results.getString("message");
                    }

                    // Keeps the text after the first colon, so "code:text" becomes "text"; without
                    // a colon, indexOf gives -1 and the whole message is kept.
                    message = message.substring(message.indexOf(":") + 1);
                    // A message mentioning the whitelist is replaced with a notice listing the
                    // accepted extensions: pdf, xls, xlsx, doc and docx.
                    if (message.contains("白名單")) {
                        err = getString(R.string.notice);
                        message = "只提供副檔名為pdf, xls, xlsx, doc, docx的檔案上傳";
                    }

                    final String dialogTitle = err;
                    final String dialogMessage = message;

                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            new AlertDialog.Builder(AnnpushEditActivity.this)
                                    .setTitle(dialogTitle)
                                    .setMessage(dialogMessage)
                                    .setPositiveButton(R.string.confirm, null).show();
                        }
                    });
                    break;
                }


                case "updateHomeBook": {
                    String message = getString(R.string.unkoown_error);
                    if (results.has("message")) {
                        message = results.getString("message");
                    }

                    message = message.substring(message.indexOf(":") + 1);
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    new AlertDialog.Builder(AnnpushEditActivity.this).setTitle(R.string.error)
                            .setMessage(message)
                            .setPositiveButton(R.string.confirm, null).show();
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles replies from both the final submit and each upload; everything except updateHomeBook
     * is treated as an upload reply named like file_0 or photo_1.
     */
    @Override
    public void onSuccess(JSONArray result, String apiName, JSONObject para)
            throws JSONException {
        AppLog.d(logTag, "ApiName = " + apiName + " para = " + result);

        switch (apiName) {
            case "updateHomeBook":
                progressDialog.dismiss();
                // RESULT_OK lets the calling screen know a change was saved before this one
                // finishes.
                setResult(RESULT_OK);
                String message = "儲存完成\n若公告推播對象有異動，請點擊\"再次發送\"通知新對象";
                if (isNew) {
                    message = "發送成功";
                    if (isClub) {
                        message = "送審成功";
                    }
                }
                new AlertDialog.Builder(AnnpushEditActivity.this)
                        .setTitle(R.string.notice)
                        .setMessage(message)
                        .setPositiveButton(R.string.confirm,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                        onCancel();
                                    }
                                }).show();
                break;
            default:
                handleUploadResult(result, apiName);
                break;
        }
    }

    /**
     * Appends picked or captured files to data as new local entries flagged isNew. The data
     * parameter hides the field, so the model is reached as this.data.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            //選取檔案的結果
            if (requestCode == 9973) {
                // A picker that returns no intent adds nothing.
                if (data == null) {
                    return;
                }
                filePicker.handleActivityResult(requestCode, resultCode, data);
                // Several files may come back, since pickFiles was called with true. Each file is
                // appended and the row redrawn.
                File[] fileList = filePicker.getFiles();
                if (fileList == null) {
                    return;
                }
                for (int i = 0; i < fileList.length; i++) {
                    File file = fileList[i];
                    if (pendingType.equals("image/*")) {
                        JSONObject attfile;
                        if (this.data.has("attfile")) {
                            attfile = this.data.getJSONObject("attfile");
                        } else {
                            attfile = new JSONObject();
                        }
                        JSONArray photos;
                        if (attfile.has("photo")) {
                            photos = attfile.getJSONArray("photo");
                        } else {
                            photos = new JSONArray();
                        }
                        JSONObject sub = new JSONObject();

                        sub.put("filename", file.getName());
                        sub.put("filepath", file.getAbsolutePath());
                        sub.put("isNew", true);
                        photos.put(sub);
                        attfile.put("photo", photos);
                        this.data.put("attfile", attfile);
                        renderPhotos(photos, photoLayout, false);
                    } else {
                        JSONObject attfile;
                        if (this.data.has("attfile")) {
                            attfile = this.data.getJSONObject("attfile");
                        } else {
                            attfile = new JSONObject();
                        }
                        JSONArray files;
                        if (attfile.has("attachment")) {
                            files = attfile.getJSONArray("attachment");
                        } else {
                            files = new JSONArray();
                        }
                        JSONObject sub = new JSONObject();

                        sub.put("filename", file.getName());
                        sub.put("filepath", file.getAbsolutePath());
                        sub.put("isNew", true);
                        files.put(sub);
                        attfile.put("attachment", files);
                        this.data.put("attfile", attfile);
                        renderFiles(files, fileLayout, false);
                    }
                }
            } else if (requestCode == 9981 && resultCode == RESULT_OK) {
                //相機拍照的結果
                if (tempFile == null) {
                    // Without the file from captureImage, the camera result cannot be located, so
                    // it is dropped.
                    return;
                }
                // The orientation is corrected before the file is listed and later uploaded.
                imageHelper.fixOrientation(tempFile);

                JSONObject attfile;
                if (this.data.has("attfile")) {
                    attfile = this.data.getJSONObject("attfile");
                } else {
                    attfile = new JSONObject();
                }
                JSONArray photos;
                if (attfile.has("photo")) {
                    photos = attfile.getJSONArray("photo");
                } else {
                    photos = new JSONArray();
                }
                JSONObject sub = new JSONObject();

                sub.put("filename", tempFile.getName());
                sub.put("filepath", tempFile.getAbsolutePath());
                sub.put("isNew", true);
                photos.put(sub);
                attfile.put("photo", photos);
                this.data.put("attfile", attfile);
                renderPhotos(photos, photoLayout, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press event finishes the screen, without a confirmation. Returning
        // true consumes it, so held-key repeats fall to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Starts one upload of a local file into the annpush folder, tagged with apiName so its reply
     * can be matched to its entry.
     */
    protected void uploadFile(String fileName, String apiName) {
        // With no network no upload starts and no reply arrives, so the batch never reaches
        // submitAnnouncement; the progress dialog is closed instead.
        if (session.isNetworkAvailable(this)) {
            UploadService fileService = new UploadService(this);
            JSONObject attachFile = new JSONObject();
            try {
                attachFile.put("file", fileName);
                attachFile.put("folder_name", "annpush");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The local path is passed both inside the request JSON and as the file to send.
            fileService.uploadAppParserFile(apiName,
                    session.getTargetUrlBase(), attachFile,
                    session.getAccessToken(), fileName);
        } else {
            Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT)
                    .show();
            progressDialog.dismiss();
        }
    }

    /**
     * Splits the api name into type and index, for example photo_3 becoming photo and 3. It then
     * gives entry 3 of attfile.photo the server's filesavepath and removes its isNew flag, and
     * submits once every upload has replied.
     */
    private void handleUploadResult(JSONArray result, String apiName) throws JSONException {
        String[] apiSub = apiName.split("_");
        String index = apiSub[1];
        final String type = apiSub[0];
        String fileName;
        String url = "";

        if (type.equals("file")) {
            // The reply is counted even when its result is empty, so a batch with an empty reply
            // still reaches the submit check.
            uploadDone += 1;
            if (result.length() > 0) {
                JSONObject sub = result.getJSONObject(0);
                if (!sub.isNull("file_list")) {
                    JSONArray fileList = sub.getJSONArray("file_list");
                    if (fileList.length() > 0) {
                        JSONObject fileSet = fileList.getJSONObject(0);
                        if (fileSet.has("filesavepath")) {
                            url = fileSet.getString("filesavepath");
                        }

                        fileName = "";
                        if (fileSet.has("filename")) {
                            fileName = fileSet.getString("filename");
                        }

                        JSONObject filelist = data.getJSONObject("attfile");
                        JSONArray fileAry;
                        if (filelist.has("attachment")) {
                            fileAry = filelist.getJSONArray("attachment");
                        } else {
                            fileAry = new JSONArray();
                        }
                        // The index from the api name points into the same array the upload loop
                        // walked, so the entry must still be at that position.
                        JSONObject file = fileAry.getJSONObject(Integer.parseInt(index));

                        // Removing isNew makes renderPhotos load the entry from the server base
                        // URL and keeps a later send from uploading it again.
                        file.remove("isNew");
                        file.put("filepath", url);
                    }
                }
            }

        } else if (apiSub[0].equals("photo")) {
            uploadDone += 1;

            if (result.length() > 0) {
                JSONObject sub = result.getJSONObject(0);
                if (!sub.isNull("file_list")) {
                    JSONArray fileList = sub.getJSONArray("file_list");
                    if (fileList.length() > 0) {
                        JSONObject fileSet = fileList.getJSONObject(0);
                        if (fileSet.has("filesavepath")) {
                            url = fileSet.getString("filesavepath");
                        }

                        fileName = "";
                        if (fileSet.has("filename")) {
                            fileName = fileSet.getString("filename");
                        }

                        JSONObject filelist = data.getJSONObject("attfile");
                        JSONArray photoAry;
                        if (filelist.has("photo")) {
                            photoAry = filelist.getJSONArray("photo");
                        } else {
                            photoAry = new JSONArray();
                        }
                        JSONObject photo = photoAry.getJSONObject(Integer.parseInt(index));

                        photo.remove("isNew");
                        photo.put("filepath", url);
                    }
                }
            }
        }
        AppLog.d(logTag, "sub = " + data);
        // Each reply calls this check; the reply that brings uploadDone up to uploadTotal sends
        // the announcement.
        if (uploadDone >= uploadTotal) {
            submitAnnouncement();
        }
    }

    /**
     * Called by the tab fragment and by loadContent to show the chosen tab's recipient list,
     * replacing groupList.
     */
    @Override
    public void onTagSelected(int index) {
        // Indices outside 0 to 2 leave the current list unchanged.
        switch (index) {
            case 1:
                renderGroups(classGroups);
                break;
            case 2:
                renderGroups(deptGroups);
                break;
            case 0:
                renderGroups(sendToGroups);
                break;
        }
    }
}
