/*
 * Builds a side menu with a header (the user's photo, name, school and role) above a RecyclerView
 * of tab, program and fixed-action rows. The host creates the fragment and sets the school name
 * before the view exists. After onCreateView it calls setUserInfo and buildMenu, which merges the
 * session's tab items with the given program list into menuItems. filterMenu derives the shown
 * list from menuItems and hides program rows unless expanded; tapping the expandable tab row
 * toggles this. Each row tap, and the role-switch icon, is forwarded to the host's
 * ItemUpdateListener as a type, a JSON payload and an index.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.AccountData;
import app.data.AccountRepository;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.PersonalPhotoLoader;

public class MenuFragment extends Fragment {

    /**
     * The simple class name, used as the log tag. For example, app.core.MenuFragment gives
     * MenuFragment.
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private Context context;
    private SchoolApp session;
    /**
     * Loaded in onCreateView. buildMenu and the footer click read its role and getSchno(), so both
     * depend on the view having been created.
     */
    private AccountData userInfo;

    /**
     * Whether program rows are shown. filterMenu writes it, and onBindViewHolder reads it to
     * choose the arrow icon.
     */
    private boolean expanded;
    /**
     * Only copied to the header in onCreateView, so setSchoolName must be called before the view
     * is built.
     */
    private String schoolName;
    private String roleName;
    private ItemUpdateListener listener;

    private RoundedImageView avatarView;
    private AlleTextView nameText;
    private AlleTextView schoolText;
    private AlleTextView roleText;
    private AlleTextView lineText;
    private ImageView switchRoleView;
    private RecyclerView menuRecycler;
    private MenuAdapter menuAdapter;

    /**
     * The full menu as built by buildMenu. The adapter only ever receives lists filtered from it.
     */
    private List<JSONObject> menuItems = new ArrayList<>();

    public MenuFragment() {

    }

    /**
     * The context must implement ItemUpdateListener, or the cast throws ClassCastException at
     * construction. Context and config are held in fields; with the no-arg constructor they are
     * filled in by onAttach.
     */
    public MenuFragment(@NonNull Context context, @NonNull SchoolApp session) {
        this.context = context;
        this.session = session;
        this.listener = (ItemUpdateListener) context;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        // This cast runs on every attach, so the host must implement ItemUpdateListener even when
        // the no-arg constructor is used.
        this.listener = (ItemUpdateListener) context;
        // Falls back to the SchoolApp singleton when no session came through a constructor.
        if (session == null) {
            session = SchoolApp.getInstance();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        super.onCreateView(inflater, parent, savedInstanceState);

        View view = inflater.inflate(R.layout.pub_menulist, parent, false);
        // Read again each time the view is created, and kept for the methods below.
        userInfo = AccountRepository.getInstance(context).getAccount();

        bindViews(view);
        setupListeners();

        // Hides the role-switch icon for the roles "tourist" and "crd". getRole() must not return
        // null here.
        if (userInfo.getRole().equals("tourist") || userInfo.getRole().equals("crd")) {
            switchRoleView.setVisibility(View.GONE);
        }

        schoolText.setText(schoolName);
        nameText.setText(userInfo.getName());
        PersonalPhotoLoader.loadSelfPhoto(avatarView);

        return view;
    }

    /**
     * Needs the view built, because it writes to lineText and menuRecycler. Each tab item is
     * followed by the programs only if it is the expandable tab, and the tab order in session
     * sets tab_index. The progs objects are changed in place by adding "type".
     */
    public MenuFragment buildMenu(JSONArray progs) {
        List<JSONObject> result = new ArrayList<>();
        // The session's own objects are written into, so tab_index and type stay on the session's
        // list afterwards.
        List<JSONObject> listItems = session.getListItems();
        // 判斷 menu 類型，新增欄位 type : tab、prog
        for (int i = 0; i < listItems.size(); i++) {
            try {
                JSONObject jparam = listItems.get(i);
                jparam.put("tab_index", i);
                jparam.put("type", "tab");
                result.add(jparam);

                // The expandable tab is the one named "應用", or "首頁" under one specific package
                // name. onBindViewHolder repeats this test, so the two must change together.
                if ((jparam.optString("name").equals("應用")) || (context.getPackageName().equals("tw.com.ischool.ntpc") && jparam.optString("name").equals("首頁"))) {
                    for (int j = 0; j < progs.length(); j++) {
                        JSONObject prog = progs.optJSONObject(j);
                        prog.put("type", "prog");
                        result.add(prog);
                    }
                }
            } catch (JSONException e) {
                // A failure skips only the rest of this tab's handling; the loop carries on with
                // the next tab.
                e.printStackTrace();
            }
        }

        // 固定選單選項
        try {
            // Fixed rows carry a drawable resource id as their icon and a type string. The
            // adapter's default branch forwards that type unchanged to the listener.
            JSONObject jparam = new JSONObject();
            jparam.put("name", "關於");
            jparam.put("icon", R.drawable.icon_about);
            jparam.put("type", "about");
            result.add(jparam);

            jparam = new JSONObject();
            jparam.put("name", "操作說明");
            jparam.put("icon", R.drawable.icon_guide);
            jparam.put("type", "guide");
            result.add(jparam);

            // Settings and logout rows are omitted for the tourist role, leaving only about and
            // guide.
            if (!userInfo.getRole().equals("tourist")) {
                jparam = new JSONObject();
                jparam.put("name", "設定");
                jparam.put("icon", R.drawable.icon_setting_white);
                jparam.put("type", "setting");
                result.add(jparam);

                jparam = new JSONObject();
                jparam.put("name", "登出");
                jparam.put("icon", R.drawable.icon_logout_white);
                jparam.put("type", "logout");
                result.add(jparam);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The footer depends on a feedback permission and the package name. With the permission
        // but an unlisted package name, the text stays as the layout set it while still being
        // visible.
        if(SchoolApp.getInstance().getPermissions().containsKey("feedback_line_at")){
            lineText.setVisibility(View.VISIBLE);
            if (context.getPackageName().equals("tw.com.gartavan.app.scss12.changhuaschapp")) {
                lineText.setText("問題回報");
            } else if (context.getPackageName().equals("tw.com.gartavan.app.scss12.yunlinschapp") || context.getPackageName().equals("tw.com.gartavan.app.scss12.schteaapp") || context.getPackageName().equals("tw.com.gartavan.app.scss12.schapp")) {
                lineText.setText("客服LINE@線上諮詢");
            }
        } else if(context.getPackageName().equals("tw.com.ischool.ntpc")) {
            // Without the permission, one package shows a contact-number line instead, and every
            // other package hides the footer.
            lineText.setVisibility(View.VISIBLE);
            SpannableString spanString = new SpannableString("客服電話: (02)55501234 #100");
            // Underlines characters 5 to 18, the phone-number part after "客服電話: ". The range
            // must be kept in step with the string above.
            spanString.setSpan(new UnderlineSpan(), 5, 19, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            lineText.setText(spanString);
        } else {
            lineText.setVisibility(View.GONE);
        }

        // Must be assigned before filterMenu runs, since filterMenu reads it. The list starts
        // collapsed.
        menuItems = result;
        AppLog.log(tag, "menu list = " + result);
        // Each call makes a new adapter and layout manager, replacing whatever list was shown
        // before.
        menuAdapter = new MenuAdapter(context, filterMenu(false));
        menuRecycler.setLayoutManager(new LinearLayoutManager(context));
        menuRecycler.setAdapter(menuAdapter);

        return this;
    }

    /**
     * Writes roleText directly, so call this only after onCreateView has bound it.
     */
    public MenuFragment setUserInfo(String position) {
        this.roleName = position;
        roleText.setText(position);
        return this;
    }

    public MenuFragment setSchoolName(String name) {
        this.schoolName = name;
        return this;
    }

    private void bindViews(View view) {
        avatarView = view.findViewById(R.id.picView);
        nameText = view.findViewById(R.id.tv_name);
        schoolText = view.findViewById(R.id.tv_schname);
        roleText = view.findViewById(R.id.tv_posname);
        lineText = view.findViewById(R.id.tv_line);
        switchRoleView = view.findViewById(R.id.img_switch_role);
        menuRecycler = view.findViewById(R.id.recyclerView);
    }

    private void setupListeners() {
        switchRoleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Role switching reaches the host like a row tap, with the type "switch_role",
                // empty data and index -1.
                listener.onItemUpdated("switch_role", new JSONObject(), -1);
            }
        });

        lineText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The target is chosen by package name; for one package it is replaced by a dial
                // intent. Every early return below means the tap does nothing.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                if (context.getPackageName().equals("tw.com.gartavan.app.scss12.changhuaschapp")) {
                    intent.setData(Uri.parse("https://line.me/R/ti/p/%40example-support"));
                } else if (context.getPackageName().equals("tw.com.gartavan.app.scss12.yunlinschapp")) {
                    intent.setData(Uri.parse("https://lin.ee/example01"));
                } else if (context.getPackageName().equals("tw.com.ischool.ntpc")) {
                    // The # before the extension must be percent-encoded in a tel: URI. Otherwise
                    // it is read as the start of a URI fragment and the extension is lost.
                    String encodedHash = Uri.encode("#");
                    intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:(02)55501234" + encodedHash + "100"));
                } else if (context.getPackageName().equals("tw.com.gartavan.app.scss12.schteaapp") || context.getPackageName().equals("tw.com.gartavan.app.scss12.schapp")) {
                    // In these packages, only values of getSchno() starting with "04" get a link.
                    // Other values make the tap a no-op.
                    if (userInfo.getSchno().startsWith("04")) {
                        intent.setData(Uri.parse("https://lin.ee/example02"));
                    } else {
                        return;
                    }
                } else {
                    return;
                }

                startActivity(intent);
            }
        });
    }

    /**
     * Rebuilds the shown list from menuItems in order, always keeping non-program rows and keeping
     * program rows only when isExpanded is true; it also stores the flag in expanded. For example,
     * tab A, tab 應用, two programs and about give three rows when collapsed and five when expanded.
     */
    private List<JSONObject> filterMenu(boolean isExpanded) {
        expanded = isExpanded;
        List<JSONObject> subMenuItems = new ArrayList<>();
        for (int i = 0; i < menuItems.size(); i++) {
            JSONObject jparam = menuItems.get(i);
            if (jparam.optString("type").equals("prog")) {
                if (isExpanded) {
                    subMenuItems.add(jparam);
                }
            } else {
                subMenuItems.add(jparam);
            }
        }
        AppLog.log(tag, "refresh list = " + subMenuItems);
        return subMenuItems;
    }

    /**
     * Binds each row by its type key: "tab", "prog", or any other type for the fixed actions.
     */
    public class MenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final LayoutInflater inflater;
        private List<JSONObject> items;

        public MenuAdapter(Context context, List<JSONObject> items) {
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        /**
         * Replaces the list as a whole and redraws every row; used when the expansion toggles.
         */
        public void updateItems(List<JSONObject> items) {
            this.items = items;
            this.notifyDataSetChanged();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_menulist, parent, false);
            return new MenuViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            try {
                JSONObject item = items.get(position);
                MenuViewHolder mHolder = (MenuViewHolder) holder;
                String type = item.optString("type");

                switch (type) {
                    case "tab":
                        String name = item.optString("name");
                        // Tabs take their icon from icon_menu and other rows from icon. optInt
                        // yields 0 when the key is missing.
                        int iconId = item.optInt("icon_menu");
                        // Captured by the click listener so the host learns which tab position was
                        // tapped.
                        int tabIndex = item.optInt("tab_index");

                        mHolder.spacer.setVisibility(View.GONE);
                        mHolder.icon.setImageResource(iconId);
                        mHolder.title.setText(name);
                        mHolder.arrow.setVisibility(View.GONE);

                        // 可展開的分頁，點擊時切換程式清單的顯示
                        if (name.equals("應用") || (context.getPackageName().equals("tw.com.ischool.ntpc") && item.optString("name").equals("首頁"))) {
                            mHolder.arrow.setVisibility(View.VISIBLE);
                            // The arrow shows the current state: down while programs are shown,
                            // right while they are hidden.
                            mHolder.arrow.setImageResource(expanded ? R.drawable.icon_chevron_down : R.drawable.icon_chevron_right);
                            mHolder.rowLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Flips the shared flag through filterMenu and swaps in the
                                    // new list. The rebind then redraws this arrow.
                                    updateItems(filterMenu(!expanded));
                                }
                            });
                        } else {
                            mHolder.rowLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Here type is always "tab"; the host receives it with empty
                                    // data and the tab's index.
                                    listener.onItemUpdated(type, new JSONObject(), tabIndex);
                                }
                            });
                        }

                        break;
                    case "prog":
                        String progName = item.optString("prog_name");
                        iconId = item.optInt("icon");

                        // Program rows show the spacer, which every other row type hides.
                        mHolder.spacer.setVisibility(View.VISIBLE);
                        mHolder.icon.setImageResource(iconId);
                        mHolder.title.setText(progName);
                        mHolder.arrow.setVisibility(View.GONE);

                        mHolder.rowLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Programs pass their own JSON object, including the type key
                                // added by buildMenu, with index -1.
                                listener.onItemUpdated("prog", item, -1);
                            }
                        });

                        break;
                    default:
                        String optName = item.optString("name");
                        iconId = item.optInt("icon");

                        mHolder.spacer.setVisibility(View.GONE);
                        mHolder.icon.setImageResource(iconId);
                        mHolder.title.setText(optName);
                        mHolder.arrow.setVisibility(View.GONE);

                        mHolder.rowLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Fixed rows pass their type string, such as "logout", with empty
                                // data and index -1.
                                listener.onItemUpdated(type, new JSONObject(), -1);
                            }
                        });

                        break;
                }
            } catch (Exception e) {
                // A failed bind is only logged, so a recycled row can keep its earlier content and
                // click listener.
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Holds one row's views, looked up once when the row is inflated.
         */
        class MenuViewHolder extends RecyclerView.ViewHolder {
            LinearLayout rowLayout;
            Space spacer;
            ImageView icon;
            AlleTextView title;
            ImageView arrow;

            MenuViewHolder(@NonNull View view) {
                super(view);
                rowLayout = view.findViewById(R.id.layout);
                spacer = view.findViewById(R.id.space);
                icon = view.findViewById(R.id.iconImg);
                title = view.findViewById(com.youth.banner.R.id.text);
                arrow = view.findViewById(R.id.spanImg);
            }
        }
    }
}
