/*
 * Shows education sites on a Google map and in a list, under four tabs: map, navigation history,
 * favorites and activities. initialize wires views, toolbar and tabs, asks for the map
 * asynchronously, and sends getPortalLib and, for non-tourists, getFavorite requests. Replies come
 * back through onSuccess, which fills static EduMapUtils fields (region, cities, nodeList,
 * uuidList) that the filter dialog, bindItemView and the favorites tab read later. A search goes
 * searchSights → getSightList → onSuccess, which fills the adapter and drops one marker per
 * result. bindItemView renders one sight in three modes: 1 for the map card, 2 for a list row, 3
 * for the detail dialog. selectedItem, currentCity and adapter.items are shared across handlers,
 * and googleMap is null until onMapReady runs.
 */
package tw.com.gartavan.app.scss12.schapp.models.edumap;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import app.callback.ApiCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.api.StdBasicApi;

import app.data.AccountRepository;
import app.data.MapFavoriteStore;
import app.data.MapRecordStore;
import app.data.MapSearchStore;

import app.model.AccountData;
import app.model.EduMapFavorite;
import app.model.EduMapRecord;
import app.model.MapSearchEntity;

import app.base.NetworkStatusActivity;

import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.TabFragment;
import app.core.TabSelectListener;
import app.core.ToolbarFragment;

import app.util.DateTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * 教育在地通 Activity。
 * <p>
 * 提供 Google Map 地圖展示、教育景點搜尋、景點類型篩選、
 * 導航紀錄管理、我的最愛等功能。
 * 包含列表與地圖兩種檢視模式，以及景點詳情 Dialog、景點回報 Dialog。
 * </p>
 */
