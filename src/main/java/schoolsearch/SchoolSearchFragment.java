/*
 * Shows a searchable, filterable list of schools, with the current user's favorites listed first.
 * onViewCreated binds the views, loads the account and installs SchoolSearchAdapter. It then sends
 * two requests, one for filter options and one for an unfiltered search, through StdBasicApi with
 * the host context as the callback. loadArguments reads a result from the fragment arguments by
 * its apiName tag: search results replace searchParams and the adapter re-sorts them, while filter
 * options fill cityList and typeList and build the filter dialog. The dialog, the filter bar and
 * the clear action share the selection counts, the joined names and each option's is_select flag,
 * and the confirm button turns them into a new search.
 */
package schoolsearch;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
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

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zhy.view.flowlayout.TagFlowLayout;

import java.util.ArrayList;
import java.util.List;

import app.api.StdBasicApi;
import app.callback.ApiCallback;
import app.core.AppLog;
import app.core.SchoolApp;
import app.data.AccountRepository;
import app.data.SchoolFavoriteStore;
import app.model.AccountData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.school_search.SchoolSearchDetailActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class SchoolSearchFragment extends Fragment {
    /**
     * Simple class name, the text after the last dot of the full name, used as the log tag.
     */
    private final String className = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);//取得類別名稱

    private Context attachedContext;
    private SchoolApp app;
    private AccountData userInfo;
    private EditText searchEdit;
    private AlertDialog filterDialog;
    /**
     * Number of chosen city and school-type tags; each tag tap in the dialog moves it by one, and
     * it is shown in the dialog headers and the expanded filter bar.
     */
    private int selectedCityCount = 0;
    private int selectedTypeCount = 0;
    /**
     * Names of the chosen options joined by 、, rebuilt only when the dialog's confirm button is
     * pressed; an empty string means nothing of that kind is chosen.
     */
    private String selectedCityNames = "";
    private String selectedTypeNames = "";
    /**
     * Filter options from the getSearchOption result, each carrying an is_select flag that the
     * dialog tags flip and the confirm button reads.
     */
    private final List<JSONObject> cityList = new ArrayList<>();
    private final List<JSONObject> typeList = new ArrayList<>();
    private LayoutInflater inflater;
    private SchoolSearchAdapter adapter;
    /**
     * Raw array of the latest search result; the adapter does not display it directly but rebuilds
     * its own ordered list from it in sortByFavorite.
     */
    private JSONArray searchParams = new JSONArray();

    private RecyclerView recyclerView;
    private LinearLayout filterButton, filterLayout, keywordSearchLayout, filterContent, searchLayout;
    private RelativeLayout filterHeader;
    private AlleTextView filterText, cleanFilterText, addrLabel, addrContent, typeLabel, typeContent;
    private ImageView filterIcon;

    public static SchoolSearchFragment newInstance() {
        return new SchoolSearchFragment();
    }

    /**
     * Binds school JSON objects to card rows and owns the favorite-first ordering of the list.
     */
    public class SchoolSearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<JSONObject> schools;
        private final LayoutInflater inflater;

        public SchoolSearchAdapter(Context context, List<JSONObject> schools) {
            this.inflater = LayoutInflater.from(context);
            this.schools = schools;
        }

        class SchoolViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout, webLayout, addressLayout, phoneLayout;
            CardView cardBg;
            ImageView heartIcon;
            AlleTextView shortNameText, schoolNameText, areaText, webText, addressText, phoneText;

            SchoolViewHolder(View view) {
                super(view);
                layout = view.findViewById(R.id.layout);
                cardBg = view.findViewById(R.id.card_bg);
                shortNameText = view.findViewById(R.id.tv_sname);
                heartIcon = view.findViewById(R.id.img_heart);
                schoolNameText = view.findViewById(R.id.tv_schname);
                areaText = view.findViewById(R.id.tv_area_name);
                webLayout = view.findViewById(R.id.linear_web);
                webText = view.findViewById(R.id.tv_web);
                addressLayout = view.findViewById(R.id.linear_address);
                addressText = view.findViewById(R.id.tv_address);
                phoneLayout = view.findViewById(R.id.linear_phone);
                phoneText = view.findViewById(R.id.tv_phone);
            }
        }

        /**
         * Rebuilds the row list from searchParams, not from the current rows. A school counts as a
         * favorite when the store returns an id of 0 or more for this identity and school number.
         * Favorites come first, then the rest, and each group keeps its result order. For results
         * A, B, C with only C a favorite, the list becomes C, A, B. The whole list is redrawn
         * because any row may move.
         */
        public void sortByFavorite() {
            List<JSONObject> favoriteSchools = new ArrayList<>();
            List<JSONObject> otherSchools = new ArrayList<>();

            for (int i = 0; i < searchParams.length(); i++) {
                JSONObject school = searchParams.optJSONObject(i);

                String schno = school.optString("schno");
                long schID = SchoolFavoriteStore.getInstance(attachedContext).findId(userInfo.getIdentity(), schno);
                boolean isFavorite = (schID >= 0);

                if (isFavorite) {
                    favoriteSchools.add(school);
                } else {
                    otherSchools.add(school);
                }
            }
            // Appending the non-favorites after the favorites gives the final order in a single
            // list.
            favoriteSchools.addAll(otherSchools);

            schools = favoriteSchools;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return schools.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            try {
                JSONObject school = schools.get(position);
                SchoolViewHolder viewHolder = (SchoolViewHolder) holder;

                String schName = school.optString("schname");
                String sName = school.optString("sname");
                String areaName = school.optString("area_name");
                String schNo = school.optString("schno");
                String homepage = school.optString("schhomepage");
                String address = school.optString("schaddress");
                String phone = school.optString("schphone");

                // Same favorite test as sortByFavorite, used here only to choose the heart icon.
                long schID = SchoolFavoriteStore.getInstance(attachedContext).findId(userInfo.getIdentity(), schNo);
                boolean isFavorite = (schID >= 0);

                viewHolder.cardBg.setCardBackgroundColor(Color.parseColor("#1893f6"));
                // The badge shows the first character of the short name, or of the full name when
                // the short name is empty. If both are empty, substring throws and the catch at
                // the end logs it, so the rest of this row is not bound.
                viewHolder.shortNameText.setText(sName.equals("") ? schName.substring(0, 1) : sName.substring(0, 1));
                // The full name is preferred for the title, with the short name as the fallback.
                viewHolder.schoolNameText.setText(schName.equals("") ? sName : schName);
                viewHolder.areaText.setText(areaName);
                // Each contact row is hidden when its field is empty and filled otherwise. Both
                // branches set visibility because a recycled view keeps the state of the school it
                // showed before.
                if (homepage.equals("")) {
                    viewHolder.webLayout.setVisibility(View.GONE);
                } else {
                    viewHolder.webText.setText(homepage);
                    viewHolder.webLayout.setVisibility(View.VISIBLE);
                }
                if (address.equals("")) {
                    viewHolder.addressLayout.setVisibility(View.GONE);
                } else {
                    viewHolder.addressText.setText(address);
                    viewHolder.addressLayout.setVisibility(View.VISIBLE);
                }
                if (phone.equals("")) {
                    viewHolder.phoneLayout.setVisibility(View.GONE);
                } else {
                    viewHolder.phoneText.setText(phone);
                    viewHolder.phoneLayout.setVisibility(View.VISIBLE);
                }
                if (isFavorite) {
                    viewHolder.heartIcon.setImageResource(R.drawable.icon_heart2);
                } else {
                    viewHolder.heartIcon.setImageResource(R.drawable.icon_heart);
                }
                // Listeners are set again on every bind so each one captures this row's values,
                // not those of the school the recycled view held before.
                viewHolder.webLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // The homepage string is parsed as given and opened by any app that can
                        // view it.
                        intent.setData(Uri.parse(homepage));
                        startActivity(intent);
                    }
                });
                viewHolder.addressLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //開啟Google Map 規劃路線
                        String url = "http://maps.google.com/maps?f=d&saddr=" + address + "&daddr=" + address + "&hl=tw";
                        // The same address fills both the saddr and daddr parameters of the maps
                        // URL.
                        Uri mapUri = Uri.parse(url);
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, mapUri);
                        startActivity(mapIntent);
                    }
                });
                viewHolder.phoneLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //開啟電話撥號功能
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        // ACTION_DIAL only opens the dialer with the number filled in; the user
                        // still places the call.
                        intent.setData(Uri.parse("tel:" + phone));
                        startActivity(intent);
                    }
                });
                viewHolder.heartIcon.setOnClickListener(new View.OnClickListener() {
                    // add or remove favorite school
                    @Override
                    public void onClick(View view) {
                        // Adds or removes this school as a favorite for the current identity, then
                        // re-sorts the list so the school moves into or out of the favorite group
                        // at the top.
                        SchoolFavoriteStore.getInstance(attachedContext).toggle(userInfo.getIdentity(), schNo);

                        sortByFavorite();
                    }
                });
                viewHolder.layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // enter school detail page
                        Intent intent = new Intent(attachedContext, SchoolSearchDetailActivity.class);
                        // The detail screen receives only the school number, under the schno
                        // extra.
                        intent.putExtra("schno", schNo);
                        startActivity(intent);
                    }
                });
            } catch (Exception e) {
                // Any failure while binding, such as a cast or substring error, is only logged,
                // and the row keeps whatever was already set.
                e.printStackTrace();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Rows are inflated against the parent without being attached, since RecyclerView adds
            // them itself.
            View view = inflater.inflate(R.layout.item_school_search, parent, false);
            RecyclerView.ViewHolder viewHolder = new SchoolViewHolder(view);

            return viewHolder;
        }
    }

    /**
     * Handles one API result passed in the arguments under apiName, para and extra. The apiName
     * values match the tags given in loadSearchOptions, normalSearch and searchKeyword. para must
     * parse as a JSON array and extra as a JSON object; with the empty defaults the constructors
     * throw and the exception is only logged. The search branches call the adapter, so this must
     * run after onViewCreated has created it.
     */
    public void loadArguments() {
        Bundle arg = getArguments();

        if (arg == null) return;
        String apiName = arg.getString("apiName", "");
        String para = arg.getString("para", "");
        String extra = arg.getString("extra", "");

        try {
            JSONArray jsonArr = new JSONArray(para);
            JSONObject jsonObj = new JSONObject(extra);

            AppLog.log("SchoolSearchFragment", "ApiName = " + apiName + ", para = " + jsonArr + ", extra = " + jsonObj);

            // Both search kinds are handled the same way: the new array replaces searchParams, and
            // the adapter reorders and redraws from it.
            switch (apiName) {
                case "getNromalSearch": // 一般搜尋結果
                    searchParams = jsonArr;
                    adapter.sortByFavorite();
                    break;
                case "getSearchOption": { // 搜索條件
                    // Both option lists are read from the first object of the array.
                    JSONArray typeArray = jsonArr.optJSONObject(0).optJSONArray("sch_type_list");
                    JSONArray addrArray = jsonArr.optJSONObject(0).optJSONArray("addr_city_list");

                    // Every option starts unselected. Items are appended to cityList and typeList,
                    // which the dialog built next reads directly.
                    for (int i = 0; i < typeArray.length(); i++) {
                        JSONObject item = typeArray.optJSONObject(i);
                        item.put("is_select", false);
                        typeList.add(item);
                    }
                    for (int i = 0; i < addrArray.length(); i++) {
                        JSONObject item = addrArray.optJSONObject(i);
                        item.put("is_select", false);
                        cityList.add(item);
                    }

                    // The dialog is only created here, not shown; filterButton shows it on tap.
                    showFilterDialog();
                    break;
                }
                case "keywordSearch": // 關鍵字搜尋結果
                    searchParams = jsonArr;
                    adapter.sortByFavorite();
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_school_search, container, false);
        AppLog.log(className, "onCreateView");

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AppLog.log(className, "onViewCreated");

        // findViewById
        searchEdit = view.findViewById(R.id.edit_search);
        filterButton = view.findViewById(R.id.linear_dofilter);
        filterLayout = view.findViewById(R.id.linear_filter);
        filterHeader = view.findViewById(R.id.relative_filter_header);
        filterText = view.findViewById(R.id.tv_filter);
        cleanFilterText = view.findViewById(R.id.tv_clean_filter);
        filterContent = view.findViewById(R.id.linear_filter_content);
        filterIcon = view.findViewById(R.id.img_icon);
        addrLabel = view.findViewById(R.id.tv_addr);
        addrContent = view.findViewById(R.id.tv_addr_content);
        typeLabel = view.findViewById(R.id.tv_type);
        typeContent = view.findViewById(R.id.tv_type_content);
        recyclerView = view.findViewById(R.id.recyclerView);
        keywordSearchLayout = view.findViewById(R.id.linear_keyword_search);
        searchLayout = view.findViewById(R.id.linear_search);

        // variable initialize
        app = SchoolApp.getInstance();
        // The account is read through attachedContext, which onAttach sets before the view is
        // created.
        userInfo = AccountRepository.getInstance(attachedContext).getAccount();
        inflater = LayoutInflater.from(attachedContext);

        // set searchLayout color by role
        switch (userInfo.getRole()) {
            case "tourist":
            case "crd":
                searchLayout.setBackgroundColor(Color.parseColor("#442e81"));
                break;
            case "par":
                searchLayout.setBackgroundColor(Color.parseColor("#185074"));
                break;
            case "std":
                searchLayout.setBackgroundColor(Color.parseColor("#295b61"));
                break;
            case "sol":
            case "sch":
                searchLayout.setBackgroundColor(Color.parseColor("#007ba0"));
                break;
            default:
                searchLayout.setBackgroundColor(Color.parseColor("#474b90"));
        }
        // The adapter starts with an empty list and fills once a search result is handled in
        // loadArguments.
        adapter = new SchoolSearchAdapter(attachedContext, new ArrayList<>());
        recyclerView.setLayoutManager(new LinearLayoutManager(attachedContext));
        recyclerView.setAdapter(adapter);

        // set keywordSearchLayout visibility by role
        if (userInfo == null || !userInfo.getRole().equals("sch")) {
            keywordSearchLayout.setVisibility(View.INVISIBLE);
        }

        // bindEvents
        bindListeners();

        // init
        loadSearchOptions();    // 取得搜尋條件
        // Both requests start here, and their results carry the tags that loadArguments switches
        // on.
        normalSearch("", "");   // 一般搜尋結果
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        AppLog.log(className, "onAttach");

        // Kept for the adapters, the dialog, the inflater and the ApiCallback casts, all of which
        // need it after attach.
        attachedContext = context;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-sorting on resume picks up favorites changed while the fragment was not in front; it
        // relies on the adapter created in onViewCreated.
        adapter.sortByFavorite();
    }

    /**
     * Puts the filter bar into one of three states: 1 hides it, 2 shows it collapsed with a
     * one-line summary, and 3 shows it expanded with counts and names. Any other step value
     * changes nothing.
     */
    private void setFilterState(int step) {
        switch (step) {
            case 1: // default, hide filter
                filterLayout.setVisibility(View.GONE);
                break;
            case 2: // close fliter widget
                filterLayout.setVisibility(View.VISIBLE);
                filterContent.setVisibility(View.GONE);
                // The chevron icon marks the bar as collapsed.
                filterIcon.setImageResource(R.drawable.icon_chevron_down);
                // filer text
                if (!selectedCityNames.equals("") && !selectedTypeNames.equals(""))
                    filterText.setText(String.format("搜尋%s、%s", selectedCityNames, selectedTypeNames));
                else if (!selectedCityNames.equals(""))
                    filterText.setText(String.format("搜尋%s", selectedCityNames));
                else if (!selectedTypeNames.equals(""))
                    filterText.setText(String.format("搜尋%s", selectedTypeNames));
                // The summary joins both kinds with 、, so cities A、B and type C give 搜尋A、B、C. With
                // no names of either kind, the earlier text stays.
                break;
            case 3: // open filter widget
                filterLayout.setVisibility(View.VISIBLE);
                filterContent.setVisibility(View.VISIBLE);
                filterIcon.setImageResource(R.drawable.icon_chevron_up);

                filterText.setText("您的搜尋條件");
                // The counts come from the tag taps, while the names come from the last confirm.
                addrLabel.setText(String.format("地區(已選%s)", selectedCityCount));
                typeLabel.setText(String.format("學制(已選%s)", selectedTypeCount));
                addrContent.setText(selectedCityNames);
                typeContent.setText(selectedTypeNames);
                break;
        }
    }

    // === API ===
    // 取得搜尋條件
    protected void loadSearchOptions() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("method", "getSearchOption");

            // The host context must implement ApiCallback; if it does not, the cast throws, the
            // catch logs it, and no request is sent.
            StdBasicApi basicapi = new StdBasicApi((ApiCallback) attachedContext);
            // Tourists use the REST endpoint with only the server base URL. Other roles also pass
            // their access token.
            if (userInfo.getRole().equals("tourist")) {
                basicapi.sendRestRequest("getSearchOption", SchoolApp.getInstance().getTargetUrlBase(), "web-schsearch/rest/service/getSearchOption", jsonObject);
            } else {
                basicapi.fetchSchsearch("getSearchOption", SchoolApp.getInstance().getTargetUrlBase(), jsonObject, userInfo.getAccessToken());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 一般搜尋結果
    protected void normalSearch(String sch_type_values, String addr_city_ids) {
        try {
            // Empty strings for both arguments ask for the unfiltered list. Otherwise each
            // argument is a comma-separated list built by the dialog's confirm button.
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("sch_type_values", sch_type_values);
            jsonObj.put("addr_city_ids", addr_city_ids);

            StdBasicApi basicapi = new StdBasicApi((ApiCallback) attachedContext);

            // As in loadSearchOptions, tourists use the REST path with no token, while other roles
            // send their access token.
            if (userInfo.getRole().equals("tourist")) {
                basicapi.sendRestRequest("getNromalSearch", SchoolApp.getInstance().getTargetUrlBase(), "web-schsearch/rest/service/normalSearch", jsonObj);
            } else {
                basicapi.fetchSchsearch("getNromalSearch", SchoolApp.getInstance().getTargetUrlBase(), jsonObj, userInfo.getAccessToken());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 關鍵字搜尋結果
    protected void searchKeyword(String keyword) {
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("method", "keywordSearch");
            jsonObj.put("keyword", keyword);

            StdBasicApi basicapi = new StdBasicApi((ApiCallback) attachedContext);

            // Keyword search always sends the access token and has no tourist branch; the UI
            // offers it only to the sch role.
            basicapi.fetchSchsearch("keywordSearch", SchoolApp.getInstance().getTargetUrlBase(), jsonObj, userInfo.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the filter dialog over cityList and typeList without showing it. Their is_select
     * flags stay set between openings, so the tags reopen as they were left. Cancel only
     * dismisses, so taps made before it remain in the flags and counts.
     */
    private void showFilterDialog() {
        // Use LayoutInflater to inflate the custom layout for the dialog
        View dialogView = LayoutInflater.from(attachedContext).inflate(R.layout.dialog_school_search_filter, null);

        // Create a new AlertDialog Builder
        AlertDialog.Builder builder = new AlertDialog.Builder(attachedContext);
        builder.setCancelable(true); // Make the dialog cancelable
        builder.setView(dialogView);
        // Create the AlertDialog
        filterDialog = builder.create();

        // Find dialog components
        AlleTextView addrText = dialogView.findViewById(R.id.tv_addr);
        TagFlowLayout addrFlowLayout = dialogView.findViewById(R.id.tagflow_addr_content);
        AlleTextView typeText = dialogView.findViewById(R.id.tv_type);
        TagFlowLayout typeFlowLayout = dialogView.findViewById(R.id.tagflow_type_content);
        AlleTextView confirmButton = dialogView.findViewById(R.id.tv_confirm);
        AlleTextView cancelButton = dialogView.findViewById(R.id.tv_cancel);

        // Set content to the dialog components
        addrFlowLayout.setAdapter(new com.zhy.view.flowlayout.TagAdapter<JSONObject>(cityList) {
            @Override
            public void onSelected(int position, View target) {
                super.onSelected(position, target);

                try {
                    boolean isSelect = cityList.get(position).optBoolean("is_select");

                    // update selected count
                    if (isSelect) selectedCityCount--;
                    else selectedCityCount++;
                    addrText.setText(String.format("地區(已選%s)", selectedCityCount));

                    // update flow layout
                    cityList.get(position).put("is_select", !isSelect);
                    notifyDataChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public View getView(com.zhy.view.flowlayout.FlowLayout flowParent, int i, JSONObject jsonObj) {
                // Tags are built from item_type1 with the icon hidden.
                View v = inflater.inflate(R.layout.item_type1, flowParent, false);
                LinearLayout layout = v.findViewById(R.id.layout);
                ImageView img = v.findViewById(R.id.img);
                AlleTextView tv = v.findViewById(com.youth.banner.R.id.text);

                img.setVisibility(View.GONE);

                // Data fetching
                String city = jsonObj.optString("city");
                boolean isSelect = jsonObj.optBoolean("is_select");

                // Set data
                tv.setText(city);

                // Selected tags get white text on the green stroke background; the others get grey
                // text on the grey one.
                if (isSelect) {
                    tv.setTextColor(Color.parseColor("#ffffff"));
                    layout.setBackgroundResource(R.drawable.pub_btn_green_stroke);
                } else {
                    tv.setTextColor(Color.parseColor("#a8a8a8"));
                    layout.setBackgroundResource(R.drawable.pub_btn_grey_stroke4);
                }

                return v;
            }
        });
        // Works like the city tags, but over typeList, and each tag shows the option's name field.
        typeFlowLayout.setAdapter(new com.zhy.view.flowlayout.TagAdapter<JSONObject>(typeList) {
            @Override
            public void onSelected(int position, View target) {
                super.onSelected(position, target);

                try {
                    boolean isSelect = typeList.get(position).optBoolean("is_select");

                    // update selected count
                    if (isSelect) selectedTypeCount--;
                    else selectedTypeCount++;
                    typeText.setText(String.format("學制(已選%s)", selectedTypeCount));

                    // update flow layout
                    typeList.get(position).put("is_select", !isSelect);
                    notifyDataChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public View getView(com.zhy.view.flowlayout.FlowLayout flowParent, int i, JSONObject jsonObj) {
                View v = inflater.inflate(R.layout.item_type1, flowParent, false);
                LinearLayout layout = v.findViewById(R.id.layout);
                ImageView img = v.findViewById(R.id.img);
                AlleTextView tv = v.findViewById(com.youth.banner.R.id.text);

                img.setVisibility(View.GONE);

                // Data fetching
                String name = jsonObj.optString("name");
                boolean isSelect = jsonObj.optBoolean("is_select");

                tv.setText(name);
                if (isSelect) {
                    tv.setTextColor(Color.parseColor("#ffffff"));
                    layout.setBackgroundResource(R.drawable.pub_btn_green_stroke);
                } else {
                    tv.setTextColor(Color.parseColor("#a8a8a8"));
                    layout.setBackgroundResource(R.drawable.pub_btn_grey_stroke4);
                }

                return v;
            }
        });
        // Turns the flags into request parameters and summary names, with one pass over each list.
        confirmButton.setOnClickListener(new View.OnClickListener() { // 確定
            @Override
            public void onClick(View view) {
                // reset
                selectedCityNames = "";
                selectedTypeNames = "";

                // IDs and values go into the request, while the names go to the filter bar.
                String selectedCityIDs = "";
                String selectedTypeValues = "";

                // 計算選中的縣市
                for (int i = 0; i < cityList.size(); i++) {
                    JSONObject item = cityList.get(i);
                    String city = item.optString("city");
                    int id = item.optInt("id");
                    boolean isSelect = item.optBoolean("is_select");

                    if (isSelect) {
                        // Each pick is prefixed with its separator, so ids 3 and 7 build ,3,7 and
                        // names A and B build 、A、B.
                        selectedCityIDs = selectedCityIDs.concat(String.format(",%s", id));
                        selectedCityNames = selectedCityNames.concat(String.format("、%s", city));
                    }
                }
                // 計算選中的學制
                for (int i = 0; i < typeList.size(); i++) {
                    JSONObject item = typeList.get(i);
                    String name = item.optString("name");
                    String value = item.optString("value");
                    boolean isSelect = item.optBoolean("is_select");

                    if (isSelect) {
                        selectedTypeValues = selectedTypeValues.concat(String.format(",%s", value));
                        selectedTypeNames = selectedTypeNames.concat(String.format("、%s", name));
                    }
                }
                // substring 為了 區分第一個
                if (!selectedCityIDs.equals(""))
                    selectedCityIDs = selectedCityIDs.substring(1);
                if (!selectedTypeValues.equals(""))
                    selectedTypeValues = selectedTypeValues.substring(1);
                if (!selectedCityNames.equals(""))
                    selectedCityNames = selectedCityNames.substring(1);
                if (!selectedTypeNames.equals(""))
                    selectedTypeNames = selectedTypeNames.substring(1);

                // With no choice of either kind the bar is hidden; otherwise it shows the
                // collapsed summary.
                if (selectedTypeCount + selectedCityCount == 0)
                    setFilterState(1);
                else
                    setFilterState(2);
                // Type values come first to match normalSearch's parameter order.
                normalSearch(selectedTypeValues, selectedCityIDs);

                filterDialog.dismiss(); // Close the dialog when the button is clicked
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() { // 取消
            @Override
            public void onClick(View view) {
                filterDialog.dismiss(); // Close the dialog when the button is clicked
            }
        });
    }

    private void bindListeners() {
        // Only the keyboard's search action is handled here; returning false for any other action
        // leaves it to the default handling.
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    InputMethodManager inputMethodManager = (InputMethodManager) searchEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The keyboard is hidden using the window token of the activity's currently
                    // focused view.
                    inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    String searchKeyword = searchEdit.getText().toString();
                    // A blank or whitespace-only keyword falls back to the search with no city or
                    // type parameters.
                    if (!StringUtil.isBlank(searchKeyword))
                        searchKeyword(searchKeyword);
                    else
                        normalSearch("", "");

                    return true;
                }
                return false;
            }
        });

        filterButton.setOnClickListener(new View.OnClickListener() { // 篩選 Dialog 開啟按鈕
            @Override
            public void onClick(View view) {
                // filterDialog exists only after the getSearchOption result has been handled;
                // until then the tap does nothing.
                if (filterDialog != null) {
                    filterDialog.show();
                }
            }
        });

        filterHeader.setOnClickListener(new View.OnClickListener() { // 篩選提示
            @Override
            public void onClick(View view) {
                // Tapping the header toggles the bar between collapsed and expanded.
                if (filterContent.getVisibility() == View.VISIBLE)
                    setFilterState(2);
                else
                    setFilterState(3);
            }
        });

        cleanFilterText.setOnClickListener(new View.OnClickListener() { // 清除篩選按鈕
            @Override
            public void onClick(View view) {
                // reset param
                selectedCityCount = 0;
                selectedTypeCount = 0;
                selectedCityNames = "";
                selectedTypeNames = "";
                for (int i = 0; i < cityList.size(); i++) {
                    try {
                        cityList.get(i).put("is_select", false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                for (int i = 0; i < typeList.size(); i++) {
                    try {
                        typeList.get(i).put("is_select", false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // update UI
                setFilterState(1);
                // Empty parameters ask for the same unfiltered list as the first load.
                normalSearch("", "");
            }
        });

    }

}
