/*
 * Runs a library stock-check screen for one check number: it pages inventory rows from
 * InventoryStore into a pull-to-refresh list, and switches to a scan view where camera or typed
 * codes mark books, or every book in a "BOX" code, with the chosen status and optional shelf. The
 * fields viewMode ("ShowList" or "Inventoried"), statusCode, noBook, offset and bookList are
 * shared by the list loader, the scan handlers and the status buttons. After every write, the
 * counts and the current list page are reloaded. onCreate must bind the views and set viewMode
 * before loading or showing tips, because those steps read both.
 */
package tw.com.gartavan.app.scss12.schapp.models.national_lib;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import app.base.NetworkStatusActivity;

import app.data.InventoryStore;

import data.BookListAdapter;
import app.offline.OfflineDataReader;

import app.core.ActionListener;
import app.core.AppLog;
import app.core.ClearListener;
import app.core.SchoolApp;
import app.core.ToolbarFragment;

import app.model.LInventory;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.barcode.ZXingScannerView;

import app.util.DateTools;

/**
 * Acts as the toolbar's action and clear listener and as the barcode result handler, so back
 * presses, help requests and camera scans all route into this activity.
 */
public class National_lib_WorkActivity extends NetworkStatusActivity implements ActionListener,ZXingScannerView.ResultHandler, ClearListener {

    private PullToRefreshListView bookListView;
    private RelativeLayout workLayout;
    private AlleTextView workButton;
    private AlleTextView dateRangeText;
    private AlleTextView accItemText;
    private CheckBox shelfCheck;
    private ImageView shelfButton;
    private EditText booknoEdit, inputShelf;
    private RelativeLayout inputLayout,orderBar;
    private AlleTextView sendBtn;
    private AlleTextView switchBtn;
    private AlleTextView switchText;
    private ImageView switchIcon;
    private LinearLayout switchLayout;
    private SchoolApp session;
    private FrameLayout functionBar;
    private LinearLayout coverLayout;

    /**
     * Rows matching the current checkNo and noBook from the latest queryBooks call; only element 0
     * is ever written to or displayed.
     */
    private List<LInventory> matchedItems;
    private OfflineDataReader offlineReader;