public class EduMapActivity
        extends NetworkStatusActivity
        implements
        ActionListener,
        TabSelectListener,
        ApiCallback,
        OnMapReadyCallback,
        GoogleMap.OnMarkerClickListener,
        GoogleMap.OnMapClickListener,
        GoogleMap.OnCameraIdleListener{
    /** Log 標籤，使用類別簡名 */
    private final String tag =
            getClass().getName().substring(getClass().getName().lastIndexOf(".") +1);
    /** SchoolApp 單例，提供全域 Session 存取 */
    private SchoolApp session;
    /** 目前登入使用者的帳戶資訊 */
    private AccountData userInfo;
    /** 當前選定或定位所在的城市資料 */
    private JSONObject currentCity = new JSONObject();
    /** 當前選定的景點資料 */
    private JSONObject selectedItem = new JSONObject();
    /** 導航紀錄儲存 Store */
    private MapRecordStore recordStore;
    /** 搜尋標籤儲存 Store */
    private MapSearchStore tagStore;
    /** 間距，由 dimens.xml 取得 */
    private int margin;
    /** 半間距，由 dimens.xml 取得 */
    private int marginHalf;
    /** 地圖目前為預設樣式 */
    private boolean isDefaultStyle = true;
    /** 定位權限是否已授予 */
    private boolean locationPermitted;
    /** 通用進度條 Dialog */
    private ProgressDialog progressDialog;
    /** 頂部工具列 Fragment */
    private ToolbarFragment topFragment;
    /** 頁籤 Fragment */
    private TabFragment tabFragment;
    /** Google Map Fragment */
    private SupportMapFragment mapFragment;
    /** Google Map 實例 */
    private GoogleMap googleMap;
    /** Fused Location Client */
    private FusedLocationProviderClient locationClient;
    /** 最後取得的定位資訊 */
    private Location lastLocation;
    /** 地圖區塊容器 */
    private RelativeLayout mapLayout;
    /** 選定景點的卡片容器 */
    private CardView cardView;
    /** 搜尋標籤容器（關鍵字歷史標籤） */
    private LinearLayout keyLayout;
    /** 設施類型篩選按鈕 */
    private LinearLayout classifyLayout;
    /** 我的最愛圖書館標籤容器 */
    private LinearLayout favoriteKeyLayout;
    /** 無資料提示文字 */
    private AlleTextView noDataView;
    /** 說明圖片 */
    private ImageView instructImage;
    /** 搜尋關鍵字輸入框 */
    private EditText keywordInput;
    /** 景點列表 RecyclerView */
    private RecyclerView listView;
    /** 景點列表 Adapter */
    private EduMapAdapter adapter;
    // ===================== Activity 初始化 =====================

    /** Activity 建立 */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edu_map);
        // 註冊至 Session 的 Activity 堆疊
        SchoolApp.getInstance().registerActivity(this);

        // Runs after setContentView because findViews looks views up in activity_edu_map; called
        // any earlier, every view field would be null.
        initialize();
    }

    /** 初始化所有元件與資料 */
    private void initialize() {
        session = SchoolApp.getInstance();
        // userInfo is read without a null check here and in moveToCurrentLocation and
        // toggleFavorite, so the repository is expected to hold an account.
        userInfo = AccountRepository.getInstance(this).getAccount();
        recordStore = MapRecordStore.getInstance(this);
        tagStore = MapSearchStore.getInstance(this);
        // A single progress dialog is shown by searchSights and dismissed by whichever of
        // onSuccess or onFailure answers.
        progressDialog = new ProgressDialog( this );
        // getDimension returns pixels as a float, and the cast truncates them; for example 12.75
        // becomes 12.
        margin = (int) getResources().getDimension( R.dimen.margin );
        marginHalf = (int) getResources().getDimension( R.dimen.margin_half );
        // findViews must come before bindListeners, which attaches handlers to keywordInput and
        // classifyLayout.
        findViews();
        bindListeners();
        setupTopFragment(4);
        // setupTabs assigns tabFragment, which selectSight and onConfirm later dereference.
        setupTabs();

        //初始化 Google Map
        locationClient = LocationServices.getFusedLocationProviderClient(this);
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        if (mapFragment != null) {
            // The map arrives later through onMapReady; until then googleMap stays null.
            mapFragment.getMapAsync(this);
        }

        adapter = new EduMapAdapter(this);
        listView.setLayoutManager(new LinearLayoutManager(this));
        listView.setAdapter(adapter);

        // 載入資源設施分類
        loadPortalLibs();

        // Tourists keep favorites only in the local MapFavoriteStore, while other roles fetch them
        // from the server; both paths end with EduMapUtils.uuidList filled.
        if (userInfo.getRole().equals("tourist")) {
            // 取得我的最愛
            EduMapUtils.uuidList = collectFavorites();
        } else {
            loadFavorites();
        }
    }

    // ===================== 工具方法 =====================

    /** 載入我的最愛圖書館清單(由本機資料) */
    private JSONArray collectFavorites() {
        // Rebuilds the favorites list from local storage, keeping only entries whose status is
        // "1". For example, stored A (status 1) and B (status 0) give [A], so removals saved by
        // syncFavorite drop out here.
        MapFavoriteStore favoriteStore = MapFavoriteStore.getInstance(this);

        JSONArray con_item = new JSONArray();
        List<EduMapFavorite> list = favoriteStore.getFavorites();
        for (EduMapFavorite fa : list) {
            JSONObject item = favoriteStore.toJson(fa);
            if ("1".equals(item.optString("status"))) {
                con_item.put(item);
            }
        }
        return con_item;

    }

    /** 依 lib_index 比較圖書館的排序 */
    private static int compareLibIndex(JSONObject a, JSONObject b) {
        // optString gives "" for a missing key, so sights without lib_index sort first.
        String libIndexA = a.optString("lib_index");
        String libIndexB = b.optString("lib_index");
        // The comparison is on strings, so "10" sorts before "9".
        return libIndexA.compareTo( libIndexB );
    }

    /** 在地圖指定經緯度新增圖釘 */
    private void addMarker(
            double latitude,
            double longitude,
            boolean zoom,
            String libno,
            String desc) {
        // The icon is built from the category number and the sight name, so each marker carries
        // its own label.
        LatLng mark = new LatLng( latitude, longitude );
        googleMap.addMarker( new MarkerOptions().position( mark )
                .icon( EduMapUtils.createMarkerIcon( this, libno, desc) ) );
        if (zoom) {
            // Only callers passing zoom=true move the camera, at level 15; onSuccess passes true
            // just for the first result, so the map centers on that one.
            googleMap.moveCamera( CameraUpdateFactory.newLatLngZoom( mark, 15 ) );
        }
    }

    /** 移動地圖至使用者目前所在位置 */
    private void moveToCurrentLocation() {
        // 先移動至預設位置
        LatLng mark = EduMapUtils.getLatLng( userInfo.getCountry() );
        // Moves to the account's default location first, so the map shows something while the
        // asynchronous last-location lookup is pending or if it never runs.
        googleMap.moveCamera( CameraUpdateFactory.newLatLngZoom( mark, 15 ) );
        try {
            if (locationPermitted) {
                // Runs only after permission is confirmed. The callback is bound to this activity,
                // and a successful task may still yield a null location, which the next check
                // handles.
                locationClient.getLastLocation().addOnCompleteListener(this, (task) -> {
                    if (task.isSuccessful()) {
                        lastLocation = task.getResult();
                        if (lastLocation != null) {
                            double lat = lastLocation.getLatitude();
                            double lng = lastLocation.getLongitude();
                            // The position is also kept in the static EduMapUtils.defaultLatLng
                            // for code outside this activity.
                            EduMapUtils.defaultLatLng = new LatLng( lat, lng );
                            googleMap.moveCamera( CameraUpdateFactory.newLatLngZoom( EduMapUtils.defaultLatLng, 15 ) );
                            // The locality found by reverse geocoding selects currentCity, whose
                            // city_ids value later scopes searchSights; if no address is found,
                            // the previous city is kept.
                            Address address = EduMapUtils.reverseGeocode( EduMapActivity.this, lat, lng );
                            if (address != null) {
                                currentCity = EduMapUtils.findCityByName(
                                        address.getLocality() );
                            }
                        }
                    } else {
                        // On failure the camera goes back to the account location and the
                        // my-location button is disabled.
                        AppLog.debug(tag, "Current location is null. Using defaults.");
                        AppLog.error(tag, "Exception: %s", task.getException());
                        // 移動至帳號預設位置
                        LatLng latLng =
                                EduMapUtils.getLatLng( userInfo.getCountry() );
                        googleMap.moveCamera( CameraUpdateFactory.newLatLngZoom( latLng, 15 ) );
                        // 停用我的位置
                        googleMap.getUiSettings().setMyLocationButtonEnabled( false );
                    }
                });
            }
        } catch (SecurityException e) {
            // Catches the SecurityException the location API throws when permission is missing at
            // call time.
            Log.e("Exception: %s", e.getMessage(), e);
        }
    }


    /** 將景點的收藏狀態同步至本機資料，並更新記憶體中的 uuidList */
    private void syncFavorite(JSONObject sight, String status) {
        // An empty sight skips the save but still reloads the list below.
        if (sight.length() > 0) {
            // The argument 14 is passed through to DateTools as-is.
            String today = DateTools.currentTimestamp( 14 );
            MapFavoriteStore favoriteStore = MapFavoriteStore.getInstance( this );
            // status comes from toggleFavorite as "0" or "1", so parseInt yields 0 or 1 for the
            // stored row.
            favoriteStore.saveOrUpdate( sight, today,Integer.parseInt( status ) );
        }
        // 同步更新內存中的我的最愛列表
        EduMapUtils.uuidList = collectFavorites();
    }

    /** 將分享景點資訊分享出去 */
    private static void shareSight(
            String TitleName,
            String contactTel,
            String croad,
            Context con,
            View view) {
        // Shares plain text: the name, the phone number, and a Google Maps place URL with the
        // address appended to its path.
        Intent intent = new Intent( Intent.ACTION_SEND );
        intent.setType( "text/plain" );
        intent.putExtra( Intent.EXTRA_SUBJECT, TitleName );
        intent.putExtra( Intent.EXTRA_TEXT, String.format(
                "%s\n%s\nhttps://www.google.com/maps/place/%s", TitleName, contactTel, croad
        ) );
        // The chooser lets the user pick the receiving app each time instead of using a default.
        Intent shareIntent = Intent.createChooser( intent, "Share via" );
        con.startActivity( shareIntent );
    }

    /** 檢查並請求定位權限 */
    private void checkLocationPermission() {
        // If permission is missing, a request with code 1 is started and locationPermitted stays
        // false; onRequestPermissionsResult sets it only after the user answers.
        if (androidx.core.content.ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{ Manifest.permission.ACCESS_FINE_LOCATION },
                    1
            );
        } else {
            locationPermitted = true;
        }
    }

    /** 更新地圖 UI 設定（是否顯示我的位置） */
    private void updateMyLocation() {
        // May run before the map is ready, for example from onRequestPermissionsResult, so a null
        // map returns early.
        if (googleMap == null)
            return;
        try {
            if (locationPermitted) {
                // Enabling the my-location layer needs granted permission, otherwise it throws
                // SecurityException. The built-in button is hidden in both branches, so only the
                // location dot changes.
                googleMap.setMyLocationEnabled( true );
                googleMap.getUiSettings().setMyLocationButtonEnabled( false );
            } else {
                googleMap.setMyLocationEnabled( false );
                googleMap.getUiSettings().setMyLocationButtonEnabled( false );
            }
        } catch (SecurityException e) {
            Log.e("Exception: %s", e.getMessage());
        }
    }


    // ===================== F.景點詳情 Dialog =====================

    /** 景點右下角的「詳細資料」Dialog */
    private void showDetailDialog(JSONObject sight) {
        // Inflated with no parent, so the root's XML layout params are lost; bindItemView sets
        // layout params explicitly to make up for it.
        View view = LayoutInflater.from(this)
                .inflate(R.layout.dialog_edumap2, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable( true );
        builder.setView(view);
        AlertDialog dialog = builder.create();

        ImageView img_cancel =
                view.findViewById(R.id.img_cancel);
        ImageView img_pic =
               view.findViewById(R.id.img_pic);
        LinearLayout linear_item_edumap =
                view.findViewById(R.id.linear_item_edumap);
        LinearLayout linear_other =
                view.findViewById(R.id.linear_other);
        // The picture view in this dialog is always hidden.
        img_pic.setVisibility( View.GONE );
        //bindItemView
        String uuid = sight.optString("uuid");
        View viewItem =
                LayoutInflater.from(this)
                        .inflate(R.layout.item_edumap, null);
        // Mode 3 writes into linear_info2 and adds the category tag line and the report link,
        // which modes 1 and 2 leave hidden.
        bindItemView(this, viewItem, sight, 3);

        linear_item_edumap.addView(viewItem);

        //linear_other
        String[] othearray = {
                "open_memo",
                "cost",
                "memo" };
        String[] title =
                {"開放時間",
                        "門票",
                        "其他資料"};
        // A divider goes only before the second and later sections. For example, with open_memo
        // empty and cost and memo set, cost gets no divider and memo gets one.
        boolean isFirst = true;
        for (int i = 0; i < othearray.length; i++) {
            String otherValue = sight.optString(
                    othearray[i]);
            if (!otherValue.isEmpty()) {
                ViewGroup.MarginLayoutParams viewLine =
                        new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, 1);
                viewLine.setMargins(
                        0, margin, 0, 0);
                View line = new View(this);
                line.setLayoutParams(viewLine);
                line.setBackgroundColor(
                        Color.parseColor(
                                "#E0E0E0"));
                if (!isFirst) {
                    linear_other.addView(line);
                }
                isFirst = false;
                ViewGroup.MarginLayoutParams LLLayoutParam =
                        new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                LLLayoutParam.setMargins(
                        0, margin, 0, 0);

                AlleTextView titleName = new AlleTextView(this);
                titleName.setText(
                        title[i]);
                titleName.setTextColor(
                        Color.parseColor(
                                "#414141"));
                titleName.setTextSize(14);
                linear_other.addView(titleName);
                AlleTextView contentText = new AlleTextView(this);
                contentText.setText(otherValue);
                contentText.setTextColor(
                        Color.parseColor(
                                "#898989"));
                contentText.setTextSize(12);
                linear_other.addView(contentText);
            }
        }

        // The dialog is also cancelable, so back or an outside tap dismisses it as well as the
        // cancel icon.
        img_cancel.setOnClickListener( (v) -> closeDetailDialog( dialog, v ) );

        dialog.show();
    }

    private static void closeDetailDialog(AlertDialog detailDialog, View v) {
        detailDialog.dismiss();
    }


    // ===================== F.資源回報 Dialog =====================

    /** 顯示景點回報Dialog */
    private void showReportDialog(String uuid) {
        View view = LayoutInflater.from(this)
                .inflate(R.layout.dialog_edumap3, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable( true );
        builder.setView(view);
        AlertDialog dialog = builder.create();

        ImageView img_cancel =
                view.findViewById(R.id.img_cancel);
        EditText edit_report =
                view.findViewById(R.id.edit_report);
        CardView cardview_confirm =
                view.findViewById(R.id.cardview_confirm);

        // Confirm sends only non-empty text. With an empty box nothing happens and the dialog
        // stays open.
        cardview_confirm.setOnClickListener( (v) ->
                submitReport( edit_report, uuid, dialog, v ) );
        img_cancel.setOnClickListener( (v) -> closeReportDialog( dialog, v ) );
        dialog.show();
    }
    private void submitReport(EditText edit_report,
        String uuid, AlertDialog reportDialog, View v) {
        String content = edit_report.getText().toString();
        if (!content.isEmpty()) {
            // The result toast comes later from onSuccess under "newReport"; the dialog closes
            // without waiting for it.
            sendReport( uuid, content );
            reportDialog.dismiss();
        }
    }
    private static void closeReportDialog(AlertDialog reportDialog, View v) {
        reportDialog.dismiss();
    }


    // ===================== F.搜尋標籤(篩選設施) Dialog =====================

    /** 搜尋時的施類型快速選篩Dialog */
    private void showFilterDialog() {
        View view = LayoutInflater.from(this)
                .inflate(R.layout.dialog_edumap, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable( true );
        builder.setView(view);
        AlertDialog dialog = builder.create();
        ImageView img_cancel =
                view.findViewById(R.id.img_cancel);
        AlleTextView tv_local =
                view.findViewById(R.id.tv_local);
        AlleTextView tv_verify =
                view.findViewById(R.id.tv_verify);
        LinearLayout linear_type =
                view.findViewById(R.id.linear_type);
        ViewGroup.MarginLayoutParams infoParam = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        infoParam.setMargins( marginHalf, marginHalf, marginHalf, marginHalf );
        // Shows region plus the current city name. Before a city is known, optString gives "", so
        // only the region appears.
        tv_local.setText(
                String.format("您目前在：%s%s", EduMapUtils.region,
                        currentCity.optString("city")));

        // 列出所有節點
        for (int i = 0; i < EduMapUtils.nodeList.size(); i++) {
            JSONObject node = EduMapUtils.nodeList.get( i );
            String nodeName = node.optString( "name" );
            JSONArray subs = node.optJSONArray( "sub_list" );
            // A node without sub_list is treated as empty, giving a header such as
            // "name(共0類0筆資料)".
            if (subs == null) {
                subs = new JSONArray();
            }

            LinearLayout layout = new LinearLayout( this );
            layout.setLayoutParams( new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT ) );
            layout.setOrientation( LinearLayout.HORIZONTAL );
            layout.setGravity( Gravity.START | Gravity.CENTER_VERTICAL );
            layout.setPadding( margin,margin,margin,margin );
            // NODE圖片
            ImageView style = new ImageView( this );
            style.setLayoutParams(
                    new LinearLayout.LayoutParams( (int) getResources().getDimension( R.dimen.pic_size_half ),
                            (int) getResources().getDimension( R.dimen.pic_size_half ) ) );
            // The icon comes from marker_imgname; an unrecognized name hides the icon instead of
            // showing a blank.
            switch (node.optString( "marker_imgname" )) {
                case "edumap_marker_icon_school": // 學校
                    style.setImageResource( R.drawable.icon_marker_school3 );
                    break;
                case "edumap_marker_icon_after_tutoring": // 課後輔導
                    style.setImageResource( R.drawable.icon_marker_cram3 );
                    break;
                case "edumap_marker_icon_culture": // 文化設施
                    style.setImageResource( R.drawable.icon_marker_cultural3 );
                    break;
                case "edumap_marker_icon_library": //公共圖書館
                    style.setImageResource( R.drawable.icon_marker_lib3 );
                    break;
                case "edumap_marker_icon_exercise": //運動休閒
                    style.setImageResource( R.drawable.icon_marker_exercise3 );
                    break;
                default:
                    style.setVisibility( View.GONE );
            }
            // 節點名稱
            AlleTextView txt = new AlleTextView( this );
            txt.setLayoutParams( new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT ) );
            ((ViewGroup.MarginLayoutParams) txt.getLayoutParams()).setMargins( margin, 0, 0, 0 );
            txt.setTextSize( 12 );
            txt.setTypeface( null, Typeface.BOLD );
            txt.setBackgroundColor( Color.parseColor( "#f8f8f8" ) );

            layout.addView( style );
            layout.addView( txt );
            linear_type.addView( layout );

            // 細節
            FlexboxLayout flexLayout = new FlexboxLayout( this );
            flexLayout.setLayoutParams(
                    new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT )
            );
            flexLayout.setAlignContent( 2 );
            flexLayout.setFlexWrap( 1 );
            int total = 0;
            // Totals each sub item's quantity for the header; a missing quantity counts as 0. For
            // example, quantities 3 and 5 give "name(共2類8筆資料)".
            for (int j = 0; j < subs.length(); j++) {
                JSONObject sub = subs.optJSONObject( j );
                String name = sub.optString( "name" );
                String no = sub.optString( "no" );
                total += sub.optInt( "quantity" );
                AlleTextView textView =
                        EduMapUtils.createInfoTextView(this, name, "#2f5384");
                // Each tag captures its own sub object and number; tapping it searches that
                // category and closes the dialog.
                textView.setOnClickListener(
                        (v) -> onSubItemClick( sub, no, dialog, v )
                );

                flexLayout.addView( textView );
            }
            txt.setText( String.format( "%s(共%s類%s筆資料)", nodeName, subs.length(), total ) );
            linear_type.addView( flexLayout );
        }

        tv_verify.setOnClickListener( (v) -> showCityPicker( tv_local, v ) );
        img_cancel.setOnClickListener( (v) -> closeFilterDialog( dialog, v ) );

        dialog.show();
    }
    private void onSubItemClick(JSONObject sub,
        String no, AlertDialog dialog, View v) {
        // Saves the tapped sub item as a search tag with a timestamp; keyLayout shows it only
        // after the next onResume rebuilds the tags.
        String today = DateTools.currentTimestamp(14);
        tagStore.save( sub, today );
        // Searches by category number only. The keyword is null, so searchSights leaves
        // search_text out of the request.
        searchSights( no, null );
        dialog.dismiss();
    }
    private static void closeFilterDialog(AlertDialog dialog, View v) {
        dialog.dismiss();
    }
    private void showCityPicker(AlleTextView tv_local, View v) {
        // Reads EduMapUtils.cities, which stays empty until getPortalLib returns, so the picker
        // can open with no choices.
        showCityDialog( tv_local, EduMapUtils.cities );
    }


    // ===================== 事件處理與回調 =====================

    /**
     * 我的最愛依設施類型篩選：點選設施類型後過濾收藏景點列表。
     */
    private void filterByLib(String nodeNo,List<AlleTextView> textViewList,
        AlleTextView libButton, int tabSelectIndex, View v) {
        // Keeps favorites whose comma-separated libno_sub contains nodeNo as a whole token, or all
        // of them when nodeNo is "-1" (the "全部" button). For example, libno_sub "3,7" matches "7"
        // but not "37".
        JSONArray uuidJsonArray = new JSONArray();
        for (int i = 0; i < EduMapUtils.uuidList.length(); i++) {
            JSONObject sight = EduMapUtils.uuidList.optJSONObject( i );
            String[] subLib = sight.optString( "libno_sub" ).split( "," );
            if (Arrays.asList(subLib).contains(nodeNo)
                    || nodeNo.equals("-1")) {
                uuidJsonArray.put( sight );
            }
        }
        // 遍歷所有按鈕並設置背景
        for (AlleTextView button : textViewList) {
            button.setBackgroundResource(
                    R.drawable.pub_stroke_yellow2);
        }
        libButton.setBackgroundResource(
                R.drawable.pub_stroke_white4);
        // tabIndex is passed on so that an empty result shows the favorites wording.
        adapter.setData(uuidJsonArray, tabSelectIndex);
    }


    /**
     * 關鍵字搜尋鍵盤 Enter 按下事件。
     */
    private boolean onSearchAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // Other editor actions fall through untouched; only the search action runs a keyword
        // search, with no category numbers.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {

            searchSights( null, keywordInput.getText().toString() );

            // 隱藏鍵盤
            InputMethodManager imm =
                    (InputMethodManager) getSystemService(
                            EduMapActivity.this.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(
                    EduMapActivity.this.getCurrentFocus().getWindowToken(), 0);
        }

        // Returning false leaves the event unconsumed, so the IME's default handling still runs.
        return false;
    }

    /**
     * 篩選按鈕點選：顯示城市/節點篩選 Dialog。
     */
    private void onFilterClick(View v) {
        showFilterDialog();
    }

    /**
     * 城市選單點選，更新目前所在城市標籤。
     */
    private void onCityChosen(JSONArray cities,
        AlleTextView tv_local, DialogInterface dialog, int which) {
        // Picking a city only updates currentCity and the label; no search runs until the user
        // starts one.
        dialog.dismiss();
        currentCity = cities.optJSONObject(which);
        // An index with no object gives null, so an empty object keeps later optString calls
        // returning "".
        if (currentCity == null)
            currentCity = new JSONObject();
        tv_local.setText(
                String.format("您目前在：%s%s", EduMapUtils.region,
                        currentCity.optString("city")));
    }

    private void clearNavigationHistory(DialogInterface dialog, int which ) {
        recordStore.clear();
        // Rebuilding tab 1 after clearing leaves the list empty, which shows the "no navigation
        // history" message.
        onTabSelected( 1 );
    }

    /**
     * 列表項目被點選，以地圖定位顯示該景點。
     */
    private void selectSight(
            double latitude,
            double longitude,
            String libNo,
            String desc,
            Context context,
            JSONObject sight,
            View view) {
        // The marker is added with zoom, so the camera centers on the chosen sight at level 15.
        addMarker( latitude, longitude, true, libNo, desc );
        // Emptying adapter.items without notifying keeps the list hidden behind the map; it also
        // means onMarkerClick matches nothing until the next search refills the items.
        adapter.items = new JSONArray();
        // setSelectedIndex updates only the tab bar; onTabSelected is called separately to switch
        // the content.
        tabFragment.setSelectedIndex( 0 );
        // onTabSelected(0) redraws the card from the old selectedItem, so the card is cleared and
        // rebuilt from this sight right after.
        onTabSelected( 0 );
        cardView.removeAllViews();
        View viewItem =
                LayoutInflater.from(context)
                        .inflate(R.layout.item_edumap, null);
        bindItemView(
                context,
                viewItem,
                sight,
                1);

        cardView.addView( viewItem );
        // Stored so that returning to tab 0 redraws this card.
        selectedItem = sight;
    }

    /**
     * 切換景點的收藏狀態，並同步至本機資料或伺服器。
     */
    private void toggleFavorite(
            String uuid,
            ImageView img_favorite,
            JSONObject sight,
            View view) {
        // A uuid already in uuidList means the tap removes the favorite; a negative index means it
        // adds one.
        int index = EduMapUtils.indexOfUuid( uuid );
        String status;
        if (index >= 0) {
            // 從我的最愛移除
            EduMapUtils.uuidList.remove( index );
            img_favorite.setImageResource( R.drawable.icon_heart );
            status = "0";
        } else {
            // 加入我的最愛
            EduMapUtils.uuidList.put( sight );
            img_favorite.setImageResource( R.drawable.icon_heart2 );
            status = "1";
        }

        if (userInfo.getRole()
                .equals("tourist")) {
            syncFavorite( sight, status );
        } else {
            setFavoriteStatus( uuid, status );
        }
        // Redraws every row so heart icons elsewhere in the list match uuidList.
        adapter.refresh();
    }

    /** 景點詳細資料 Dialog */
    private void onDetailClick(JSONObject sight, View view) {
        showDetailDialog( sight );
    }

    /** 資源回報 Dialog */
    private void onReportClick(String uuid, View view) {
        showReportDialog( uuid );
    }

    /** 景點導航 */
    private static void onNavigateClick(Context context, JSONObject sight, View view) {

        EduMapUtils.navigateTo( context, sight );

    }
    /** 撥打圖書館的聯絡電話 */
    private static void onCallClick(Context context, String contactTel, View view) {
        EduMapUtils.dialPhone( context, contactTel );
    }
    /** 關閉提示 Dialog */
    private static void closeNoticeDialog(AlertDialog dialog, View v) {
        dialog.dismiss();
    }
    /** 搜尋標籤 Action */
    private void onTagClick(MapSearchEntity item, View view) {
        // A saved tag carries only a category number, so it searches without a keyword.
        searchSights( item.getNo(), null );
    }
    /** 顯示提示 Dialog */
    private void showNoticeDialog() {
        View view = LayoutInflater.from(this)
                .inflate(R.layout.dialog_edumap4, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable( true );
        builder.setView(view);
        AlertDialog dialog = builder.create();
        AlleTextView tv_cancel =
                view.findViewById(R.id.tv_cancel);
        // The underline flag styles the text as a link.
        tv_cancel.setPaintFlags(
                Paint.UNDERLINE_TEXT_FLAG);
        tv_cancel.setOnClickListener(
                (v) -> closeNoticeDialog(dialog, v));

        dialog.show();
    }

    // ===================== 景點列表 Adapter =====================

    /**
     * 景點列表 RecyclerView Adapter，支援日期標題行與景點卡片。
     */
    public class EduMapAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /** Activity Context */
        private final Context context;
        /** LayoutInflater（用於 item layout 展開） */
        private final LayoutInflater inflater;
        /** 景點資料清單 */
        private JSONArray items = new JSONArray();

        /** 建構子，由 Activity 傳入 Context */
        public EduMapAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        /** 手動刷新列表顯示 */
        @SuppressLint("NotifyDataSetChanged")
        public void refresh() {
            notifyDataSetChanged();
        }
        /** 設定新的資料清單並刷新 */
        @SuppressLint("NotifyDataSetChanged")
        public void setData(JSONArray items, int selectedIndex) {
            // The array is kept by reference, so later changes to it, such as in toggleFavorite,
            // show up on the next refresh.
            this.items = items;
            notifyDataSetChanged();
            // On empty data the list is replaced by a message chosen by tab: 1 for navigation
            // history, 2 for favorites, anything else the generic "暫無資料".
            if (items.length() == 0) {
                listView.setVisibility( View.GONE );
                noDataView.setVisibility( View.VISIBLE );
                if (selectedIndex == 1) {
                    noDataView.setText( "目前尚無導航歷史紀錄，快來試用吧~" );

                } else if (selectedIndex == 2) {
                    noDataView.setText( "目前尚無我的最愛紀錄，快來試用吧~" );

                } else {
                    noDataView.setText( "暫無資料" );
                }
            } else {
                listView.setVisibility( View.VISIBLE );
                noDataView.setVisibility( View.GONE );
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(
                ViewGroup parent, int viewType) {

            // The parent is passed with attachToRoot false so the row keeps the layout params from
            // its XML root.
            View view = inflater.inflate(
                    R.layout.item_edumap,
                    parent,
                    false
            );
            return new ItemViewHolder( view );
        }

        @SuppressLint("NotifyDataSetChanged")
        @Override
        public void onBindViewHolder(
                RecyclerView.ViewHolder holder,
                int position) {

            ItemViewHolder item = (ItemViewHolder) holder;
            JSONObject sight = items.optJSONObject( position );

            String uuid = sight.optString( "uuid" );
            String show = sight.optString( "show" );
            String libno = sight.optString( "libno" );
            String libno_sub = sight.optString( "libno_sub" );
            double latitude = sight.optDouble( "latitude" );
            double longitude = sight.optDouble( "longitude" );
            JSONObject subLib = EduMapUtils.findNode( libno, libno_sub );
            // Recycled holders may have shown the other kind of row before, so both branches set
            // the visibility of both layouts.
            if ("date".equals( show ))// 處理日期的顯示與隱藏
            { // 是日
                item.dateLayout.setVisibility( View.VISIBLE );
                item.dataLayout.setVisibility( View.GONE );

             String dateStr =   sight.optString("date");
             // The header's date string is the first 8 characters of a record date, shown with the
             // "MM/dd(E)" pattern.
             item.dateView.setText( DateTools.formatPattern( dateStr,
                     true,"MM/dd(E)" ) );
            } else { // 不是日
                item.dateLayout.setVisibility( View.GONE );
                item.dataLayout.setVisibility( View.VISIBLE );
                // informtaion
                bindItemView( context, item.itemView, sight, 2 );
            }

        }

        @Override
        public int getItemCount() {
            return items.length();
        }
        /** item_edumap.xml ViewHolder */
        class ItemViewHolder extends RecyclerView.ViewHolder {
            /**
             * Views are looked up once per holder; bindItemView looks them up again from itemView
             * on each bind.
             */
            LinearLayout rootLayout;
            LinearLayout dataLayout;
            LinearLayout dateLayout;
            ImageView establishImage;
            AlleTextView nameView;
            ImageView favoriteImage;
            AlleTextView establishView;
            LinearLayout infoLayout;
            LinearLayout navigateLayout;
            LinearLayout callLayout;
            LinearLayout shareLayout;
            LinearLayout moreLayout;
            LinearLayout reportLayout;
            View viewBar;

            AlleTextView dateView;
            ItemViewHolder(View itemView) {
                super(itemView);
                rootLayout = itemView.findViewById( R.id.layout );
                dataLayout = itemView.findViewById( R.id.linear_data );
                establishImage = itemView.findViewById( R.id.img_establish );
                nameView = itemView.findViewById( R.id.tv_name );
                favoriteImage = itemView.findViewById( R.id.img_favorite );
                establishView = itemView.findViewById( R.id.tv_establish );
                infoLayout = itemView.findViewById( R.id.linear_info );
                navigateLayout = itemView.findViewById( R.id.linear_navigate );
                callLayout = itemView.findViewById( R.id.linear_call );
                shareLayout = itemView.findViewById( R.id.linear_share );
                moreLayout = itemView.findViewById( R.id.linear_more );
                reportLayout = itemView.findViewById( R.id.linear_report );
                viewBar = itemView.findViewById( R.id.view_bar );
                dateLayout = itemView.findViewById( R.id.linear_date );
                dateView = itemView.findViewById( R.id.tv_date );

            }
        }
    }

    /** 讀取行政系圖書館 */
    protected void loadPortalLibs() {
        // The reply arrives in onSuccess under "getPortalLib", keyed by the name passed first
        // here.
        String baseUrl = session.getTargetUrlBase();
        JSONObject reqObj = new JSONObject();
        try {
            reqObj.put("method", "getPortalLib");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        StdBasicApi basicApi = new StdBasicApi(this);
        basicApi.fetchPortalLib("getPortalLib", baseUrl, reqObj, session.getAccessToken());
    }
    /** 讀取我的最愛 */
    protected void loadFavorites() {

        String baseUrl = session.getTargetUrlBase();
        JSONObject reqObj = new JSONObject();
        StdBasicApi basicApi = new StdBasicApi(this);
        // Sent with an empty body; the reply replaces EduMapUtils.uuidList in onSuccess.
        basicApi.fetchFavorite("getFavorite", baseUrl, reqObj,
                session.getAccessToken());
    }
    /** 搜尋地圖教育資源 */
    protected void searchSights(String edumapNumbers, String keywordString) {
        progressDialog.setMessage( "系統為您搜尋中" );
        // Stays visible until onSuccess or onFailure dismisses it.
        progressDialog.show();
        //GoogleMap 清除圖釘
        googleMap.clear();
        // 清除小卡資訊
        cardView.removeAllViews();
        selectedItem = new JSONObject();
        String baseUrl = session.getTargetUrlBase();
        JSONObject reqObj = new JSONObject();
        try {
            reqObj.put("method", "getSightList");
            // If no city was chosen or found, optString sends "" for city_ids.
            reqObj.put("city_ids", currentCity.optString("city_ids"));
            // Callers pass either numbers or a keyword, with the other null; JSONObject.put with a
            // null value removes the key, so the unused field is simply left out of the request.
            reqObj.put("search_nos", edumapNumbers);
            reqObj.put("search_text", keywordString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        StdBasicApi basicApi = new StdBasicApi(this);
        basicApi.fetchSightList("getSightList", baseUrl, reqObj,
                session.getAccessToken());
    }
    /** 教育景點回報 */
    protected void sendReport(String uuid,
                              String err_description) {
        String baseUrl = session.getTargetUrlBase();
        JSONObject reqObj = new JSONObject();
        try {
            reqObj.put("sight_uuid", uuid);
            reqObj.put("content", err_description);
            // Identity fields are added only when an account is loaded; otherwise the report
            // carries just the sight and the text.
            if (userInfo != null) {
                reqObj.put("idno", userInfo.getIdentity());
                reqObj.put("name", userInfo.getName());
                reqObj.put("schno", userInfo.getSchno());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        StdBasicApi basicApi = new StdBasicApi(this);
        basicApi.updateReport("newReport",
                baseUrl, reqObj, session.getAccessToken());
    }
    /** 更新教育景點收藏狀態 */
    protected void setFavoriteStatus(String uuid, String status) {

        String baseUrl = session.getTargetUrlBase();
        JSONObject reqObj = new JSONObject();
        try {
            // status is "0" or "1" as chosen in toggleFavorite; the reply is read under
            // "setFavorite" in onSuccess.
            reqObj.put("sight_uuid", uuid);
            reqObj.put("status", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        StdBasicApi basicApi = new StdBasicApi(this);
        basicApi.updateFavorite("setFavorite",
                baseUrl, reqObj, session.getAccessToken());
    }
    // ===================== 工具方法 -- 其他 =====================

    /** 綁定 item_edumap.xml 的view資料 */
    private View bindItemView(
        Context context,
        View view,
        JSONObject sight,
        int index) {
        // The whole bind runs in one try block, so any failure leaves the view partly bound and
        // only prints the stack trace. index selects the mode: 1 for the map card, 2 for a list
        // row, 3 for the detail dialog.
        try {
            LinearLayout.LayoutParams itemLLLayoutParam =
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Views inflated with a null parent have no layout params, so full width is set here
            // explicitly.
            view.setLayoutParams( itemLLLayoutParam );
            LinearLayout rootLayout = view.findViewById( R.id.layout );
            LinearLayout dataLayout = view.findViewById( R.id.linear_data );
            ImageView establishImage = view.findViewById( R.id.img_establish );
            ImageView libnoImage = view.findViewById( R.id.img_libno );
            AlleTextView nameView = view.findViewById( R.id.tv_name );
            ImageView favoriteImage = view.findViewById( R.id.img_favorite );
            AlleTextView establishView = view.findViewById( R.id.tv_establish );
            LinearLayout infoLayout = view.findViewById( R.id.linear_info );
            LinearLayout navigateLayout = view.findViewById( R.id.linear_navigate );
            LinearLayout callLayout = view.findViewById( R.id.linear_call );
            LinearLayout shareLayout = view.findViewById( R.id.linear_share );
            LinearLayout moreLayout = view.findViewById( R.id.linear_more );
            LinearLayout reportLayout = view.findViewById( R.id.linear_report );
            AlleTextView reportText = view.findViewById( R.id.tv_report );
            View viewBar = view.findViewById( R.id.view_bar );
            LinearLayout dateLayout = view.findViewById( R.id.linear_date );
            AlleTextView dateView = view.findViewById( R.id.tv_date );
            // Mode 3 renders its info rows into linear_info2 instead of linear_info.
            if (index == 3) {
                infoLayout = view.findViewById( R.id.linear_info2 );
            }
            reportText.getPaint().setFlags( Paint.UNDERLINE_TEXT_FLAG );

            String ccity_id = sight.optString( "ccity_id" );
            String ccountry_id = sight.optString( "ccountry_id" );
            String contactTel = sight.optString( "contact_tel" );
            String croad = sight.optString( "croad" );
            String libno = sight.optString( "libno" );
            String name = sight.optString( "name" );
            String rec_date = sight.optString( "rec_date" );
            String rec_no = sight.optString( "rec_no" );
            String sname = sight.optString( "sname" );
            String uuid = sight.optString( "uuid" );
            double latitude = sight.optDouble( "latitude" );
            double longitude = sight.optDouble( "longitude" );

            String[] libNoSub = sight.optString( "libno_sub" ).split( "," );
            // Passing null as the sub number looks up the top-level category, which decides the
            // icon below.
            JSONObject lib = EduMapUtils.findNode( libno, null );
            String cityName = EduMapUtils.findCityById( ccity_id ).optString( "city" );
            // Prefixes region and city unless the road already starts with the region. For
            // example, region "R", city "C" and road "X Rd" give "RCX Rd", while "R…" is kept as
            // it is.
            String fullAddress = !croad.startsWith( EduMapUtils.region )
                    ? String.format( "%s%s%s", EduMapUtils.region, cityName, croad ) : croad;

            LinearLayout.LayoutParams LLLayoutParam;
            int pic_size_half =
                    (int) context.getResources()
                            .getDimension(R.dimen.pic_size_half);
            int margin_half =
                    (int) context.getResources()
                            .getDimension(R.dimen.margin_half);

            // 固定文字和圖片的設置
            nameView.setText( name );

            // An empty record number hides both its icon and its text.
            if (rec_no.isEmpty()) {
                establishImage.setVisibility( View.GONE );
                establishView.setVisibility( View.GONE );
            } else {
                establishView.setVisibility( View.VISIBLE );
                establishView.setText( rec_no );
            }

            // Uses the "2" icon variants, while the filter dialog uses the "3" variants; an
            // unknown marker name hides the icon.
            switch (lib.optString( "marker_imgname" )) {
                case "edumap_marker_icon_school": // 學校
                    libnoImage.setImageResource( R.drawable.icon_marker_school2 );
                    break;
                case "edumap_marker_icon_after_tutoring": // 課後輔導
                    libnoImage.setImageResource( R.drawable.icon_marker_cram2 );
                    break;
                case "edumap_marker_icon_culture": // 文化設施
                    libnoImage.setImageResource( R.drawable.icon_marker_cultural2 );
                    break;
                case "edumap_marker_icon_library": //公共圖書館
                    libnoImage.setImageResource( R.drawable.icon_marker_lib2 );
                    break;
                case "edumap_marker_icon_exercise": //運動休閒
                    libnoImage.setImageResource( R.drawable.icon_marker_exercise2 );
                    break;
                default:
                    libnoImage.setVisibility( View.GONE );
            }
            // The heart reflects membership in EduMapUtils.uuidList at bind time; toggleFavorite
            // flips it on tap.
            if (EduMapUtils.indexOfUuid( uuid ) >= 0) {
                favoriteImage.setImageResource( R.drawable.icon_heart2 );
            } else {
                favoriteImage.setImageResource( R.drawable.icon_heart );
            }

            // 進行根據index進行動態添加
            infoLayout.removeAllViews();

            if (index == 3) {
                View lineView = new View( context );
                ViewGroup.MarginLayoutParams lineViewLayoutParams =
                        new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, 1);
                lineViewLayoutParams.setMargins(
                        0, margin_half, 0, 0);
                lineView.setLayoutParams(lineViewLayoutParams);
                lineView.setBackgroundColor(
                        Color.parseColor(
                                "#c3c3c3"));
                infoLayout.addView(lineView);
            }
            // infoKeys and markerIcons are paired by index, so the two arrays must stay the same
            // length and order.
            for (int i = 0; i < EduMapUtils.infoKeys.length; i++) {
                // 處理資料
                String eduInfo = sight.optString( EduMapUtils.infoKeys[i] );
                // The address row gets the same region and city prefix as fullAddress.
                if ("croad".equals( EduMapUtils.infoKeys[i] )){
                    if (!eduInfo.startsWith( EduMapUtils.region )){
                        eduInfo = String.format( "%s%s%s", EduMapUtils.region, cityName, eduInfo );
                    }
                }
                // Checked after the prefixing, so a blank croad still yields a row showing region
                // and city.
                if ((eduInfo.isEmpty())) {
                    continue;
                }
                LinearLayout layout = new LinearLayout( context );
                LLLayoutParam =
                        new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                LLLayoutParam.setMargins(
                        0, margin_half, 0, 0);
                layout.setLayoutParams(LLLayoutParam);
                layout.setOrientation(LinearLayout.HORIZONTAL);// horizontal
                layout.setGravity(Gravity.CENTER);
                ImageView style = new ImageView( context );
                style.setLayoutParams(
                        new LinearLayout.LayoutParams(pic_size_half, pic_size_half));
                style.setImageResource( EduMapUtils.markerIcons[i] );
                AlleTextView txt = new AlleTextView( context );
                ViewGroup.MarginLayoutParams txtLayoutParams =
                        new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                txtLayoutParams.setMargins(
                        margin_half, 0, 0, 0);
                txt.setLayoutParams(txtLayoutParams);
                txt.setTextSize( 12 );
                txt.setTextColor( Color.parseColor( "#414141" ) );
                txt.setText( eduInfo );
                // Web addresses in the value become tappable, and LinkMovementMethod makes the
                // taps open them.
                txt.setAutoLinkMask( Linkify.WEB_URLS );
                txt.setMovementMethod( LinkMovementMethod.getInstance() );
                layout.addView( style );
                layout.addView( txt );
                infoLayout.addView( layout );
            }
            //因為是獨立文字這邊直接做調整
            if (index == 3) {
                // Builds one "# name " tag per sub number. For example, libno_sub "3,7" gives "# A
                // # B " where A and B are the names of those sub categories; an unknown number
                // contributes "# " with an empty name.
                String tvContent = "";
                for (String s : libNoSub) {
                    String subName = EduMapUtils.findNode( libno, s ).optString( "name" );
                    tvContent += String.format( "# %s ", subName );
                }
                AlleTextView tv_event_status_title = new AlleTextView( context );
                LLLayoutParam =
                        new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                LLLayoutParam.setMargins(
                        0, margin_half, 0, 0);
                tv_event_status_title.setLayoutParams(LLLayoutParam);
                tv_event_status_title.setTextSize( 12 );
                tv_event_status_title.setTextColor(
                        Color.parseColor(
                                "#db9f16"));
                tv_event_status_title.setText( tvContent );
                tv_event_status_title.setTypeface(null, Typeface.BOLD);
                infoLayout.addView(tv_event_status_title);
            }
            // Map cards and detail views end with a divider; list rows rely on viewBar instead.
            if (index == 1 || index == 3) {
                View lineView = new View( context );
                ViewGroup.MarginLayoutParams lineViewLayoutParams =
                        new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, 1);
                lineViewLayoutParams.setMargins(
                        0, margin_half, 0, 0);
                lineView.setLayoutParams(lineViewLayoutParams);
                lineView.setBackgroundColor(
                        Color.parseColor(
                                "#c3c3c3"));
                infoLayout.addView(lineView);
            }

            // item 1
            favoriteImage.setOnClickListener( (v) -> toggleFavorite( uuid, favoriteImage, sight, v ) );

            // item 2
            navigateLayout.setOnClickListener( (v) -> onNavigateClick( context, sight, v ) );// 導航
            callLayout.setOnClickListener( (v) -> onCallClick( context, contactTel, v ) );// 聯絡電話
            shareLayout.setOnClickListener( (v) -> shareSight( name, contactTel, fullAddress, context, v ) );// 分享
            moreLayout.setOnClickListener( (v) -> onDetailClick( sight, v ) );// 詳細資料
            reportLayout.setOnClickListener( (v) -> onReportClick( uuid, v ) );// 回報

            // Only list rows jump to the map on tap. Other modes clear the listener so a recycled
            // view keeps no stale handler.
            if (index == 2) {
                rootLayout.setOnClickListener(
                        (v) -> selectSight( latitude, longitude, libno, name, context, sight, v ) );
            } else {
                rootLayout.setOnClickListener( null );
            }
            // Mode 1 hides reporting; mode 2 also shows viewBar; mode 3 shows only reporting,
            // since sharing and "more" would reopen the dialog being shown.
            if (index == 1) { // 地圖小卡
                reportLayout.setVisibility( View.GONE );
                viewBar.setVisibility( View.GONE );
                shareLayout.setVisibility( View.VISIBLE );
                moreLayout.setVisibility( View.VISIBLE );
            } else if (index == 2) { // 列表
                reportLayout.setVisibility( View.GONE );
                viewBar.setVisibility( View.VISIBLE );
                shareLayout.setVisibility( View.VISIBLE );
                moreLayout.setVisibility( View.VISIBLE );
            } else if (index == 3) { // 詳細資料
                reportLayout.setVisibility( View.VISIBLE );
                viewBar.setVisibility( View.GONE );
                shareLayout.setVisibility( View.GONE );
                moreLayout.setVisibility( View.GONE );
            }

            // The call action appears only when a phone number exists.
            if (contactTel.isEmpty()) {
                callLayout.setVisibility( View.GONE );
            } else {
                callLayout.setVisibility( View.VISIBLE );
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        return view;
    }
    /** 顯示城市選擇 Dialog */
    private void showCityDialog(AlleTextView tv_local,
        JSONArray cities) {
        // The picker labels are the city names in array order, so the chosen index maps straight
        // back into cities in onCityChosen.
        String[] items = new String[cities.length()];
        for (int i = 0; i < cities.length(); i++) {
            items[i] = cities.optJSONObject(i).optString("city");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle( "請選擇" );
        // -1 starts with nothing checked; a tap both selects and closes the dialog.
        builder.setSingleChoiceItems(items, -1, (DialogInterface.OnClickListener) (dialog, which) -> onCityChosen( cities,
                tv_local,
                dialog, which ));
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    private void showMessageDialog(String title, String message){
        // Not cancelable, so the user must press confirm to close it.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }
    // ===================== 生命週期 =====================

    /** 重新載入搜尋標籤 */
    @Override
    protected void onResume() {
        super.onResume();
        // Cleared before rebuilding so that each resume shows the current saved tags exactly once.
        keyLayout.removeAllViews();
        for(MapSearchEntity item : tagStore.getSearches())
        {
            View view =
                    EduMapUtils.createInfoTextView(this, item.getName(), "#5c5c5c");
            view.setOnClickListener( (v) -> onTagClick( item, v ) );
            keyLayout.addView(view);
        }
    }


    /** 權限請求結果回調 */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Reset first, so any outcome other than request code 1 granted, with the map ready,
        // leaves location off.
        locationPermitted = false;
        if (requestCode == 1
                && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && googleMap != null) {
            locationPermitted = true;
            // The camera moves only once both permission and map are available; when the map is
            // not ready yet, onMapReady handles the move later.
            moveToCurrentLocation();
        }
        // Runs on every result, so the location dot follows the final permission state.
        updateMyLocation();
    }

    /** 綁定各元件事件監聽器 */
    private void bindListeners() {
        // Edit Keyword & Search Button
        keywordInput.setOnEditorActionListener( (v, actionId, event) -> onSearchAction( v, actionId, event ) );

        // Edu Map Classify
        classifyLayout.setOnClickListener( (v) -> onFilterClick( v ) );

    }

    /** 查找所有元件並賦值予對應屬性 */
    private void findViews() {
        mapLayout = findViewById( R.id.relative_map );
        cardView = findViewById( R.id.cardview );
        keyLayout = findViewById( R.id.linear_key );
        classifyLayout = findViewById( R.id.linear_classify );
        favoriteKeyLayout = findViewById( R.id.linear_favorite_key );
        keywordInput = findViewById( R.id.edit_keyword );
        listView = findViewById( R.id.recyclerView );
        instructImage = findViewById( R.id.img_instruct );
        noDataView = findViewById(R.id.nodata);
    }

    /** 初始化頁籤列（4個頁籤） */
    private void setupTabs() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        JSONArray tabJsonArray = new JSONArray();
        String[] tabs = {"教育地圖", "導航紀錄", "我的最愛", "教育活動"};
        int styleTotal = tabs.length;
        int layoutId = R.id.modeltabLayout;
        int selectTabIndex = 0;
        for (String tabName : tabs) {
            try {
                JSONObject tab = new JSONObject();
                tab.put("tagName", tabName);
                tabJsonArray.put( tab );
            }catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Fragment fragment =
                fm.findFragmentById(layoutId);
        JSONArray array = new JSONArray();

        try {
            // Each tab is described by a JSON string with its name, tagName and grey and green
            // icon resource ids; the array order fixes the tab indexes 0 to 3 that onTabSelected
            // and onConfirm switch on.
            JSONObject objMap =
                    new JSONObject();
            objMap.put("name", tabs[0]);
            objMap.put("tagName", tabs[0]);
            objMap.put("icon", R.drawable.icon_map_grey);
            objMap.put("icon_select", R.drawable.icon_map_green);
            array.put( objMap.toString() );

            JSONObject objList =
                    new JSONObject();
            objList.put("name", tabs[1]);
            objList.put("tagName", tabs[1]);
            objList.put("icon", R.drawable.icon_navigate_grey);
            objList.put("icon_select", R.drawable.icon_navigate_green);
            array.put( objList.toString() );

            JSONObject objFollow =
                    new JSONObject();
            objFollow.put("name", tabs[2]);
            objFollow.put("tagName", tabs[2]);
            objFollow.put("icon", R.drawable.icon_heart_grey);
            objFollow.put("icon_select", R.drawable.icon_heart_green);
            array.put( objFollow.toString() );

            JSONObject objActive =
                    new JSONObject();
            objActive.put("name", tabs[3]);
            objActive.put("tagName", tabs[3]);
            objActive.put("icon", R.drawable.icon_fire_grey);
            objActive.put("icon_select", R.drawable.icon_fire_green);
            array.put( objActive.toString() );

        } catch (Exception e) {
            e.printStackTrace();
        }

        // TabFragment.newInstance takes the descriptors as an array of JSON strings.
        String[] dynamicTabs = new String[array.length()];
        for (int i = 0; i < array.length(); i++) {
            dynamicTabs[i] = array.optString( i );
        }

            // An existing fragment in the container is replaced instead of stacked;
            // commitAllowingStateLoss lets the commit go through even after state is saved.
            if (fragment == null) {
                tabFragment = TabFragment.newInstance(dynamicTabs, selectTabIndex, styleTotal);
                fragmentTransaction.add(layoutId, tabFragment);
                fragmentTransaction.commitAllowingStateLoss();
            } else {
                tabFragment = TabFragment.newInstance(dynamicTabs, selectTabIndex, styleTotal);
                fragmentTransaction.replace(layoutId, tabFragment);
                fragmentTransaction.commitAllowingStateLoss();
            }
    }

    /** 初始化或替換頂部工具列 ToolbarFragment */
    private void setupTopFragment(int i) {
        // A new toolbar is built on each call with the given mode number: initialize passes 4, tab
        // 0 passes 421 or 422 depending on map style, tab 1 passes 423, and tabs 2 and 3 pass 424.
        try {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            int recyclerViewId = R.id.modeltopLayout;
            Fragment fragment =
                    fm.findFragmentById(recyclerViewId);
            if (fragment == null) {
                topFragment =
                        ToolbarFragment.newInstance("教育在地通", i);

                fragmentTransaction.add(recyclerViewId, topFragment);
                fragmentTransaction.commitAllowingStateLoss();
            } else {
                topFragment =
                        ToolbarFragment.newInstance("教育在地通", i);
                fragmentTransaction.replace(recyclerViewId, topFragment);
                fragmentTransaction.commitAllowingStateLoss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ===================== 事件處理與回調 =====================

    /**
     * 切換頁籤：0 顯示地圖；1 導航紀錄；2 我的最愛；3 教育活動。
     */
    @Override
    public void onTabSelected(int tabIndex) {
        // Hidden up front; only setData brings it back, and only for empty list tabs.
        noDataView.setVisibility( View.GONE );
        switch (tabIndex) {
            case 3: //教育活動
                setupTopFragment(424);
                mapLayout.setVisibility(View.GONE);
                favoriteKeyLayout.setVisibility( View.GONE );
                listView.setVisibility( View.GONE );
                instructImage.setVisibility( View.VISIBLE );
                break;
            case 2://我的最愛
                setupTopFragment(424);
                mapLayout.setVisibility(View.GONE);
                favoriteKeyLayout.setVisibility( View.VISIBLE );
                listView.setVisibility(View.VISIBLE);
                instructImage.setVisibility( View.GONE );
                favoriteKeyLayout.removeAllViews();
                List<JSONObject> keyList = new ArrayList<>();
                List<AlleTextView> lib_buttonList = new ArrayList<>();
                // The "全部" button with number "-1" is added only when favorites exist; filterByLib
                // treats "-1" as "keep everything".
                if (EduMapUtils.uuidList.length() > 0){
                    JSONObject objAll =
                            new JSONObject();
                    try {
                        objAll.put("name", "全部");
                        objAll.put("no", "-1");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    keyList.add(objAll);
                }
                // lib filter manager
                for (int i = 0; i < EduMapUtils.uuidList.length(); i++) {
                    JSONObject uuidElement =
                            EduMapUtils.uuidList.optJSONObject(i);
                    String libNo = uuidElement.optString("libno");
                    String[] subLib = uuidElement.optString( "libno_sub" ).split( "," );
                    for (String s : subLib) {
                        JSONObject subLibObject =
                                EduMapUtils.findNode( libNo, s );
                        if (!(new JSONObject()).equals(subLibObject)
                                && !keyList.contains(subLibObject)) {

                            keyList.add(subLibObject);
                        }
                    }


                }

                for (JSONObject s : keyList) {
                    String sNo = s.optString("no");
                    AlleTextView info =
                            EduMapUtils.createInfoTextView(
                                    this,
                                    s.optString("name"),
                                    "#52331f");
                    info.setElevation(0);
                    info.setBackgroundResource( R.drawable.pub_stroke_yellow2 );
                    info.setTypeface( null, Typeface.BOLD );
                    // Each button captures its own number and goes through the static
                    // applyLibFilter.
                    info.setOnClickListener(
                            (v) -> applyLibFilter( EduMapActivity.this,
                                    sNo, lib_buttonList, info, tabIndex, v ));
                    favoriteKeyLayout.addView(info);
                    lib_buttonList.add(info);
                }
                // Clicking the first button, "全部" whenever favorites exist, shows the list at
                // once; with no buttons the empty favorites message is shown.
                if (lib_buttonList.size() > 0){
                    lib_buttonList.get(0).callOnClick();
                } else {
                    adapter.setData( new JSONArray(), tabIndex);
                }
                break;
            case 1:// 導航記錄
                setupTopFragment(423);
                mapLayout.setVisibility(View.GONE);
                favoriteKeyLayout.setVisibility( View.GONE );
                listView.setVisibility( View.VISIBLE );
                instructImage.setVisibility( View.GONE );
                JSONArray jsonArray = new JSONArray();
                String rec_date = "";
                // Inserts a date header whenever the first 8 characters of a record's date change.
                // For example, dates starting A, A, B give header A, record, record, header B,
                // record. Each record date needs at least 8 characters for substring to succeed.
                for (EduMapRecord item : recordStore.getRecords()) {
                    String recordDate = item.getDate().substring( 0, 8 );
                    if (!rec_date.equals( recordDate )) {
                        JSONObject dateObj = new JSONObject();
                        try {
                            dateObj.put( "show", "date" );
                            dateObj.put( "date", recordDate );
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        jsonArray.put( dateObj );
                        rec_date = recordDate;
                    }
                    jsonArray.put( recordStore.toJson( item ) );
                }
                adapter.setData( jsonArray, tabIndex );
                break;
            case 0: // 教育地圖
                // The toolbar mode follows the current map style so it matches the one onReset2
                // set.
                if (isDefaultStyle) {
                    setupTopFragment(421);
                } else {
                    setupTopFragment(422);
                }
                mapLayout.setVisibility( View.VISIBLE );
                favoriteKeyLayout.setVisibility( View.GONE );
                listView.setVisibility( View.GONE );
                instructImage.setVisibility( View.GONE );
                // Coming back to the map redraws the card of the last chosen sight, or leaves it
                // empty if none.
                if (selectedItem.length() > 0) {
                    cardView.removeAllViews();
                    View viewItem =
                             LayoutInflater.from(this)
                                    .inflate(R.layout.item_edumap, null);
                    bindItemView(
                            this,
                            viewItem,
                            selectedItem,
                            1);
                    cardView.addView( viewItem );
                } else {
                    cardView.removeAllViews();
                }

        }

    }


    /**
     * 回退按鈕點選，finish Activity。
     */
    @Override
    public void onCancel() {
        finish();
    }

    /**
     * 切換地圖樣式，並更新頂部工具列。
     */
    @Override
    public void onReset2() {
        // Flips first, then applies: true loads googlemap_style2 and false loads googlemap_style.
        // googleMap must already be set.
        isDefaultStyle = !isDefaultStyle;
        if (isDefaultStyle) {
            setupTopFragment(421);
            googleMap.setMapStyle( MapStyleOptions.loadRawResourceStyle( this,
                    R.raw.googlemap_style2 ) );
        } else {
            setupTopFragment(422);
            googleMap.setMapStyle( MapStyleOptions.loadRawResourceStyle( this,
                   R.raw.googlemap_style ) );
        }

    }

    /**
     * 工具列確認動作：教育地圖頁籤顯示提示 Dialog；導航紀錄頁籤詢問是否清除所有導航紀錄。
     */
    @Override
    public void onConfirm() {
        // Acts on whichever tab the tab bar reports as current: tab 0 shows the notice, tab 1 asks
        // before clearing history, and the others do nothing.
        int place = tabFragment.getIndex();
        switch (place) {
            case 0: // 教育地圖
                showNoticeDialog();
                break;
            case 1: // 導覽紀錄

                AlertDialog.Builder recordDialog = new AlertDialog.Builder(this)
                        .setTitle( R.string.notice )
                        .setCancelable(true)
                        .setMessage("是否清除所有導航紀錄")
                        .setPositiveButton( R.string.confirm, (dialog, which) -> clearNavigationHistory( dialog, which ) )
                        .setNegativeButton( R.string.cancel, null );
                recordDialog.show();
                break;
            case 2: // 我的最愛

                break;
            default:

        }

    }

    // ===================== 回調 Interface =====================

    /**
     * Google Map 就緒：設定監聽器與縮放，檢查定位權限後移動至目前位置。
     */
    @Override
    public void onMapReady(GoogleMap map) {
        // The other map methods rely on this field being set here before they use it.
        googleMap = map;
        googleMap.setOnMarkerClickListener( this );
        googleMap.setOnMapClickListener( this );
        googleMap.setOnCameraIdleListener( this );
        // Sets zoom level 12 as the floor, so the user cannot zoom out past it.
        googleMap.setMinZoomPreference( 12 );
        // 檢查定位權限
        checkLocationPermission();
        updateMyLocation();
        //移動到使用者本地位置
        moveToCurrentLocation();
    }

    /**
     * 地圖空白處點選（無處理）。
     */
    @Override
    public void onMapClick(LatLng latLng) {

    }

    /**
     * 標記點選：找出座標相同的景點並顯示其小卡。
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        // Finds the sight by exact equality of coordinates against adapter.items. When two sights
        // share a position, the first in the list wins; if nothing matches, the card is left as it
        // was.
        LatLng latLng = marker.getPosition();
        for (int i = 0; i < adapter.items.length(); i++) {
            JSONObject sight = adapter.items.optJSONObject( i );
            if (sight.optDouble( "latitude" ) == latLng.latitude &&
                    sight.optDouble("longitude") == latLng.longitude) {
                listView.setVisibility(View.GONE);
                cardView.removeAllViews();
                View viewItem =
                        LayoutInflater.from(this)
                                .inflate(R.layout.item_edumap, null);
                bindItemView(
                        this,
                        viewItem,
                        sight,
                        1);
                cardView.addView( viewItem );
                selectedItem = sight;
                break;
            }
        }
        // Return false to indicate that we have not consumed the event (default behavior)
        return false;
    }

    /**
     * 地圖監聽回調（無處理）。
     */
    @Override
    public void onCameraIdle() {

    }





    // ===================== 回調 Interface -- API =====================

    /**
     * API 呼叫成功回調，按 apiName 分支處理：
     * <ul>
     *   <li>getSightList：顯示查詢結果並放置 Marker</li>
     *   <li>newReport：提示送出狀態</li>
     *   <li>setFavorite：無 UI 回饋</li>
     * </ul>
     */
    @Override
    public void onSuccess(
        JSONArray response, String apiName, JSONObject memo) {
        AppLog.debug(tag, "ApiName = " + apiName
                + ", para = " + response + ", extra = "+ memo);
        // Dismissed for every reply, including ones that never showed the dialog.
        progressDialog.dismiss();
        switch (apiName) {
            case "getSightList":
                JSONObject obj;
                // Clears the map again so that only this reply's markers remain.
                googleMap.clear();
                if (response.length() > 0) {
                    listView.setVisibility(View.VISIBLE);
                    // Tab index 0 is passed, but setData is reached here only with a non-empty
                    // response, so the empty message never shows on this path.
                    adapter.setData(response, 0);
                    double latitude;
                    double longitude;
                    for (int i = 0; i < response.length(); i++) {
                        obj = response.optJSONObject( i );
                        latitude = obj.optDouble( "latitude" );
                        longitude = obj.optDouble( "longitude" );

                        // 新增景點圖釘
                        addMarker( latitude, longitude,
                                i == 0, obj.optString( "libno" ),
                                obj.optString( "name" ) );

                    } // Loop End
                } else
                {
                    // On an empty result, setData is not called, so adapter.items keeps the
                    // previous rows while the list is hidden.
                    listView.setVisibility(View.GONE);
                    Toast.makeText(EduMapActivity.this, "查無資料！", Toast.LENGTH_SHORT).show();
                }
                break;
            case "newReport":
                int result = response.optJSONObject( 0 )
                        .optInt( "value" );
                // A value above 0 counts as success and shows a toast; any other value is silent.
                if (result > 0){
                    Toast.makeText( EduMapActivity.this, "送出成功", Toast.LENGTH_SHORT ).show();
                }
                break;
            case "getFavorite":
                // Replaces the favorites list wholesale with the server's copy.
                EduMapUtils.uuidList = response;
                break;
            case "setFavorite":
                int success = response.optJSONObject( 0 ).optInt( "value" );
                break;
            case "getPortalLib":
                JSONObject responseObj = response.optJSONObject(0);
                // Every level falls back to an empty object or array, so a partial reply leaves
                // region "", no cities and no categories instead of throwing.
                if (responseObj == null) {
                    responseObj = new JSONObject();
                }
                JSONArray addrGenArray = responseObj.optJSONArray( "addr_gencity_list" );
                JSONArray libListArray = responseObj.optJSONArray( "lib_list" );
                if (addrGenArray == null) {
                    addrGenArray = new JSONArray();
                }
                if (libListArray == null) {
                    libListArray = new JSONArray();
                }
                JSONObject addrGenObj = addrGenArray.optJSONObject( 0 );
                if (addrGenObj == null) {
                    addrGenObj = new JSONObject();
                }
                List<JSONObject> libList = new ArrayList<>();
                for (int i = 0; i < libListArray.length(); i++) {
                    libList.add(libListArray.optJSONObject(i));
                }
                // 排序
                Collections.sort(libList, (o1, o2) -> compareLibIndex( o1, o2 ));
                // These static fields are read by the filter dialog, the city picker, bindItemView
                // and the favorites tab.
                EduMapUtils.region = addrGenObj.optString( "country" );
                EduMapUtils.cities = addrGenObj.optJSONArray("city_list");
                if (EduMapUtils.cities == null) {
                    EduMapUtils.cities = new JSONArray();
                }
                EduMapUtils.nodeList = libList;
                break;
            default:

        }
    }

    /** 我的最愛標籤點選時的篩選入口 */
    public static void applyLibFilter(EduMapActivity activity, String libno, List libButtons, AlleTextView libButton, int tabIndex, View view) {
        // Static entry point used by the favorites buttons; it forwards to the given activity's
        // filterByLib.
        activity.filterByLib(libno, libButtons, libButton, tabIndex, view);
    }

    /**
     * API 呼叫失敗回調。
     */
    @Override
    public void onFailure(JSONObject response, String apiName) {
        try {
            progressDialog.dismiss();
            // A missing "message" falls back to the generic error string.
            String message = response.has("message") ?
                    response.getString("message") : getString(R.string.unkoown_error);
            // Keeps the text after the first colon. For example, "E01: busy" gives " busy" with
            // its leading space, while text without a colon stays whole because indexOf returns -1
            // and -1 + 1 is 0.
            String messageText = message.substring(message.indexOf(":") + 1);
            showMessageDialog(
                    getString(R.string.error),
                    messageText);
        }catch (Exception ex) {
            ex.printStackTrace();
        }

    }


}
