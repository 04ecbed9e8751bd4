/*
 * Shows a paged list of project-management items fetched from the server, with dialogs that filter
 * by status, sort order, sub-library and department, plus a page picker. onCreate runs initialize,
 * which binds views, reads the launching intent, installs the toolbar and listeners, and then
 * calls loadList. Every filter change writes a shared field, resets currentPage to 1 and calls
 * loadList, which builds one JSON request from all those fields. When onSuccess receives
 * "getItem", it stores the array in items, and refreshList copies it into itemList, which the
 * inner adapter reads. Search relaunches this same activity in "search" mode, and a RESULT_OK from
 * any child is passed upward and triggers a reload.
 */
package tw.com.gartavan.app.scss12.schapp.models.edu_pmp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.EduPmpService;
import app.base.NetworkStatusActivity;
import app.cache.DictCache;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.AutoDismissProgressDialog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.DeptStore;
import app.data.PmpLikeStore;
import app.model.AccountData;
import app.model.DeptInfo;
import app.model.IdName;
import app.util.DateTools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class EduPmpItemListActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {

    /**
     * Simple class name used as the log tag; for "a.b.EduPmpItemListActivity" it keeps the text
     * after the last dot, "EduPmpItemListActivity".
     */
    private final String className = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp session;
    private AccountData accountData;
    private AutoDismissProgressDialog loadingDialog;

    private ConstraintLayout statusBtn;
    private ConstraintLayout sortBtn;
    private ConstraintLayout libBtn;
    private ConstraintLayout deptBtn;

    private AlleTextView statusText;
    private AlleTextView sortText;
    private AlleTextView libText;
    private AlleTextView deptText;
    private AlleTextView resultText;
    private AlleTextView pageText;

    private ImageView leftPageBtn;
    private ImageView rightPageBtn;
    private LinearLayout pageLayout;
    private RecyclerView recyclerView;

    /**
     * Sent as page_size in the search and normal modes; follow mode sends no paging fields.
     */
    private final int pageSize = 10;
    private String[] sortNames;
    private String[] statusNames;
    private String[] libNames;
    private String[] deptNames;
    /**
     * Departments behind deptNames[1..]; deptNames[i + 1] is libraryItems.get(i), so it must be
     * kept in step with that array.
     */
    private List<DeptInfo> libraryItems;
    /**
     * Raw array from the last getItem reply; refreshList copies it into itemList, which is what
     * the adapter actually reads.
     */
    private JSONArray items = new JSONArray();
    /**
     * Backing list for EduPmpItemAdapter; it is replaced, not cleared, on each refresh, which
     * works because the adapter reads this field on every call.
     */
    private ArrayList<JSONObject> itemList = new ArrayList();
    private EduPmpItemAdapter adapter;

    // get Activity
    private String listMode = "";
    /**
     * One of total, handle, inprogress, finish, overdue, assign or follow outside search mode;
     * loadList sends it under the key held in listMode, and "follow" switches to the follow-list
     * request.
     */
    private String filterValue = "";
    private String auth = "";
    private String keyword = "";

    /**
     * Parsed from the "person" extra; its create_auth field, together with auth, picks the toolbar
     * button set, and it is passed on unchanged to detail and search screens.
     */
    private JSONObject person = new JSONObject();

    // post
    private String statusType = "";
    /**
     * Sent as time_order on every request; the sort dialog maps index 1 to "desc" and index 0 to
     * "asc".
     */
    private String sortOrder = "desc";
    /**
     * Sub-library entries with "libname" and "uuid"; an empty array hides the library filter
     * button.
     */
    private JSONArray subList = new JSONArray();
    /**
     * An empty string means no library filter, so lib_uuid is left out of the request.
     */
    private String libUuid = "";
    /**
     * An empty string means all departments, so dept_id is left out of the request.
     */
    private String deptId = "";
    /**
     * 1-based page requested as get_page; onSuccess keeps totalPages at 1 or more, and each page
     * button checks currentPage against it before changing it.
     */
    private int currentPage = 1;
    private int totalPages = 1;

    /**
     * Reads the launch extras and adjusts views, so bindViews must run first or the setVisibility
     * and setText calls hit null fields. A JSONException from person or sublist skips the rest,
     * including the mode setup.
     */
    private void readIntent() {
        Intent intent = getIntent();

        this.listMode = intent.getStringExtra("key");
        this.auth = intent.getStringExtra("auth");

        String strPerson = intent.getStringExtra("person");
        try {
            this.person = new JSONObject(strPerson);
            String strSubList = intent.getStringExtra("sublist");
            this.subList = new JSONArray(strSubList);
            // With no sub-libraries the library filter has nothing to offer, so the button is
            // removed from the layout.
            if( this.subList.length() < 1 ) {

                libBtn.setVisibility(View.GONE);

            }

            // Search mode shows the result-count line and never sets filterValue, which then stays
            // "" so the later equals("follow") checks are false.
            if( this.listMode.equals("search") ) {

                keyword = intent.getStringExtra("keyword");
                resultText.setVisibility(View.VISIBLE);

            } else {

                filterValue = intent.getStringExtra("value");

                resultText.setVisibility(View.GONE);

                // Only the label changes here; statusType stays empty until the user picks from
                // the status dialog, and the preset filter travels in loadList as listMode ->
                // filterValue.
                switch( filterValue ) {
                    case "total":
                        statusText.setText("全部案件");
                        break;
                    case "handle":
                        statusText.setText("承辦案件");
                        break;
                    case "inprogress":
                        statusText.setText("進行中");
                        break;
                    case "finish":
                        statusText.setText("已結案");
                        break;
                    case "overdue":
                        statusText.setText("回報逾期");
                        break;
                    case "assign":
                        statusText.setText("未指派");
                        break;
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Built once and cached; the sort click handler indexes sortNames directly, so this method
     * must run before the dialog can report a choice.
     */
    private String[] buildSortNames() {
        if (this.sortNames != null && this.sortNames.length > 0)
            return this.sortNames;

        this.sortNames = new String[]{"時間由遠到近", "時間由近到遠"};
        return this.sortNames;
    }

    /**
     * Labels come from the "value" of each DictCache.array entry, and the matching "key" is sent
     * later as type. An empty DictCache.array yields a zero-length array, which fails the cache
     * check and is rebuilt on each open.
     */
    private String[] buildStatusNames() {
        if (this.statusNames != null && this.statusNames.length > 0)
            return this.statusNames;

        if (DictCache.array != null) {
            this.statusNames = new String[DictCache.array.length()];
            for (int i = 0; i < DictCache.array.length(); i++) {
                try {
                    JSONObject item = DictCache.array.getJSONObject(i);
                    statusNames[i] = item.optString("value");
                } catch (JSONException exception) {
                    throw new RuntimeException(exception);
                }
            }
        } else {
            // The fallback order must match the index switch in the status click handler: 0 total,
            // 1 inprogress, 2 finish, 3 assign, 4 overdue, 5 handle.
            this.statusNames = new String[]{"全部案件", "進行中", "已結案", "未指派", "回報逾期", "承辦案件"};
        }
        return this.statusNames;
    }

    /**
     * Index 0 is the "all" entry, so the array is always one longer than the enabled department
     * list and is cached after the first call.
     */
    private String[] buildDeptNames() {
        if (this.deptNames != null && this.deptNames.length > 0)
            return this.deptNames;

        this.libraryItems = DeptStore.getInstance(this).getEnabled();
        this.deptNames = new String[this.libraryItems.size() + 1];
        this.deptNames[0] = "全部";
        for (int i = 0; i < this.libraryItems.size(); i++) {
            DeptInfo item = this.libraryItems.get(i);
            this.deptNames[i + 1] = item.getName();
        }
        return this.deptNames;
    }

    /**
     * Mirrors subList with an "all" entry at index 0; for two sub-libraries A and B the result is
     * ["全部", A, B].
     */
    private String[] buildLibNames() {
        if (this.libNames != null && this.libNames.length > 0)
            return this.libNames;

        this.libNames = new String[this.subList.length() + 1];
        this.libNames[0] = "全部";
        for (int i = 0; i < this.subList.length(); i++) {
            try {
                JSONObject obj = this.subList.getJSONObject(i);
                // An entry that cannot be read as an object leaves its slot null in the dialog.
                this.libNames[i + 1] = obj.optString("libname");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return this.libNames;
    }


    /**
     * The account and adapter are created before bindViews because bindViews attaches the adapter.
     * readIntent must run before showTopFragment and loadList, which both read listMode, person
     * and auth.
     */
    private void initialize() {
        accountData = AccountRepository.getInstance(this).getAccount();
        adapter = new EduPmpItemAdapter(this);
        bindViews();
        readIntent();
        showTopFragment("專案管理");
        bindClickListeners();
        loadList();
    }

    private void bindViews() {
        statusBtn = findViewById(R.id.statusBtn);
        sortBtn = findViewById(R.id.sortBtn);
        statusText = findViewById(R.id.statusText);
        sortText = findViewById(R.id.sortText);
        libBtn = findViewById(R.id.libBtn);
        libText = findViewById(R.id.libText);
        deptBtn = findViewById(R.id.deptBtn);
        deptText = findViewById(R.id.deptText);
        resultText = findViewById(R.id.resultText);
        pageText = findViewById(R.id.pageText);
        leftPageBtn = findViewById(R.id.leftPageBtn);
        rightPageBtn = findViewById(R.id.rightPageBtn);
        pageLayout = findViewById(R.id.pageLayout);

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Copies items into a fresh itemList and redraws everything; an entry that is not an object
     * stops the copy, so the list shows only the entries before it.
     */
    private void refreshList() {
        itemList = new ArrayList();
        try {
            for (int i = 0; i < items.length(); i++) {
                JSONObject obj = items.getJSONObject(i);
                itemList.add(obj);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        adapter.notifyDataSetChanged();

        // The follow list is requested without page fields, so the page controls are hidden for
        // it.
        if( filterValue.equals("follow") )
            pageLayout.setVisibility(View.GONE);

    }

    /**
     * Each filter dialog follows the same sequence: update one filter field and its label, reset
     * to page 1, show "第 1 頁", then reload.
     */
    private void bindClickListeners() {

        libBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps that session.isRapidClick reports as rapid are ignored, so a double tap
                // does not open two dialogs.
                if (session.isRapidClick()) return;
                new AlertDialog.Builder(EduPmpItemListActivity.this)
                        .setTitle("請選擇")
                        .setItems(buildLibNames(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Dialog index 0 is "all", so the sub-library index is one less;
                                // for example, which = 2 reads subList entry 1.
                                int selectIndex = which - 1;
                                try {
                                    if (which > 0) {
                                        libUuid = subList.getJSONObject(selectIndex).optString("uuid");
                                    } else {
                                        // all
                                        libUuid = "";
                                    }
                                    libText.setText(libNames[which]);
                                } catch (JSONException exception) {
                                    exception.printStackTrace();
                                }
                                // A new filter changes the result set, so the page resets to 1 to
                                // keep get_page within the new total.
                                currentPage = 1;
                                pageText.setText(String.format("第 %d 頁", currentPage));
                                loadList();

                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
            }
        });

        statusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (session.isRapidClick()) return;
                new AlertDialog.Builder(EduPmpItemListActivity.this)
                        .setTitle("請選擇")
                        .setItems(buildStatusNames(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // With DictCache present, the same index used for the label picks
                                // the entry whose key becomes statusType; otherwise the fixed
                                // switch maps the fallback labels.
                                if (DictCache.array != null) {
                                    try {
                                        JSONObject item = DictCache.array.getJSONObject(which);
                                        statusType = item.optString("key");
                                    } catch (JSONException exception) {
                                        throw new RuntimeException(exception);
                                    }
                                } else {
                                    switch (which) {
                                        case 0:
                                            // all
                                            statusType = "total";
                                            break;
                                        case 1:
                                            statusType = "inprogress";
                                            break;
                                        case 2:
                                            statusType = "finish";
                                            break;
                                        case 3:
                                            statusType = "assign";
                                            break;
                                        case 4:
                                            statusType = "overdue";
                                            break;
                                        case 5:
                                            statusType = "handle";
                                            break;
                                    }
                                }

                                // statusNames was filled by buildStatusNames when this dialog was
                                // built, so it lines up with which.
                                statusText.setText(statusNames[which]);

                                currentPage = 1;
                                pageText.setText(String.format("第 %d 頁", currentPage));
                                loadList();

                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
            }
        });

        sortBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (session.isRapidClick()) return;
                new AlertDialog.Builder(EduPmpItemListActivity.this)
                        .setTitle("請選擇")
                        .setItems(buildSortNames(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                sortText.setText(sortNames[which]);

                                // Index 0 is the first label and becomes "asc"; index 1 becomes
                                // "desc".
                                if( which == 1 )
                                    sortOrder = "desc";
                                else
                                    sortOrder = "asc";
                                currentPage = 1;
                                pageText.setText(String.format("第 %d 頁", currentPage));
                                loadList();

                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
            }
        });


        deptBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (session.isRapidClick()) return;
                new AlertDialog.Builder(EduPmpItemListActivity.this)
                        .setTitle("請選擇")
                        .setItems(buildDeptNames(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // As with the library dialog, index 0 clears the filter and which
                                // = 3 selects libraryItems.get(2).
                                int selectIndex = which - 1;
                                if (which > 0) {
                                    deptId = libraryItems.get(selectIndex).getDeptId();
                                } else {
                                    deptId = "";
                                }

                                deptText.setText(deptNames[which]);
                                currentPage = 1;
                                pageText.setText(String.format("第 %d 頁", currentPage));
                                loadList();

                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
            }
        });

        rightPageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Advances only while pages remain; onSuccess also hides this arrow on the last
                // page.
                if (totalPages > currentPage) {
                    currentPage = currentPage + 1;
                    loadList();

                    String strPage = String.format("第 %d 頁", currentPage);
                    pageText.setText(strPage);
                }
            }
        });

        leftPageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Never goes below page 1.
                if (currentPage > 1) {
                    currentPage = currentPage - 1;
                    loadList();

                    String strPage = String.format("第 %d 頁", currentPage);
                    pageText.setText(strPage);
                }
            }
        });

        pageText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPageDialog();
            }
        });

    }

    /**
     * The toolbar's right-side button set depends on two things: whether this is a search list,
     * and whether person.create_auth is "1" or auth is "4". The chosen code is passed to
     * ToolbarFragment.newInstance.
     */
    private void showTopFragment(String title) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment f = fm.findFragmentById(R.id.modeltopLayout);

        // toolbar button set depends on the list mode and the create permission
        int rightItem;
        if( this.listMode.equals("search") ) {
            if( this.person.optString("create_auth").equals("1") || this.auth.equals("4") ) {
                rightItem = 113;
            } else {
                rightItem = 4;
            }
        } else {
            if( this.person.optString("create_auth").equals("1") || this.auth.equals("4") ) {
                rightItem = 114;
            } else {
                rightItem = 115;
            }
        }

        // Adds the toolbar the first time and replaces it if one is already in the container, so a
        // second call does not stack two toolbars.
        if (f == null) {
            f = ToolbarFragment.newInstance(title, rightItem);
            ft.add(R.id.modeltopLayout, f);
            ft.commit();
        } else {
            f = ToolbarFragment.newInstance(title, rightItem);
            ft.replace(R.id.modeltopLayout, f);
            ft.commit();
        }
    }

    /**
     * Lets the user type a page number; the prompt shows the valid range 1 to totalPages and the
     * field starts at the current page.
     */
    private void showPageDialog() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_edupmp_change_page, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setView(dialogView);

        AlleTextView titleText = dialogView.findViewById(R.id.titleText);
        EditText pageEdit = dialogView.findViewById(R.id.pageEdit);
        AlleTextView cancelBtn = dialogView.findViewById(R.id.cancelBtn);
        AlleTextView confirmBtn = dialogView.findViewById(R.id.confirmBtn);
        String title = String.format("請輸入您要前往的頁數(1 ~ %d)", totalPages);
        titleText.setText(title);
        pageEdit.setText(String.valueOf(currentPage));

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View viewClick) {

                String strPage = pageEdit.getText().toString();
                if( strPage.isEmpty() ) {
                    Toast.makeText(EduPmpItemListActivity.this, "請輸入頁數", Toast.LENGTH_LONG).show();
                } else if( String.valueOf(currentPage).equals(strPage) ) {
                    // The check compares text, so an unchanged number just closes the dialog,
                    // while "03" on page 3 still parses, reloads page 3 and closes.
                    dialog.dismiss();
                } else {

                    // The typed page is clamped into 1..totalPages. For example, with totalPages =
                    // 5, typing 9 loads page 5 and typing 0 loads page 1. Text that is not a
                    // number is rejected with a prompt.
                    try {
                        // If parsing fails, the assignment does not happen, so currentPage keeps
                        // its old value and the dialog stays open.
                        currentPage = Integer.parseInt(strPage);
                    } catch (NumberFormatException e) {
                        Toast.makeText(EduPmpItemListActivity.this, "請輸入頁數", Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (currentPage > totalPages) {
                        currentPage = totalPages;
                    }
                    if (currentPage < 1) {
                        currentPage = 1;
                    }

                    loadList();

                    String strCurrentPage = String.format("第 %d 頁", currentPage);
                    pageText.setText(strCurrentPage);

                    dialog.dismiss();
                }

            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View viewClick) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Collects a keyword and opens a separate search instance of this activity; this instance
     * stays underneath with its own filters.
     */
    private void showSearchDialog() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_edu_pmp_search, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);

        EditText keywordEdit = dialogView.findViewById(R.id.keywordEdit);
        ConstraintLayout searchBtn = dialogView.findViewById(R.id.searchBtn);
        ConstraintLayout cancelBtn = dialogView.findViewById(R.id.cancelBtn);

        AlertDialog dialog = builder.create();
        // A transparent window background lets the inflated layout's own shape show instead of the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View viewClick) {
                if (session.isRapidClick()) return;

                // The new instance rebuilds its state only from these extras, so auth, person and
                // sublist are forwarded for readIntent to parse there.
                Intent intent = new Intent(EduPmpItemListActivity.this, EduPmpItemListActivity.class);
                intent.putExtra("key", "search");
                intent.putExtra("keyword", keywordEdit.getText().toString());
                intent.putExtra("auth", auth);
                intent.putExtra("person", person.toString());
                intent.putExtra("sublist", subList.toString());

                startActivityForResult(intent, 112);
                dialog.dismiss();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View viewClick) {
                dialog.dismiss();
            }
        });

        keywordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // The keyboard's Done action triggers the same path as the search button;
                // returning false lets normal editor handling continue.
                if (i == EditorInfo.IME_ACTION_DONE) {
                    searchBtn.performClick();
                }
                return false;
            }
        });

        dialog.show();
    }

    /**
     * Closes this screen; the back key is routed here as well.
     */
    @Override
    public void onCancel() {
        finish();
    }

    /**
     * Builds the list request from the shared filter fields and sends it through EduPmpService; a
     * new loading dialog is stored each time so the reply handlers dismiss the latest one.
     * Exceptions while building are printed and the request is skipped.
     */
    protected void loadList() {
        try {
            loadingDialog = new AutoDismissProgressDialog(this, 300);
            loadingDialog.setMessage(getString(R.string.loading));
            loadingDialog.show();

            JSONObject para = new JSONObject();
            // "list" is the default; search mode overwrites it with listMode, which is "search".
            para.put("method", "list");

            if (this.listMode.equals("search")) {
                para.put("method", this.listMode);
                para.put("keyword", keyword);
                para.put("page_size", pageSize);
                para.put("get_page", currentPage);
            } else if( this.filterValue.equals("follow") ) {
                // In follow mode the listMode key carries "total", and the result is narrowed by
                // the locally stored followed ids instead of by page.
                para.put(this.listMode, "total");

                JSONArray followArray = new JSONArray();

                List<IdName> list = PmpLikeStore.getInstance(this).getLikes();
                for( int i = 0; i < list.size(); i++ ) {
                    // The follow filter is built from IdName.getUuid(), not from getId(). Whatever
                    // PmpLikeStore keeps in the uuid slot is what the server receives as
                    // follow_uuid.
                    followArray.put(list.get(i).getUuid());
                }
                para.put("follow_uuid", followArray);

            } else {
                // The preset filter is sent under the listMode key, and lib_uuid is added only
                // here, so search and follow requests ignore the library choice.
                para.put(this.listMode, filterValue);
                if( !libUuid.isEmpty() )
                    para.put("lib_uuid", libUuid);
                para.put("page_size", pageSize);
                para.put("get_page", currentPage);
            }

            // Type and department filters apply in every mode whenever they are set, and
            // time_order is always sent.
            if( !statusType.equals("") )
                para.put("type", statusType);
            if( !deptId.equals("") )
                para.put("dept_id", deptId);
            para.put("time_order", sortOrder);

            EduPmpService service = new EduPmpService(this);
            service.getItem(session.getTargetUrlBase(), para, session.getAccessToken());
        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }

    /**
     * Opens the new-item screen; a RESULT_OK from it reloads this list through onActivityResult.
     */
    @Override
    public void onConfirm() {
        Intent intent = new Intent(EduPmpItemListActivity.this, EduPmpItemNewActivity.class);
        this.startActivityForResult(intent, 101);
    }

    /**
     * Opens the keyword search dialog.
     */
    @Override
    public void onReset2() {
        showSearchDialog();
    }

    /**
     * Shows the server's message, or a generic error when there is none, after closing the loading
     * dialog.
     */
    @Override
    public void onFailure(JSONObject error, String apiName) {
        try {
            loadingDialog.dismiss();
            String strMessage = getString(R.string.unkoown_error);
            if (error.has("message")) {
                strMessage = error.getString("message");
            }
            // Keeps the text after the first colon, so "E12:Bad input" shows "Bad input"; with no
            // colon, indexOf gives -1 and the whole message is kept.
            String strErrorMessage = strMessage.substring(strMessage.indexOf(":") + 1);

            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(strErrorMessage)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any child result of RESULT_OK, whether from new item, detail or search, is passed on to this
     * screen's caller and reloads the current page with the current filters.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            loadList();
        }
    }

    /**
     * session must be assigned before initialize, because loadList reads its base URL and access
     * token during the first load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        session = SchoolApp.getInstance();
        session.registerActivity(this);

        setContentView(R.layout.models_edu_pmp_item_list);
        initialize();
    }

    /**
     * Only the first back-key event is consumed and routed to onCancel; repeated key events fall
     * through to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Handles only "getItem": it replaces the list, updates the search result count and sets the
     * arrow visibility from the reply's page_control.
     */
    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject extra) throws JSONException {
        AppLog.log(this.className, "ApiName = " + apiName + " para = " + para);
        AppLog.log(this.className, "extra = " + extra);
        switch (apiName) {
            case "getItem":
                loadingDialog.dismiss();
                items = para;
                refreshList();

                // A missing page_control becomes an empty object, so total_size reads as 0 and
                // totalPages falls back to 1.
                JSONObject pageControl = extra.has("page_control") ? extra.optJSONObject("page_control") : new JSONObject();
                int totalSize = pageControl.optInt("total_size");

                // This line is visible only in search mode, where keyword is set; in other modes
                // it is built but hidden.
                String strTotal = String.format("搜尋 %s 共有%d筆結果", keyword, totalSize);
                resultText.setText(strTotal);
                // A total of 0 or 1 is stored as 1 so the page dialog's range and the next-page
                // check stay valid.
                totalPages = pageControl.has("total_page") ? pageControl.getInt("total_page") : 1;
                if (totalPages <= 1) {
                    totalPages = 1;
                    rightPageBtn.setVisibility(View.INVISIBLE);
                    leftPageBtn.setVisibility(View.INVISIBLE);
                } else {
                    // For example, with totalPages = 3 and currentPage = 3, the right arrow is
                    // hidden and the left arrow shown; on page 2 both are shown.
                    if (currentPage == totalPages) {
                        rightPageBtn.setVisibility(View.INVISIBLE);
                    } else {
                        rightPageBtn.setVisibility(View.VISIBLE);
                    }

                    if (currentPage == 1) {
                        leftPageBtn.setVisibility(View.INVISIBLE);
                    } else {
                        leftPageBtn.setVisibility(View.VISIBLE);
                    }

                }

                break;
        }

    }

    /**
     * Binds itemList rows; it reads the outer itemList field each time, so the copy made in
     * refreshList is seen after notifyDataSetChanged.
     */
    class EduPmpItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private final Context context;

        public EduPmpItemAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return itemList.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ItemViewHolder viewHolder = (ItemViewHolder) holder;
            JSONObject obj = itemList.get(position);
            String uuid = obj.optString("uuid");
            String itemname = obj.optString("itemname");
            // Both the deadline and creation times go through DateTools with the same pattern
            // arguments, then get their own prefix text.
            String strLastDate = DateTools.formatWithPattern(obj.optString("rply_time"), true, "72");
            strLastDate = String.format("(期限%s)", strLastDate);

            String strCreateDate = DateTools.formatWithPattern(obj.optString("create_time"), true, "72");
            strCreateDate = String.format("建立:%s", strCreateDate);

            String status = obj.optString("status");
            String strStatus = "";
            // Status "1" gets the green badge and "2" the grey one; any other value leaves the
            // badge text empty.
            if (status.equals("1")) {
                viewHolder.statusText.setBackgroundResource(R.drawable.pub_bg_green6);
                strStatus = "進行中";
            } else if (status.equals("2")) {
                viewHolder.statusText.setBackgroundResource(R.drawable.pub_bg_grey17);
                strStatus = "已結案";
            }
            int finishCount = obj.optInt("finishcount");
            int notyetCount = obj.optInt("notyetcount");
            int overdueCount = obj.optInt("overduecount");

            // Newlines are removed and the list is split on commas, so "A,B" becomes "#A\t#B". An
            // empty libname splits into one empty entry and shows "#".
            String[] libName = obj.optString("libname").replaceAll("\n", "").split(",");
            String strLibName = "";
            for( String item : libName ) {
                if( strLibName.equals("") )
                    strLibName = "#".concat(item);
                else
                    strLibName = strLibName.concat("\t#").concat(item);
            }
            // The star reflects PmpLikeStore at bind time, which is why the follow toggle asks for
            // this row to be rebound.
            if( PmpLikeStore.getInstance(context).isLiked(uuid) )
                viewHolder.followIcon.setImageResource(R.drawable.icon_star_yellow2);
            else
                viewHolder.followIcon.setImageResource(R.drawable.icon_star_outline);

            viewHolder.titleText.setText(itemname);
            viewHolder.dateText.setText(strLastDate);
            viewHolder.statusText.setText(strStatus);
            viewHolder.finishText.setText(String.format("已填 %d", finishCount));
            viewHolder.notyetText.setText(String.format("未填 %d", notyetCount));
            viewHolder.overdueText.setText(String.format("逾期 %d", overdueCount));
            viewHolder.libText.setText(strLibName);
            viewHolder.contimeText.setText(strCreateDate);

            // Only an in-progress item with overdue reports is tinted and shows its overdue count;
            // both branches set the colour and visibility so recycled rows do not keep the old
            // look.
            if( overdueCount > 0 && status.equals("1") ) {
                viewHolder.layout.setBackgroundColor(Color.parseColor("#fdebf2"));
                viewHolder.overdueText.setVisibility(View.VISIBLE);
            } else {
                viewHolder.layout.setBackgroundColor(Color.WHITE);
                viewHolder.overdueText.setVisibility(View.GONE);
            }

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_edu_pmp_item_list_item, parent, false);
            return new ItemViewHolder(view);
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {

            LinearLayout layout;
            AlleTextView titleText;
            AlleTextView dateText;
            AlleTextView statusText;
            AlleTextView finishText;
            AlleTextView notyetText;
            AlleTextView overdueText;
            AlleTextView memoText;
            AlleTextView followText;

            ImageView followIcon;

            ConstraintLayout followBtn;

            AlleTextView libText;
            AlleTextView contimeText;

            /**
             * Looks up the row views once and attaches the row and follow handlers, which read the
             * holder's current adapter position at click time.
             */
            ItemViewHolder(View pView) {
                super(pView);

                layout = pView.findViewById(R.id.layout);
                titleText = pView.findViewById(R.id.titleText);
                dateText = pView.findViewById(R.id.dateText);
                statusText = pView.findViewById(R.id.statusText);
                finishText = pView.findViewById(R.id.finishText);
                notyetText = pView.findViewById(R.id.notyetText);
                overdueText = pView.findViewById(R.id.overdueText);
                memoText = pView.findViewById(R.id.memoText);
                followText = pView.findViewById(R.id.followText);
                followIcon = pView.findViewById(R.id.followIcon);
                followBtn = pView.findViewById(R.id.followBtn);
                libText = pView.findViewById(R.id.libText);
                contimeText = pView.findViewById(R.id.contimeText);

                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View viewClick) {
                        // RecyclerView reports a negative position for a holder that is no longer
                        // bound, such as during removal, and indexing itemList with it would
                        // throw.
                        if (getAdapterPosition() < 0) return;

                        JSONObject item = itemList.get(getAdapterPosition());

                        Intent intent = new Intent(EduPmpItemListActivity.this, EduPmpItemDetailActivity.class);
                        intent.putExtra("uuid", item.optString("uuid"));
                        intent.putExtra("data", item.toString());
                        intent.putExtra("auth", auth);
                        intent.putExtra("person", person.toString());

                        startActivityForResult(intent, 111);

                    }
                });

                // Toggles the item's uuid in PmpLikeStore. The list is not reloaded, so in follow
                // mode an unfollowed item stays visible until the next load.
                followBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (getAdapterPosition() < 0) return;

                        JSONObject item = itemList.get(getAdapterPosition());
                        String uuid = item.optString("uuid");

                        if( PmpLikeStore.getInstance(context).isLiked(uuid) )
                            PmpLikeStore.getInstance(context).removeLike(uuid);
                        else
                            PmpLikeStore.getInstance(context).addLike(uuid);

                        getAdapter().notifyItemChanged(getAdapterPosition());

                        // Marks this screen as changed so its caller reloads when this screen
                        // returns.
                        setResult(RESULT_OK);
                    }
                });
            }

            /**
             * Gives the holder's listeners the enclosing adapter so they can notify it about a
             * single row.
             */
            final EduPmpItemAdapter getAdapter() {
                return EduPmpItemAdapter.this;
            }
        }
    }

}