    private RelativeLayout inventoriedView,inventoriedBtn, totalBtn, yetBtn;
    private AlleTextView totalCountText, inventoriedCountText, yetCountText;
    private BookListAdapter bookAdapter;
    private List<LInventory> bookList = new ArrayList<>();
    /**
     * checkNo comes from the launching intent and scopes every store query; statusCode is the
     * status written on the next mark and defaults to "1"; noBook is the book number shown in the
     * scan view, and "" means none is chosen.
     */
    private String checkNo, statusCode,noBook;
    private LInventory inventoriedItem;
    private Button normalButton,repairsButton,scrappedButton;
    private AlleTextView totalFilterText, inventoriedFilterText, yetFilterText, statusTotalText,statusInventoriedText,statusYetText;
    private AlleTextView inNameText, inBkGrpText, inNoBookText, inBkPlaceText, inWorkDateText, inWorkTimeText;
    private AlleTextView inShelfText, boxNameText, boxBookNumText, boxWorkDateText, boxWorkTimeText, boxStatusText;
    private AlleTextView noDataText,bookNoDataText;
    private LinearLayout bookDataLayout, boxDataLayout,invActionLayout ;
    private LinearLayout grpPlaceLayout,boxBookLayout,shelfLayout;
    private LinearLayout explainLayout,closeLayout;
    private LinearLayout statusBarLayout;
    /**
     * listType selects the list filter (0 all, 1 with filter "1", 2 with filter "2"); offset is
     * the row offset of the next page and pageSize the page length, both set in onCreate.
     */
    private int listType,offset,pageSize;
    /**
     * Keeps only the text after the last dot of the full class name, e.g.
     * "a.b.National_lib_WorkActivity" becomes "National_lib_WorkActivity", for use as the log tag.
     */
    private final String className = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".")+1,this.getClass().getName().length());
    private ZXingScannerView scannerView;
    /**
     * Either "ShowList" for the paged list or "Inventoried" for the scan and detail view; onClear,
     * onCancel and the filter buttons branch on it.
     */
    private String viewMode;
    /**
     * Taken from the "invAllow" extra; when false the work button, status buttons, shelf input and
     * action bar stay hidden, and the work layout ignores clicks.
     */
    private boolean invAllowed;
    /**
     * True after a code starting with "BOX" is handled; it makes the status buttons re-mark the
     * whole box instead of a single book.
     */
    private boolean boxScanned;


    /**
     * Holds one ImageView per help image, filled in bindViews; the pager adapter and the dot
     * indicator both index into it by position.
     */
    private final ArrayList<ImageView> imagesList = new ArrayList<>();
    private ViewPager viewPager;
    private LinearLayout pointsLayout,dataLayout;
    private ImagePagerAdapter imagePagerAdapter;
    /**
     * Help-image resources in page order; the pager loads entry i into imagesList entry i, so the
     * two must keep the same length.
     */
    private final int[] imageResIds = new int[]{
            R.drawable.explain_work1,
            R.drawable.explain_work2,
            R.drawable.explain_work3,
            R.drawable.explain_work4,
    };

    /**
     * Reuses the book panel for a box: the group, place and shelf rows are hidden, the box count
     * row is shown, and the name field holds the box id, which rescanBox reads back later. Date
     * and time arrive already formatted in the bundle.
     */
    private void showBoxInfo(Bundle boxInfo) {
        String boxID = boxInfo.getString("boxid");
        String boxNum = boxInfo.getString("Num");
        String boxDate = boxInfo.getString("date");
        String boxTime = boxInfo.getString("time");
        bookDataLayout.setVisibility(View.VISIBLE);
        bookNoDataText.setVisibility(View.GONE);
        grpPlaceLayout.setVisibility(View.GONE);
        boxBookLayout.setVisibility(View.VISIBLE);
        shelfLayout.setVisibility(View.GONE);

        inNoBookText.setText(R.string.national_lib_box_no);
        inNameText.setText(boxID);
        boxBookNumText.setText(boxNum);
        inWorkDateText.setText(boxDate);
        inWorkTimeText.setText(boxTime);
        updateStatusButtons(statusCode);
    }

    /**
     * Loads one page for filter query (0 all, 1 with filter "1", 2 with filter "2"), bolds that
     * filter's three labels after resetting all of them, then shows the rows or a filter-specific
     * empty message. Any other query value loads nothing and shows the generic message.
     */
    private void loadBookList(int query) {
        int noteColor = session.getNoteTextColor();
        int contentColor = session.getContentTextColor();
        listType = query;

        resetStatusTextColors();

        if (invAllowed) {
            workButton.setVisibility(View.VISIBLE);
        } else {
            workButton.setVisibility(View.GONE);
        }

        // Stays empty if query matches none of the cases, which sends the method to the no-data
        // branch.
        List<LInventory> loaded = new ArrayList<>();

        switch (query) {
            case 0:
                AppLog.debug(className, "Totle");
                AppLog.debug(className,"getBooklist select ... ");
                new DateTools();
                loaded = InventoryStore.getInstance(this).queryByCheckNo(checkNo, null, pageSize, offset);
                totalFilterText.setTextColor(contentColor);
                totalCountText.setTextColor(contentColor);
                statusTotalText.setTextColor(contentColor);
                totalFilterText.setTypeface(null, Typeface.BOLD);
                totalCountText.setTypeface(null, Typeface.BOLD);
                statusTotalText.setTypeface(null, Typeface.BOLD);
                break;
            case 1:
                AppLog.debug(className, "Inventoried");
                inventoriedFilterText.setTextColor(contentColor);
                inventoriedCountText.setTextColor(contentColor);
                statusInventoriedText.setTextColor(contentColor);
                inventoriedFilterText.setTypeface(null, Typeface.BOLD);
                inventoriedCountText.setTypeface(null, Typeface.BOLD);
                statusInventoriedText.setTypeface(null, Typeface.BOLD);
                loaded = InventoryStore.getInstance(this).queryByCheckNo(checkNo, "1", pageSize, offset);
                break;
            case 2:
                AppLog.debug(className, "Yet");
                yetFilterText.setTextColor(contentColor);
                yetCountText.setTextColor(contentColor);
                statusYetText.setTextColor(contentColor);
                yetFilterText.setTypeface(null, Typeface.BOLD);
                yetCountText.setTypeface(null, Typeface.BOLD);
                statusYetText.setTypeface(null, Typeface.BOLD);
                loaded = InventoryStore.getInstance(this).queryByCheckNo(checkNo, "2", pageSize, offset);
                break;
        }

        // Paging: offset 0 replaces the list, a positive offset appends. With pageSize 50, the
        // first load fetches rows 0 to 49 and a pull-up with offset 50 appends rows 50 to 99.
        if (offset > 0) {
            bookList.addAll(loaded);
        } else {
            bookList = loaded;
        }

        AppLog.debug(className, "BookList.size() = " + bookList.size());

        if (bookList != null && bookList.size() > 0) {

            if ("ShowList".equals(viewMode)) {
                workLayout.setVisibility(View.VISIBLE);
            }

            // In the scan view the filter labels stay neutral even though the switch above has
            // just bolded one.
            if ("Inventoried".equals(viewMode)) {
                resetStatusTextColors();
            }

            noDataText.setVisibility(View.GONE);
            // The adapter is handed the same list that the item-click handler indexes, so a click
            // position maps to the row shown.
            bookAdapter.setBooks(bookList);

            // Ends the pull-up spinner after a 500 ms delay rather than at once on this branch;
            // the empty branch ends it straight away.
            bookListView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    bookListView.onRefreshComplete();
                }
            }, 500);
        } else {
            workLayout.setVisibility(View.GONE);

            if (query == 1) {
                noDataText.setText(R.string.national_lib_no_inventried_book);
            } else if (query == 2) {
                noDataText.setText(R.string.national_lib_all_book_inventoried);
            } else {
                noDataText.setText(R.string.national_lib_no_book);
            }

            noDataText.setVisibility(View.VISIBLE);
            bookAdapter.setBooks(bookList);
            bookListView.onRefreshComplete();
        }
    }

    /**
     * Handles the three status buttons: it highlights the pressed one and stores its code as
     * statusCode, then writes that status. After a box scan it re-marks every book in the box;
     * otherwise it marks the first book matching noBook, adding the shelf only when the shelf box
     * is ticked and the field is non-empty.
     */
    private void applyStatusFilter(String status) {
        updateStatusButtons(status);
        statusCode = status;
        // The box path returns early, so counts and the list are not refreshed after a box status
        // change.
        if (boxScanned) {
            rescanBox();
            return;
        }

        // With no matching book (noBook ""), nothing is written, but the panel, counts and list
        // are still refreshed below.
        matchedItems = queryBooks(checkNo, noBook);
        if (matchedItems.size() > 0) {
            if (shelfCheck.isChecked() && inputShelf.getText().length() > 0) {
                String shelf = inputShelf.getText().toString();
                InventoryStore.getInstance(this).markChecked(matchedItems.get(0).getId(), DateTools.currentTimestamp(14) , statusCode , shelf);
            } else {
                InventoryStore.getInstance(this).markChecked(matchedItems.get(0).getId(), DateTools.currentTimestamp(14) , statusCode , "");
            }
        }

        refreshBookInfo();
        refreshCounts();
        // The reload starts at the first page because the status change can move rows between the
        // filtered lists.
        offset = 0;
        loadBookList(listType);
    }

    /**
     * Switches to the scan and detail view for book number no_book; an empty string shows the
     * "scan a book" prompt instead of a book. The camera starts here, or a permission request is
     * made, and the first visit shows the help overlay once.
     */
    private void showShelf(String no_book){
        AppLog.debug(className, "No_book = " + no_book);
        noBook = no_book;

        inputShelf.setHint(R.string.national_lib_input_shelf_no);

        startCamera();

        refreshBookInfo();

        boxScanned = false;
        bookListView.setVisibility(View.GONE);
        inventoriedView.setVisibility(View.VISIBLE);
        workLayout.setVisibility(View.GONE);
        orderBar.setVisibility(View.GONE);

        // Must be set before showThirdTip, because onClear reads viewMode to decide whether to
        // show the help pager.
        viewMode = "Inventoried" ;
        resetStatusTextColors();

        if (invAllowed == true) {
            inputShelf.setVisibility(View.VISIBLE);
            invActionLayout.setVisibility(View.VISIBLE);
        } else {
            inputShelf.setVisibility(View.GONE);
            invActionLayout.setVisibility(View.GONE);
        }
        showThirdTip();
    }

    /**
     * Returns to the list view and reloads the current filter from the first page; it does not
     * stop the camera, so onCancel stops it first.
     */
    private void showBookListView() {
        bookListView.setVisibility(View.VISIBLE);
        inventoriedView.setVisibility(View.GONE);
        workLayout.setVisibility(View.VISIBLE);
        orderBar.setVisibility(View.VISIBLE);

        viewMode = "ShowList" ;

        offset = 0;
        loadBookList(listType);
    }

    /**
     * Gives a 100 ms buzz to confirm a code was received and does nothing if the vibrator service
     * is unavailable.
     */
    private void vibrate() {
        Vibrator v = (Vibrator) getApplication().getSystemService(Service.VIBRATOR_SERVICE);
        if (v != null) {
            v.vibrate(100);
        }
    }

    /**
     * Marks the book or box for a scanned or typed code with the current statusCode and shelfText,
     * stamped with a 14-character timestamp. Codes starting with "BOX" mark every book in that box
     * under checkNo. Other codes are looked up first in normalized form and, if that finds
     * nothing, once more as typed.
     */
    private void processScannedCode(String code, String shelfText, boolean allowRetry) {
        String scannedAt = DateTools.currentTimestamp(14);
        if (code.startsWith("BOX")) {
            boxScanned = true;
            List<LInventory> boxBooks = InventoryStore.getInstance(this).getByBoxAndCheckNo(code, checkNo);
            AppLog.debug(className, "result = " + boxBooks);
            if (boxBooks.size() > 0) {
                Bundle boxInfo = new Bundle();
                boxInfo.putString("Num", String.valueOf(boxBooks.size()));
                boxInfo.putString("boxid",code);
                // Date and time are cut from fixed positions of the 14-character stamp, e.g.
                // "00001122334455" yields date "11-22" and time "33:44:55".
                boxInfo.putString("date", scannedAt.substring(4,6)+"-"+scannedAt.substring(6,8));
                boxInfo.putString("time",scannedAt.substring(8, 10)+":"+scannedAt.substring(10, 12)+":"+scannedAt.substring(12, 14));
                showBoxInfo(boxInfo);
                // Each book gets its own fresh timestamp, so stamps within one box can differ by
                // the time the loop takes.
                for (LInventory book : boxBooks) {
                    String stamp = DateTools.currentTimestamp(14);
                    InventoryStore.getInstance(this).markChecked(book.getId(), stamp, statusCode, shelfText);
                }
            }
            // Box scans skip the list reload below; the counts are still refreshed by
            // handleCodeInput.
            return;
        }

        boxScanned = false;
        // The first try passes the code through normalizeCode with 8; the retry passes allowRetry
        // false, so the raw code is used and there is no third attempt.
        String lookupCode = allowRetry ? offlineReader.normalizeCode(code, 8) : code;
        List<LInventory> books = InventoryStore.getInstance(this).getByBookAndCheckNo(lookupCode, checkNo);
        if (books.size() > 0) {
            LInventory book = books.get(0);
            InventoryStore.getInstance(this).markChecked(book.getId(), scannedAt, statusCode, shelfText);
            // Makes the scanned book the current one, so later status-button presses write to it.
            noBook = book.getNoBook();
            refreshBookInfo();
        } else if (allowRetry) {
            // The retry does its own reload at its end, and the lines below reload again once it
            // returns.
            processScannedCode(code, shelfText, false);
        } else {
            Toast.makeText(this, R.string.national_lib_no_book_data, Toast.LENGTH_LONG).show();
        }
        offset = 0;
        loadBookList(listType);
    }

    /**
     * Re-reads the current book from the store and shows it in the book panel, or shows the scan
     * prompt when noBook matches nothing. It always hides the box panel, so it leaves box display.
     */
    private void refreshBookInfo() {
        AppLog.debug(className, "檢查資料");

        boxDataLayout.setVisibility(View.GONE);
        bookDataLayout.setVisibility(View.VISIBLE);

        matchedItems = queryBooks(checkNo, noBook);
        if (matchedItems.size() > 0) {
            bookNoDataText.setVisibility(View.GONE);
            inventoriedItem = matchedItems.get(0);
            AppLog.debug(className, "InventoriedItem = " + inventoriedItem);
            showBookInfo();
        } else {
            bookNoDataText.setText(R.string.national_lib_scan_book_inventory);
            bookNoDataText.setVisibility(View.VISIBLE);
            bookDataLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the help overlay only on the first visit ever: the "second" preference defaults to
     * true and is set to false right after the overlay is shown.
     */
    private void showSecondTip() {
        SharedPreferences sharedPreferencesModel = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editorModel = sharedPreferencesModel.edit();

        boolean isFirstEnter = sharedPreferencesModel.getBoolean("second", true);
        AppLog.debug(className, "second flag = " + isFirstEnter);

        // 判斷是否為第一次進入App
        if (isFirstEnter) {
            onClear();
            editorModel.putBoolean("second", false);
            editorModel.apply();
        }

    }

    /**
     * Same one-time pattern as showSecondTip, keyed on "third"; it is called from showShelf, so it
     * fires on the first entry to the scan view.
     */
    private void showThirdTip() {
        SharedPreferences sharedPreferencesModel = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editorModel = sharedPreferencesModel.edit();

        boolean isFirstEnter = sharedPreferencesModel.getBoolean("third", true);
        AppLog.debug(className, "third flag = " + isFirstEnter);

        // 判斷是否為第一次進入App
        if (isFirstEnter) {
            onClear();
            editorModel.putBoolean("third", false);
            editorModel.apply();
        }
    }

    /**
     * Shared entry for camera and typed codes: the shelf number is used only when the shelf box is
     * ticked, and counts are refreshed afterwards because the mark changes them.
     */
    private void handleCodeInput(String rawCode) {
        String noteNo;
        if (shelfCheck.isChecked()) {
            noteNo = String.valueOf(inputShelf.getText());
        } else {
            noteNo = "";
        }
        vibrate();
        processScannedCode(rawCode, noteNo, true);
        refreshCounts();
    }


    /**
     * Returns all nine filter labels and counters to the note colour and normal weight;
     * loadBookList calls it before bolding the active filter.
     */
    private void resetStatusTextColors() {
        int noteColor = session.getNoteTextColor();

        totalFilterText.setTextColor(noteColor);
        inventoriedFilterText.setTextColor(noteColor);
        yetFilterText.setTextColor(noteColor);
        totalCountText.setTextColor(noteColor);
        statusTotalText.setTextColor(noteColor);
        statusInventoriedText.setTextColor(noteColor);
        statusYetText.setTextColor(noteColor);
        inventoriedCountText.setTextColor(noteColor);
        yetCountText.setTextColor(noteColor);

        totalFilterText.setTypeface(null,Typeface.NORMAL);
        inventoriedFilterText.setTypeface(null,Typeface.NORMAL);
        yetFilterText.setTypeface(null,Typeface.NORMAL);
        statusTotalText.setTypeface(null,Typeface.NORMAL);
        statusInventoriedText.setTypeface(null,Typeface.NORMAL);
        statusYetText.setTypeface(null,Typeface.NORMAL);
        totalCountText.setTypeface(null,Typeface.NORMAL);
        inventoriedCountText.setTypeface(null,Typeface.NORMAL);
        yetCountText.setTypeface(null,Typeface.NORMAL);
    }
    /**
     * Replaces the list with a new one before loading, but loadBookList only replaces it again
     * when offset is 0, so callers rely on offset already being 0.
     */
    private void reloadBooks(){
        AppLog.debug("info","Checkno = "+checkNo);
        bookList = new ArrayList<>();

        refreshCounts();
        loadBookList(listType);
    }
    /**
     * Asks for a shelf number prefilled with the current book's shelf and re-processes the
     * displayed book number with it, so the book is marked again with the new shelf. It needs
     * inventoriedItem to be set already by refreshBookInfo.
     */
    private void showShelfDialog() {
        AlertDialog.Builder a_builder = new AlertDialog.Builder(this);
        View tb = this.getLayoutInflater().inflate(R.layout.national_lib_shelf_alert,null);

        final EditText shelfEdit = (EditText) tb.findViewById(R.id.shelf);

        shelfEdit.setText(inventoriedItem.getShelf());

        a_builder.setView(tb).setTitle("請輸入排架號")
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String note_no = shelfEdit.getText().toString();
                        String book_no = inNoBookText.getText().toString();
                        // Both the shelf number and the displayed book number must be non-empty;
                        // either one missing only shows a toast and changes nothing.
                        if(note_no.length() < 1){
                            Toast.makeText(National_lib_WorkActivity.this, R.string.national_lib_input_shelf_no, Toast.LENGTH_LONG).show();
                        } else {
                            if(book_no.length() < 1){
                                Toast.makeText(National_lib_WorkActivity.this, R.string.national_lib_scan_book,Toast.LENGTH_LONG).show();
                            } else {
                                processScannedCode(book_no, note_no, true);
                            }
                        }
                    }
                })
                .setNeutralButton("取消",null)
                .show();
    }

    /**
     * Re-marks every book in the displayed box with the current statusCode and an empty shelf,
     * then updates the shown date and time. The box id is read back from the name field that
     * showBoxInfo filled in.
     */
    private void rescanBox() {
        String boxID = inNameText.getText().toString();
        String rawDate = DateTools.currentTimestamp(14);
        String scanDate = rawDate.substring(4, 6) + "-" + rawDate.substring(6, 8);
        String scanTime = rawDate.substring(8, 10) + ":" + rawDate.substring(10, 12) + ":" + rawDate.substring(12,14);
        List<LInventory> books = InventoryStore.getInstance(this).getByBoxAndCheckNo(boxID, checkNo);
        for (LInventory book : books) {
            String stamp = DateTools.currentTimestamp(14);
            InventoryStore.getInstance(this).markChecked(book.getId(), stamp, statusCode + "", "");

        }
        inWorkDateText.setText(scanDate);
        inWorkTimeText.setText(scanTime);
        updateStatusButtons(statusCode);
    }

    /**
     * Resets all three status buttons and the bar to neutral, then highlights the one for "1", "3"
     * or "4". Any other value, such as "" from an unchecked book, leaves all three neutral.
     */
    private void updateStatusButtons(String status) {
        normalButton.setBackgroundResource(R.drawable.national_lib_button);
        repairsButton.setBackgroundResource(R.drawable.national_lib_button);
        scrappedButton.setBackgroundResource(R.drawable.national_lib_button);
        repairsButton.setTextColor(Color.parseColor("#B4B4B4"));
        scrappedButton.setTextColor(Color.parseColor("#B4B4B4"));
        normalButton.setTextColor(Color.parseColor("#B4B4B4"));
        statusBarLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));

        switch (status) {
            case "1":
                normalButton.setBackgroundResource(R.drawable.national_lib_btn_nor);
                statusBarLayout.setBackgroundColor(Color.parseColor("#F3FBE3"));
                normalButton.setTextColor(Color.parseColor("#FFFFFF"));
                repairsButton.setTextColor(Color.parseColor("#B4B4B4"));
                scrappedButton.setTextColor(Color.parseColor("#B4B4B4"));
                break;
            case "3":
                repairsButton.setBackgroundResource(R.drawable.national_lib_btn_rep);
                statusBarLayout.setBackgroundColor(Color.parseColor("#FCE5BC"));
                normalButton.setTextColor(Color.parseColor("#B4B4B4"));
                repairsButton.setTextColor(Color.parseColor("#FFFFFF"));
                scrappedButton.setTextColor(Color.parseColor("#B4B4B4"));
                break;
            case "4":
                scrappedButton.setBackgroundResource(R.drawable.national_lib_btn_scr);
                statusBarLayout.setBackgroundColor(Color.parseColor("#FCDED4"));
                normalButton.setTextColor(Color.parseColor("#B4B4B4"));
                repairsButton.setTextColor(Color.parseColor("#B4B4B4"));
                scrappedButton.setTextColor(Color.parseColor("#FFFFFF"));
                break;
        }
    }
    /**
     * Fills the three counters from countStatuses: index 0 for total, 1 for inventoried, 2 for not
     * yet.
     */
    private void refreshCounts() {
        long[] statusCounts = InventoryStore.getInstance(this).countStatuses(checkNo);
        totalCountText.setText(String.valueOf(statusCounts[0]));
        inventoriedCountText.setText(String.valueOf(statusCounts[1]));
        yetCountText.setText(String.valueOf(statusCounts[2]));
    }
    /**
     * Looks up every view and builds the help pager; bookAdapter must already exist because it is
     * attached to the list here.
     */
    private void bindViews() {
        switchBtn = (AlleTextView) findViewById(R.id.switchBtn);
        switchText = (AlleTextView) findViewById(R.id.switchText);
        switchIcon = (ImageView) findViewById(R.id.switchIcon);
        switchLayout = (LinearLayout) findViewById(R.id.switchLayout);
        inputLayout = (RelativeLayout) findViewById(R.id.inputLayout);
        booknoEdit = (EditText) findViewById(R.id.booknoEdit);

        sendBtn = (AlleTextView) findViewById(R.id.sendBtn);

        functionBar = (FrameLayout) findViewById(R.id.FunctionBar);
        orderBar = (RelativeLayout) findViewById(R.id.orderBar);

        coverLayout = (LinearLayout) findViewById(R.id.cover);

        bookListView = (PullToRefreshListView) findViewById(R.id.BookList);
        bookListView.setAdapter(bookAdapter);

        inventoriedView = (RelativeLayout) findViewById(R.id.InventoriedView);
        dateRangeText = (AlleTextView) findViewById(R.id.dateRange);
        accItemText = (AlleTextView) findViewById(R.id.Accitem);

        workLayout = (RelativeLayout) findViewById(R.id.Worklayout);
        workButton = (AlleTextView) findViewById(R.id.WorkBtn);
        normalButton = (Button)findViewById(R.id.normalBtn);
        repairsButton = (Button)findViewById(R.id.repairsBtn);
        scrappedButton = (Button)findViewById(R.id.scrappedBtn);

        totalBtn = (RelativeLayout) findViewById(R.id.TotleBtn);
        inventoriedBtn = (RelativeLayout) findViewById(R.id.InventoriedBtn);
        yetBtn = (RelativeLayout) findViewById(R.id.YetBtn);

        bookDataLayout = (LinearLayout) findViewById(R.id.BookData);


        totalCountText = (AlleTextView) findViewById(R.id.totle);
        inventoriedCountText = (AlleTextView) findViewById(R.id.Inventoried);
        yetCountText = (AlleTextView) findViewById(R.id.Yet);
        noDataText = (AlleTextView) findViewById(R.id.NoData);


        scannerView = (ZXingScannerView) findViewById(R.id.scannerView);

        shelfCheck = (CheckBox) findViewById(R.id.checkBoxShelf);

        statusBarLayout = (LinearLayout) findViewById(R.id.statusBarLayout);

        shelfButton = (ImageView) findViewById(R.id.shelfBtn);

        bookNoDataText = (AlleTextView) findViewById(R.id.BookNoData);
        inNameText = (AlleTextView) findViewById(R.id.In_Name);
        inBkGrpText = (AlleTextView) findViewById(R.id.In_Bk_grp);
        inNoBookText = (AlleTextView) findViewById(R.id.In_No_book);
        inBkPlaceText = (AlleTextView) findViewById(R.id.In_Bk_place);
        inWorkDateText = (AlleTextView) findViewById(R.id.In_WorkDate);
        inWorkTimeText = (AlleTextView) findViewById(R.id.In_WorkTime);
        inputShelf = (EditText) findViewById(R.id.InputShelf);
        invActionLayout = (LinearLayout)findViewById(R.id.InvActionLayout);
        grpPlaceLayout = (LinearLayout)findViewById(R.id.grp_place_layout);
        boxBookLayout = (LinearLayout)findViewById(R.id.box_book_layout);
        shelfLayout = (LinearLayout)findViewById(R.id.shelf_layout);




        inShelfText = (AlleTextView) findViewById(R.id.In_Shelf);

        boxDataLayout = (LinearLayout) findViewById(R.id.BoxData);

        boxNameText = (AlleTextView) findViewById(R.id.BoxName);
        boxBookNumText = (AlleTextView) findViewById(R.id.BoxBookNum);
        boxWorkDateText = (AlleTextView) findViewById(R.id.BoxIn_WorkDate);
        boxWorkTimeText = (AlleTextView) findViewById(R.id.BoxIn_WorkTime);
        boxStatusText = (AlleTextView) findViewById(R.id.BoxStatus);

        pointsLayout = (LinearLayout)findViewById(R.id.points);
        dataLayout = (LinearLayout)findViewById(R.id.dataLayout);
        explainLayout = (LinearLayout)findViewById(R.id.explainLayout);
        closeLayout = (LinearLayout)findViewById(R.id.closeLayout);

        viewPager = (ViewPager)findViewById(R.id.container);

        totalFilterText = (AlleTextView) findViewById(R.id.ft1);
        inventoriedFilterText = (AlleTextView) findViewById(R.id.ft2);
        yetFilterText = (AlleTextView) findViewById(R.id.ft3);
        statusTotalText = (AlleTextView) findViewById(R.id.st1);
        statusInventoriedText= (AlleTextView) findViewById(R.id.st2);
        statusYetText= (AlleTextView) findViewById(R.id.st3);

        // 遍歷加載圖片
        for (int i : imageResIds) {
            ImageView imageView = new ImageView(this);
            imageView.setLayoutParams(new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

            imageView.setScaleType(ImageView.ScaleType.FIT_XY);

            // 添加到控件集合中
            imagesList.add(imageView);

            // 添加對應數目的點點
            View pointsView = new View(this);
            // Each dot is a 15 by 15 pixel view with a 15 pixel left gap and starts disabled; the
            // page listener enables only the dot for the current page.
            LinearLayout.LayoutParams pointsParams = new LinearLayout.LayoutParams(15, 15);
            pointsParams.leftMargin = 15;
            pointsView.setBackgroundResource(R.drawable.circle_background);
            pointsView.setLayoutParams(pointsParams);
            pointsView.setEnabled(false);
            pointsLayout.addView(pointsView);
        }

        // 設置Adapter
        imagePagerAdapter = new ImagePagerAdapter(imagesList);
        viewPager.setAdapter(imagePagerAdapter);
    }
    /**
     * Fills the book panel from inventoriedItem and syncs statusCode with its stored status. An
     * empty status keeps every button neutral, but statusCode falls back to "1", so the next write
     * uses "1".
     */
    private void showBookInfo() {
        grpPlaceLayout.setVisibility(View.VISIBLE);
        shelfLayout.setVisibility(View.VISIBLE);
        boxBookLayout.setVisibility(View.GONE);
        bookDataLayout.setVisibility(View.VISIBLE);

        inNameText.setText(inventoriedItem.getBkName());
        inShelfText.setText(inventoriedItem.getShelf());

        String status = inventoriedItem.getCheckStatus();
        updateStatusButtons(status);
        statusCode = status;
        if(status.equals("")){
            statusCode = "1";
        }
        inBkGrpText.setText(inventoriedItem.getBkGrp());
        inNoBookText.setText(inventoriedItem.getNoBook());
        inBkPlaceText.setText(inventoriedItem.getBkPlace());

        String invTime = inventoriedItem.getInvTime();

        // The time needs at least 14 characters for the fixed-position cuts below; a null, empty
        // or shorter value shows "-" for both date and time.
        if(null == invTime || "".equals(invTime) || invTime.length() < 14){
            inWorkDateText.setText("-");
            inWorkTimeText.setText("-");
        }else {
            inWorkDateText.setText(String.format("%s-%s", invTime.substring(4, 6), invTime.substring(6, 8)));
            inWorkTimeText.setText(String.format("%s:%s:%s", invTime.substring(8, 10), invTime.substring(10, 12), invTime.substring(12, 14)));
        }
    }


    private void setListeners() {
        bookListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Advances by a fixed 50 rather than pageSize; the two agree because onCreate sets
                // pageSize to 50. Pull-down does nothing, since the list mode only allows pulling
                // from the end.
                offset = offset + 50;
                loadBookList(listType);
            }

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

            }
        });


        bookListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click position runs one ahead of the bookList index, so position 1 maps to
                // the first book.
                showShelf(bookList.get(position-1).getNoBook());
                AppLog.debug(className,"BookList = "+bookList.get(position-1));
            }
        });
        workLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(invAllowed == false){
                    return;
                }
                // Opens the scan view with no book chosen, so the panel shows the scan prompt
                // until a code arrives.
                showShelf("");
            }
        });

        shelfButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShelfDialog();
            }
        });

        totalBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The filter buttons are ignored in the scan view; in the list they start a fresh
                // first page for their filter.
                if("Inventoried".equals(viewMode)){
                    return;
                }
                offset = 0;
                bookList = new ArrayList<LInventory>();
                loadBookList(0);
            }
        });
        inventoriedBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if("Inventoried".equals(viewMode)){
                    return;
                }
                offset = 0;
                bookList = new ArrayList<LInventory>();
                loadBookList(1);
            }
        });

        yetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if("Inventoried".equals(viewMode)){
                    return;
                }
                offset = 0;
                bookList = new ArrayList<LInventory>();
                loadBookList(2);
            }
        });

        closeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                explainLayout.setVisibility(View.GONE);
            }
        });


        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                // 改變所有點點的狀態
                for (int i = 0; i < imagesList.size(); i++) {
                    pointsLayout.getChildAt(i).setEnabled(i == position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        // The status buttons write "1", "3" or "4" to the current book or box through
        // applyStatusFilter.
        normalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyStatusFilter("1");
            }
        });

        repairsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyStatusFilter("3");
            }
        });

        scrappedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyStatusFilter("4");
            }
        });

        switchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between manual entry and camera: showing the camera hides the text field
                // and starts scanning, while showing the text field stops the camera and hides its
                // view.
                if(inputLayout.getVisibility() == View.VISIBLE){
                    inputLayout.setVisibility(View.GONE);
                    switchText.setText("手動輸入");
                    switchText.setTextColor(Color.parseColor("#f18c31"));
                    switchBtn.setBackgroundResource(R.drawable.pub_btn_orange_press5);
                    switchIcon.setImageResource(R.drawable.icon_keyboard);

                    // camera check
                    startCamera();
                    scannerView.setVisibility(View.VISIBLE);
                }else {
                    inputLayout.setVisibility(View.VISIBLE);
                    switchText.setText("相機輸入");
                    switchText.setTextColor(Color.parseColor("#6e70aa"));
                    switchBtn.setBackgroundResource(R.drawable.pub_btn_purple_press7);
                    switchIcon.setImageResource(R.drawable.icon_camera_2);

                    stopCamera();
                    scannerView.setVisibility(View.INVISIBLE);
                }

            }
        });
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = booknoEdit.getText().toString();
                AppLog.debug(className,"code = "+code);
                // Empty input is ignored; otherwise the code is handled and the field is cleared
                // for the next entry.
                if(code.length() < 1){
                    return;
                }
                handleCodeInput(code);
                booknoEdit.setText("");
            }
        });

    }


    /**
     * Puts a toolbar titled plevName into the top container, adding it the first time and
     * replacing it afterwards. commitAllowingStateLoss lets this run even after the state has been
     * saved.
     */
    private void showTopFragment(String plevName) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction trans = fm.beginTransaction();

        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            trans.add(R.id.modeltopLayout, ToolbarFragment.newInstance(plevName, 7));
            trans.commitAllowingStateLoss();
        } else {
            trans.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(plevName, 7));
            trans.commitAllowingStateLoss();
        }
    }

    /**
     * Starts the scanner only with the camera permission granted; otherwise it requests it with
     * code 100, and onRequestPermissionsResult calls back here once it is granted.
     */
    public void startCamera(){
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            scannerView.setResultHandler(this);
            scannerView.startCamera();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 100);
        }
    }

    public void stopCamera(){
        scannerView.stopCamera();
    }
    @Override
    public void onCancel() {
        if(explainLayout.getVisibility() == View.VISIBLE){
            closeLayout.performClick();
        }else {
            inputShelf.setText("");
            if ("Inventoried".equals(viewMode)){
                stopCamera();
                showBookListView();
            } else if ("ShowList".equals(viewMode)){
                Intent it = new Intent();
                Bundle bn = new Bundle();
                it.putExtras(bn);
                setResult(RESULT_OK,it);
                finish();
                // Also finishes any other registered activity matching this class name.
                SchoolApp.getInstance().finishActivitiesMatching("National_lib_WorkActivity");
            }
        }
    }

    /**
     * Queries rows for one check number and book number through the store's query builder; callers
     * use only the first result.
     */
    public List<LInventory> queryBooks(String checkNo, String noBook) {
        return InventoryStore.getInstance(this)
                .queryByCheckNoAndBook(checkNo, noBook)
                .list();
    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void handleResult(com.google.zxing.Result result) {
        String code = result.getText();
        AppLog.debug(className,"code = "+code);
        if(code.length() < 1){
            return;
        }
        handleCodeInput(code);
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        scannerView.resumeCameraPreview(this);
    }

    @Override
    public void onClear() {
        if (viewMode.equals("ShowList")){
            viewPager.setVisibility(View.GONE);
            pointsLayout.setVisibility(View.GONE);
        } else if (viewMode.equals("Inventoried")){
            viewPager.setVisibility(View.VISIBLE);
            pointsLayout.setVisibility(View.VISIBLE);
            viewPager.setCurrentItem(0);
            pointsLayout.getChildAt(0).setEnabled(true);
        }
        explainLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onReset2() {

    }

    /**
     * Serves the prebuilt image views as pages and sets each page's image resource when the page
     * is created.
     */
    private class ImagePagerAdapter extends PagerAdapter {
        private final List<ImageView> images;

        private ImagePagerAdapter(List<ImageView> list) {
            images = list;
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView image = images.get(position);
            // A view still attached from an earlier page creation has its bitmap recycled and is
            // detached before being added again, because a view can have only one parent.
            if (image.getParent() != null) {
                ((BitmapDrawable) image.getDrawable()).getBitmap().recycle();
                ((ViewPager) image.getParent()).removeView(image);
            }
            image.setImageResource(imageResIds[position]);
            container.addView(image);
            return image;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(images.get(position));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }

    /**
     * Setup order matters here: session and bookAdapter come before bindViews, and
     * showBookListView sets viewMode before reloadBooks loads the first page and showSecondTip may
     * call onClear.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.models_national_lib_booklist2);

        SchoolApp.getInstance().registerActivity(this);
        session = SchoolApp.getInstance();
        bookAdapter = new BookListAdapter(this, bookList);

        bindViews();
        offlineReader = new OfflineDataReader(this);

        listType = 0;
        statusCode = "1";
        pageSize = 50;
        offset = 0;

        // The extras "dateRange", "Accitem", "Checkno", "invAllow" and "OrderName" are read
        // directly, so the launching intent has to supply an extras bundle.
        Bundle bundle = getIntent().getExtras();

        bookListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        //背景色
        coverLayout.setBackgroundColor(session.getCoverColor());
        dateRangeText.setText(bundle.getString("dateRange"));
        accItemText.setText(bundle.getString("Accitem"));
        checkNo = bundle.getString("Checkno");
        invAllowed = bundle.getBoolean("invAllow");

        if (invAllowed == true ){
            workButton.setVisibility(View.VISIBLE);
            normalButton.setVisibility(View.VISIBLE);
            repairsButton.setVisibility(View.VISIBLE);
            scrappedButton.setVisibility(View.VISIBLE);
        }else {
            workButton.setVisibility(View.GONE);
            normalButton.setVisibility(View.GONE);
            repairsButton.setVisibility(View.GONE);
            scrappedButton.setVisibility(View.GONE);
        }

        showTopFragment(bundle.getString("OrderName"));
        setListeners();
        showBookListView();
        reloadBooks();
        showSecondTip();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back-key event goes to onCancel and is consumed; repeats from a held key
        // go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            this.onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The camera is released whenever the screen leaves the foreground; it is started again
        // from showShelf, the input switch or a permission grant.
        stopCamera();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Restarts the camera when the first result is a grant; the request code is not checked.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            startCamera();
        }
    }
}
