/*
 * Builds the app's top bar as a Fragment. The factory methods pack a title and an integer layout
 * code, or custom back and menu images, into the arguments Bundle, and onAttach and onCreate read
 * them back. onCreateView then inflates modeltop, binds every view, paints the bar, installs a
 * default click handler on each control and lets applyShowIcon show, relabel and reposition the
 * controls for that code. Every click is dropped when the shared SchoolApp session reports a rapid
 * click; otherwise it goes to the hosting activity. The activity must implement ActionListener,
 * plus ClearListener or RefreshListener for some codes. Default handlers go in before
 * applyShowIcon runs, so a code that sets its own handler on a view replaces the default.
 */
package app.core;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import org.jsoup.helper.StringUtil;

import app.data.AccountRepository;
import app.util.DensityUtil;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * View fields stay null until onCreateView runs bindViews, and the host fields stay null until
 * onAttach, so the public setters only work once the view exists. The class saves no instance
 * state of its own; every value it uses is rebuilt from the arguments Bundle each time the
 * fragment is created.
 */
public class ToolbarFragment extends Fragment {
    private LinearLayout topLayout;
    private RelativeLayout homepageLayout;
    private RelativeLayout normalLayout;
    /**
     * These views hold the normal title, the home page title and the labels of the edit and send
     * buttons; setTitleText updates only titleTextView, so hpgTitleView keeps the title given at
     * creation.
     */
    private AlleTextView hpgTitleView, titleTextView, editBtnTextView, sendTextView, sendTextView2;
    /**
     * Read from the "title" argument; onCreateView writes it to both title views and compares it
     * against a fixed label to choose a black background for normalLayout.
     */
    private String title;
    /**
     * doTitleText is shown only by codes 27 and 31, doTextView only by code 28 (its label comes
     * from setDoText), and doMenuTextView by codes 421 to 423 or by custom mode with menu text.
     */
    private AlleTextView doTitleText, doTextView, doMenuTextView;
    private AlleTextView newTextView;
    private AlleTextView btnTextView;
    /**
     * The host activity, stored only when it implements ActionListener; applyTopBackground and the
     * dp-based margins in applyShowIcon read it, so both must run after onAttach.
     */
    private Context context;
    /**
     * Receives onCancel, onConfirm and onReset2 from nearly every control; set in onAttach and
     * cleared to null in onDetach.
     */
    private ActionListener toolbarHost;
    /**
     * Set only for codes 7, 8 and 9, the codes whose question icon keeps the default handler that
     * calls onClear.
     */
    private ClearListener itemActionHost;
    /**
     * Receives onRefresh when doTitleText is tapped; stays null for all other codes.
     */
    private RefreshListener pageHost;
    /**
     * Shared SchoolApp session; every click handler checks isRapidClick on it first, so it must be
     * set in onAttach before any click can arrive.
     */
    private SchoolApp appSession;
    private ImageView morePicIcon, eyeIcon, settingIcon;
    private ImageView downloadIcon;
    private ImageView contentImage;

    private ImageView btnIcon;
    /**
     * The layout code that selects a case in applyShowIcon. newInstance passes it through, the
     * custom factories store -1, and a missing argument reads as 0; neither -1 nor 0 matches a
     * case, so both leave the layout as inflated.
     */
    private int showIcon;
    /**
     * doBackIcon is the back control for most codes; doSwitchIcon and doScanIcon are hidden or
     * moved only by the home page codes 200 and 201.
     */
    private ImageView doBackIcon, doMenuIcon, doMenuListIcon, doQuestionIcon, openDrawerIcon, doSwitchIcon, doScanIcon;
    /**
     * Each LinearLayout acts as one tappable button; applyShowIcon makes visible only the ones the
     * current code needs, and setListeners gives most of them a default handler.
     */
    private LinearLayout newButton, saveButton, editButton, sendButton, confirmButton, sendButton2, saveButton2,
            manageButton2, moreButton, searchButton, pencilButton, selectAllButton, showQrCodeButton,
            saveButton3, copyButton, settingButton, statButton, clockButton, excelButton, clothesButton,
            healthPasswordButton, addButton, deleteButton, confirmButton2, plusButton, btnLayout, accountSettingButton,
            manageButton;

    /**
     * True only for the two custom factories; onCreateView then shows the back icon with the given
     * image and the optional menu image or text, after applyShowIcon has run with -1 and changed
     * nothing.
     */
    private boolean customMode = false;
    /**
     * A stored 0 is replaced by the chevron drawable in onCreate, so in custom mode the back icon
     * always receives some image.
     */
    private int backImage = 0;
    /**
     * 0 means no menu image, and the custom branch then leaves doMenuIcon as inflated.
     */
    private int menuImage = 0;
    /**
     * Null unless the text factory was used; a null or blank value leaves doMenuTextView as
     * inflated.
     */
    private String menuText;

    /**
     * Standard toolbar: a title plus a code handled by applyShowIcon. For example, newInstance(t,
     * 14) shows the back icon and the send button. customMode is not stored, so it reads false.
     */
    public static ToolbarFragment newInstance(String aTitle, int showBtn) {
        ToolbarFragment frag = new ToolbarFragment();
        Bundle args = new Bundle();
        args.putString("title", aTitle);
        args.putInt("showicon", showBtn);
        // setArguments is called with the arguments Bundle, which onCreate and onAttach later read back through
        // getArguments().
        frag.setArguments(args);
        return frag;
    }

    /**
     * Custom toolbar: the code is -1, so applyShowIcon does nothing, and onCreateView applies the
     * images afterwards. A backImage of 0 becomes the default chevron, and a menuImage of 0 leaves
     * the menu icon untouched.
     */
    public static ToolbarFragment newCustomInstance(String aTitle, int backImage, int menuImage) {
        ToolbarFragment frag = new ToolbarFragment();
        Bundle args = new Bundle();
        args.putString("title", aTitle);
        args.putInt("showicon", -1);
        args.putBoolean("customMode", true);
        args.putInt("doBackImg", backImage);
        args.putInt("doMenuImg", menuImage);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Same as newCustomInstance, but with a text label in place of a menu image. No doMenuImg is
     * stored, so menuImage reads 0 and only the menu text view can appear, and then only if
     * menuText is not blank.
     */
    public static ToolbarFragment newCustomInstanceWithMenuText(String aTitle, int backImage, String menuText) {
        ToolbarFragment frag = new ToolbarFragment();
        Bundle args = new Bundle();
        args.putString("title", aTitle);
        args.putInt("showicon", -1);
        args.putBoolean("customMode", true);
        args.putInt("doBackImg", backImage);
        args.putString("doMenuStr", menuText);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Finds all views by id from the given root view.
     */
    private void bindViews(View root) {
        // Each cast assumes modeltop uses that widget type for the id, and each id must be present
        // in the inflated tree, because setListeners and applyShowIcon dereference these fields
        // without checks. This must therefore be the first step in onCreateView.
        topLayout = (LinearLayout) root.findViewById(R.id.topView);
        homepageLayout = (RelativeLayout) root.findViewById(R.id.relative_homepage);
        normalLayout = (RelativeLayout) root.findViewById(R.id.relative_normal);
        titleTextView = (AlleTextView) root.findViewById(R.id.Title);
        editBtnTextView = (AlleTextView) root.findViewById(R.id.editBtnText);
        doBackIcon = (ImageView) root.findViewById(R.id.doBack);
        doMenuIcon = (ImageView) root.findViewById(R.id.doMenu);
        doMenuTextView = (AlleTextView) root.findViewById(R.id.doMenuText);
        doMenuListIcon = (ImageView) root.findViewById(R.id.doMenuList);
        doQuestionIcon = (ImageView) root.findViewById(R.id.doQuestion);
        newButton = (LinearLayout) root.findViewById(R.id.newBtn);
        saveButton = (LinearLayout) root.findViewById(R.id.saveBtn);
        editButton = (LinearLayout) root.findViewById(R.id.editBtn);
        sendButton = (LinearLayout) root.findViewById(R.id.sendBtn);
        confirmButton = (LinearLayout) root.findViewById(R.id.confirmBtn);
        sendButton2 = (LinearLayout) root.findViewById(R.id.sendBtn2);
        saveButton2 = (LinearLayout) root.findViewById(R.id.saveBtn2);
        manageButton2 = (LinearLayout) root.findViewById(R.id.mgtBtn2);
        moreButton = (LinearLayout) root.findViewById(R.id.moreBtn);
        searchButton = (LinearLayout) root.findViewById(R.id.searchBtn);
        pencilButton = (LinearLayout) root.findViewById(R.id.pencilBtn);
        selectAllButton = (LinearLayout) root.findViewById(R.id.selectAllBtn);
        showQrCodeButton = (LinearLayout) root.findViewById(R.id.showQRcodeBtn);
        saveButton3 = (LinearLayout) root.findViewById(R.id.saveBtn3);
        sendTextView = (AlleTextView) root.findViewById(R.id.sendText);
        sendTextView2 = (AlleTextView) root.findViewById(R.id.sendText2);
        copyButton = (LinearLayout) root.findViewById(R.id.copyBtn);
        settingButton = (LinearLayout) root.findViewById(R.id.settingBtn);
        statButton = (LinearLayout) root.findViewById(R.id.statBtn);
        clockButton = (LinearLayout) root.findViewById(R.id.clockBtn);
        excelButton = (LinearLayout) root.findViewById(R.id.excelBtn);
        clothesButton = (LinearLayout) root.findViewById(R.id.clothesBtn);
        eyeIcon = (ImageView) root.findViewById(R.id.eyeBtn);
        healthPasswordButton = (LinearLayout) root.findViewById(R.id.health_passwordBtn);
        addButton = (LinearLayout) root.findViewById(R.id.addBtn);
        deleteButton = (LinearLayout) root.findViewById(R.id.deleteBtn);
        plusButton = (LinearLayout) root.findViewById(R.id.plusBtn);
        confirmButton2 = (LinearLayout) root.findViewById(R.id.confirmBtn2);
        doTextView = (AlleTextView) root.findViewById(R.id.doText);
        doTitleText = (AlleTextView) root.findViewById(R.id.doTitle);
        morePicIcon = (ImageView) root.findViewById(R.id.morePic);
        newTextView = (AlleTextView) root.findViewById(R.id.newText);
        btnLayout = (LinearLayout) root.findViewById(R.id.btnLayout);
        btnIcon = (ImageView) root.findViewById(R.id.btnIcon);
        btnTextView = (AlleTextView) root.findViewById(R.id.btnText);
        hpgTitleView = (AlleTextView) root.findViewById(R.id.hpg_title);
        openDrawerIcon = (ImageView) root.findViewById(R.id.openDrawer);
        doSwitchIcon = (ImageView) root.findViewById(R.id.doSwitch);
        doScanIcon = (ImageView) root.findViewById(R.id.doScan);
        accountSettingButton = (LinearLayout) root.findViewById(R.id.accSetBtn);
        manageButton = (LinearLayout) root.findViewById(R.id.manageBtn);
        downloadIcon = (ImageView) root.findViewById(R.id.downloadBtn);
        contentImage = (ImageView) root.findViewById(R.id.imageView);
        settingIcon = (ImageView) root.findViewById(R.id.settingPic);
    }

    /**
     * Sets click listeners for all toolbar buttons.
     */
    private void setListeners() {
        // Every handler asks appSession.isRapidClick() first and drops the tap when it reports
        // true; otherwise the back icon hands control to the host through onCancel.
        doBackIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appSession.isRapidClick())
                    return;
                toolbarHost.onCancel();
            }
        });

        // The menu icon, the menu text and the menu list icon all call onConfirm, so the host
        // cannot tell which of them was tapped.
        doMenuIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appSession.isRapidClick())
                    return;
                toolbarHost.onConfirm();
            }
        });
        doMenuTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appSession.isRapidClick())
                    return;

                toolbarHost.onConfirm();
            }
        });
        doMenuListIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appSession.isRapidClick())
                    return;

                toolbarHost.onConfirm();
            }
        });
        // The default question-icon handler calls itemActionHost, which onAttach sets only for
        // codes 7, 8 and 9; code 81 also shows this icon but replaces the handler with one that
        // calls onReset2.
        doQuestionIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appSession.isRapidClick())
                    return;

                itemActionHost.onClear();
            }
        });
        doTitleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appSession.isRapidClick())
                    return;

                // pageHost is set for codes 27 and 31, the codes that show doTitleText.
                pageHost.onRefresh();
            }
        });
        // Most content buttons from here on call onConfirm. The host tells them apart only by the
        // code it built the toolbar with, since each code shows just one or two of them.
        newButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appSession.isRapidClick())
                    return;

                toolbarHost.onConfirm();
            }
        });
        // saveButton is shown by codes 6 and 61; saveButton2 and saveButton3 below have their own
        // codes but end in the same onConfirm call.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appSession.isRapidClick())
                    return;

                toolbarHost.onConfirm();
            }
        });
        saveButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appSession.isRapidClick())
                    return;

                toolbarHost.onConfirm();
            }
        });
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appSession.isRapidClick())
                    return;

                toolbarHost.onConfirm();
            }
        });
        // sendButton is shown by codes 14 and 22; code 22 also relabels it through sendTextView.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appSession.isRapidClick())
                    return;

                toolbarHost.onConfirm();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appSession.isRapidClick())
                    return;

                toolbarHost.onConfirm();
            }
        });
        sendButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appSession.isRapidClick())
                    return;

                toolbarHost.onConfirm();
            }
        });
        saveButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appSession.isRapidClick())
                    return;

                toolbarHost.onConfirm();
            }
        });
        manageButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appSession.isRapidClick())
                    return;

                toolbarHost.onConfirm();
            }
        });
        // The more, pencil, QR code, clock, eye, health password and switch controls call onReset2
        // instead. This is what lets codes such as 20 and 192 show more beside another button
        // while routing the two to different callbacks.
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appSession.isRapidClick())
                    return;

                toolbarHost.onReset2();
            }
        });
        // The default search handler calls onConfirm; codes 114, 115, 402, 1151 and 1200 replace
        // it with one that calls onReset2.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appSession.isRapidClick())
                    return;

                toolbarHost.onConfirm();
            }
        });
        // Code 25 shows the pencil (onReset2) to the left of the add button (onConfirm).
        pencilButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appSession.isRapidClick())
                    return;

                toolbarHost.onReset2();
            }
        });
        // Shown only by code 251, which hides the pencil and add buttons in its place.
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appSession.isRapidClick())
                    return;

                toolbarHost.onConfirm();
            }
        });
        // The QR code button is shown by codes 32 and 321.
        showQrCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appSession.isRapidClick())
                    return;

                toolbarHost.onReset2();
            }
        });
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appSession.isRapidClick())
                    return;

                toolbarHost.onConfirm();
            }
        });
        // The default setting handler calls onConfirm. Codes 34, 412, 603, 613 and 614 replace it
        // with onReset2, while codes 24, 27, 321 and 413 keep onConfirm.
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appSession.isRapidClick())
                    return;

                toolbarHost.onConfirm();
            }
        });
        statButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appSession.isRapidClick())
                    return;

                toolbarHost.onConfirm();
            }
        });
        // Shown by code 332, to the left of the stat button (onConfirm).
        clockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appSession.isRapidClick())
                    return;

                toolbarHost.onReset2();
            }
        });
        excelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appSession.isRapidClick())
                    return;

                toolbarHost.onConfirm();
            }
        });
        clothesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appSession.isRapidClick())
                    return;

                toolbarHost.onConfirm();
            }
        });
        // Shown by codes 421 and 422 next to the menu text, which calls onConfirm.
        eyeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appSession.isRapidClick())
                    return;

                toolbarHost.onReset2();
            }
        });
        // Shown by code 331, to the left of the stat button.
        healthPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appSession.isRapidClick())
                    return;

                toolbarHost.onReset2();
            }
        });
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appSession.isRapidClick())
                    return;

                toolbarHost.onConfirm();
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appSession.isRapidClick())
                    return;

                toolbarHost.onConfirm();
            }
        });
        confirmButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appSession.isRapidClick())
                    return;

                toolbarHost.onConfirm();
            }
        });
        plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appSession.isRapidClick())
                    return;

                toolbarHost.onConfirm();
            }
        });
        // doTextView is shown by code 28; its label comes from setDoText.
        doTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appSession.isRapidClick())
                    return;

                toolbarHost.onConfirm();
            }
        });
        // The generic icon-and-text button that many codes restyle, such as 36, 40, 81, 401 and
        // 611. No case replaces this handler, so every one of those variants calls onConfirm.
        btnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appSession.isRapidClick())
                    return;

                toolbarHost.onConfirm();
            }
        });
        // The drawer icon calls onCancel, the same callback as the back icon.
        openDrawerIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appSession.isRapidClick())
                    return;

                toolbarHost.onCancel();
            }
        });
        // The switch icon calls onReset2 and the scan icon calls onConfirm; codes 200 and 201 hide
        // the scan icon, and code 201 also hides the switch icon.
        doSwitchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appSession.isRapidClick())
                    return;
                toolbarHost.onReset2();
            }
        });
        doScanIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appSession.isRapidClick())
                    return;
                toolbarHost.onConfirm();
            }
        });
        // manageButton is shown only by code 181, which is separate from manageButton2 used by
        // code 18.
        manageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appSession.isRapidClick())
                    return;
                toolbarHost.onConfirm();
            }
        });
        // The navigation index is set to 1 before onReset2, so the host can read the new index
        // while handling the callback. Code 604 shows a magnifier image in this view, but taps
        // still take this path.
        downloadIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appSession.isRapidClick())
                    return;
                SchoolApp.getInstance().setNavIndex(1);
                toolbarHost.onReset2();
            }
        });
        // Returning false reports the long press as not handled, so the title's normal long-press
        // handling still runs.
        titleTextView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });
    }

    /**
     * The bar colour comes from AccountRepository.getRoleColor(), which returns an int colour
     * despite its name. Needs context, which is set only in onAttach.
     */
    private void applyTopBackground() {
        // Only topLayout gets the role colour; codes 600 to 604 and the fixed-title check in
        // onCreateView paint normalLayout, which is a separate view.
        int countryColor = AccountRepository.getInstance(context).getRoleColor();
        topLayout.setBackgroundColor(countryColor);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Only a host that implements ActionListener gets past this check; any other context ends
        // in the RuntimeException below, with none of the host fields set.
        if (context instanceof ActionListener) {
            this.context = context;
            toolbarHost = (ActionListener) context;
            appSession = SchoolApp.getInstance();
            // getArguments() returns the arguments Bundle, so the icon code is read here before the views are
            // created. It decides which extra host interfaces the activity has to implement.
            int showBtn = getArguments().getInt("showicon", 0);
            showIcon = showBtn;
            // These casts throw ClassCastException when the host does not implement the extra
            // interface. A missing ClearListener for code 7, 8 or 9 therefore fails at attach time
            // rather than at the first question-icon tap.
            if (showBtn == 7 || showBtn == 8 || showBtn == 9) {
                itemActionHost = (ClearListener) context;
            }
            // Codes 27 and 31 show doTitleText, and its click calls pageHost.onRefresh(). In these
            // modes the host must also implement RefreshListener. For every other code pageHost
            // stays null.
            if (showBtn == 27 || showBtn == 31) {
                pageHost = (RefreshListener) context;
            }
        } else
            throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
    }

    /**
     * Copies the factory arguments into fields. onCreate runs before onCreateView, which reads them to
     * build the toolbar.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onAttach has already read showicon; it is read again here together with the other
        // arguments, and the result is the same.
        title = getArguments().getString("title");
        showIcon = getArguments().getInt("showicon", 0);
        customMode = getArguments().getBoolean("customMode", false);
        backImage = getArguments().getInt("doBackImg", 0);
        // A missing or zero back image becomes the chevron. For example, newCustomInstance(t, 0,
        // m) leaves backImage at icon_chevron_left.
        if (backImage == 0) {
            backImage = R.drawable.icon_chevron_left;
        }
        // The text factory stores no doMenuImg, so menuImage reads 0 for it. newInstance stores
        // neither key, but customMode is then false, so these two values are never used.
        menuImage = getArguments().getInt("doMenuImg", 0);
        menuText = getArguments().getString("doMenuStr");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base result is ignored and the inflated modeltop view is returned. attachToRoot is
        // false because the fragment manager adds the returned view to container itself.
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.modeltop, container, false);

        // bindViews must run first, since every later step dereferences the bound fields.
        // setListeners must run before applyShowIcon because several codes install their own
        // handler on the same view, and setOnClickListener keeps only the last one.
        bindViews(rootView);
        applyTopBackground();

        setListeners();

        applyShowIcon(showIcon);

        // Both title views receive the same text; which one shows depends on whether the code
        // switched to the home page layout.
        titleTextView.setText(title);

        hpgTitleView.setText(title);

        // This runs after applyShowIcon, which did nothing for code -1, so these are the only
        // visibility changes made in custom mode. The white colour filter tints the back image
        // white whatever colours the drawable has.
        if (customMode) {
            doBackIcon.setImageResource(backImage);
            doBackIcon.setColorFilter(Color.WHITE);
            doBackIcon.setVisibility(View.VISIBLE);
            if (menuImage != 0) {
                doMenuIcon.setImageResource(menuImage);
                doMenuIcon.setVisibility(View.VISIBLE);
            }
            // jsoup's StringUtil.isBlank is true for null and for whitespace-only text, so a label
            // of "  " leaves the menu text hidden.
            if (!StringUtil.isBlank(menuText)) {
                doMenuTextView.setText(menuText);
                doMenuTextView.setVisibility(View.VISIBLE);
            }
        }

        // Code 7777 calls onReset2 on the host before the view has been returned, so the host must
        // be able to handle it during view creation. Because of the else, the title check runs
        // only for other codes; there it comes after applyShowIcon and replaces any normalLayout
        // colour set by codes 600 to 604.
        if (showIcon == 7777) {
            toolbarHost.onReset2();
        } else if (title.equals("統購維修")) {
            normalLayout.setBackgroundColor(Color.parseColor("#000000"));
        }

        return rootView;
    }

    /**
     * onDetach drops the host reference. A click that arrives after this and passes the rapid-click
     * check would call a method on null.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        toolbarHost = null;
    }

    public void setButtonText(String btnText) {
        // This labels btnLayout, the generic button shown by codes such as 36, 40 and 401. Call it
        // only after onCreateView has bound the view.
        btnTextView.setText(btnText);
    }

    public void setDoText(String doText) {
        // This labels the action text that only code 28 shows. Call it after onCreateView.
        doTextView.setText(doText);
    }

    /**
     * Binds the toolbar layout and click listeners based on the show-icon config value.
     */
    public void applyShowIcon(int showBtn) {
        // Each case only shows or hides views, sets images and labels, edits layout rules and
        // sometimes replaces click handlers. Nothing resets what an earlier call changed, and a
        // code with no case changes nothing. Every code shows doBackIcon except 2, 9, 200 and 201.
        switch (showBtn) {
            case 2:
                // Home page layout.
                homepageLayout.setVisibility(View.VISIBLE);
                // Hiding normalLayout hides every view inside it; the title here appears through
                // hpgTitleView, which onCreateView fills with the same text.
                normalLayout.setVisibility(View.GONE);
                break;
            case 62:
                // Back icon plus saveButton3, which calls onConfirm.
                this.doBackIcon.setVisibility(View.VISIBLE);
                saveButton3.setVisibility(View.VISIBLE);
                break;
            case 112:
                // Codes 112 and 113 show the same new button and differ only in its label: 112
                // sets a fixed text, while 113 clears it so only the button's other content
                // remains.
                this.doBackIcon.setVisibility(View.VISIBLE);
                newButton.setVisibility(View.VISIBLE);
                newTextView.setText("提問");
                break;
            case 113:
                this.doBackIcon.setVisibility(View.VISIBLE);
                newButton.setVisibility(View.VISIBLE);
                newTextView.setText("");
                break;
            case 32:
                // QR code button at the parent's right, setting button hidden: modeltop chains
                // the buttons from the right, so the QR code button takes the hidden one's place
                // (a parent-right rule would stretch its own group over the title).
                this.doBackIcon.setVisibility(View.VISIBLE);
                settingButton.setVisibility(View.GONE);
                showQrCodeButton.setVisibility(View.VISIBLE);
                // The getLayoutParams casts below assume each button sits inside a RelativeLayout.
                // Changes to LayoutParams made while building the view take effect on the first
                // layout pass.
                break;
            case 321:
                // QR code button left of the setting button.
                this.doBackIcon.setVisibility(View.VISIBLE);
                settingButton.setVisibility(View.VISIBLE);
                showQrCodeButton.setVisibility(View.VISIBLE);
                // removeRule drops the QR button's anchor to the parent's right edge, and LEFT_OF
                // settingBtn places it directly left of the setting button. rightMargin 0 removes
                // any right margin from the layout so the two sit together. Several later cases
                // repeat this same three-step move.
                RelativeLayout.LayoutParams showQrCodeBtnParams1 = (RelativeLayout.LayoutParams) showQrCodeButton.getLayoutParams();
                showQrCodeBtnParams1.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                showQrCodeBtnParams1.addRule(RelativeLayout.LEFT_OF, R.id.settingBtn);
                showQrCodeBtnParams1.rightMargin = 0;
                break;
            case 19:
                // Back icon plus the more button with its layout image; code 191 swaps that image.
                this.doBackIcon.setVisibility(View.VISIBLE);
                moreButton.setVisibility(View.VISIBLE);
                break;
            case 421:
                // Eye icon left of the menu text.
                this.doBackIcon.setVisibility(View.VISIBLE);
                doMenuTextView.setVisibility(View.VISIBLE);
                doMenuTextView.setText("說明");
                eyeIcon.setVisibility(View.VISIBLE);
                eyeIcon.setImageResource(R.drawable.icon_eye_w2);
                RelativeLayout.LayoutParams eyeBtnParams = (RelativeLayout.LayoutParams) eyeIcon.getLayoutParams();
                eyeBtnParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                eyeBtnParams.addRule(RelativeLayout.LEFT_OF, R.id.doMenuText);
                eyeBtnParams.rightMargin = 0;
                break;
            case 422:
                // Eye icon left of the menu text.
                this.doBackIcon.setVisibility(View.VISIBLE);
                doMenuTextView.setVisibility(View.VISIBLE);
                doMenuTextView.setText("說明");
                eyeIcon.setVisibility(View.VISIBLE);
                eyeIcon.setImageResource(R.drawable.icon_eye_w3);
                RelativeLayout.LayoutParams eyeBtnParams2 = (RelativeLayout.LayoutParams) eyeIcon.getLayoutParams();
                eyeBtnParams2.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                eyeBtnParams2.addRule(RelativeLayout.LEFT_OF, R.id.doMenuText);
                eyeBtnParams2.rightMargin = 0;
                break;
            case 423:
                // Clear text in the menu, eye icon hidden.
                this.doBackIcon.setVisibility(View.VISIBLE);
                doMenuTextView.setVisibility(View.VISIBLE);
                doMenuTextView.setText("清除");
                eyeIcon.setVisibility(View.GONE);
                break;
            case 424:
                //back only
                this.doBackIcon.setVisibility(View.VISIBLE);
                doMenuTextView.setVisibility(View.GONE);
                eyeIcon.setVisibility(View.GONE);
                break;
            case 114:
                // The search button moves left of the new button, and its handler becomes onReset2
                // so the two buttons reach different callbacks; the new button keeps onConfirm.
                this.doBackIcon.setVisibility(View.VISIBLE);
                newButton.setVisibility(View.VISIBLE);
                newTextView.setText("");
                searchButton.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams searchBtnParams = (RelativeLayout.LayoutParams) searchButton.getLayoutParams();
                searchBtnParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                searchBtnParams.addRule(RelativeLayout.LEFT_OF, R.id.newBtn);
                searchBtnParams.rightMargin = 0;
                searchButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (appSession.isRapidClick())
                            return;
                        toolbarHost.onReset2();
                    }
                });
                break;
            case 115:
                // Search alone, with its handler replaced so it calls onReset2 instead of the
                // default onConfirm; compare code 21, which keeps onConfirm.
                this.doBackIcon.setVisibility(View.VISIBLE);
                searchButton.setVisibility(View.VISIBLE);
                searchButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (appSession.isRapidClick())
                            return;
                        toolbarHost.onReset2();
                    }
                });
                break;
            case 5:
                // Codes 5 and 11 do the same thing here.
                this.doBackIcon.setVisibility(View.VISIBLE);
                newButton.setVisibility(View.VISIBLE);
                break;
            case 6:
                // Save button.
                this.doBackIcon.setVisibility(View.VISIBLE);
                saveButton.setVisibility(View.VISIBLE);
                break;
            case 61:
                // Does the same as code 6.
                this.doBackIcon.setVisibility(View.VISIBLE);
                saveButton.setVisibility(View.VISIBLE);
                break;
            case 11:
                // New button.
                this.doBackIcon.setVisibility(View.VISIBLE);
                newButton.setVisibility(View.VISIBLE);
                break;
            case 12:
                // Edit button.
                this.doBackIcon.setVisibility(View.VISIBLE);
                editButton.setVisibility(View.VISIBLE);
                break;
            case 13:
                // Edit button without its text.
                this.doBackIcon.setVisibility(View.VISIBLE);
                editButton.setVisibility(View.VISIBLE);
                editBtnTextView.setVisibility(View.GONE);
                break;
            case 14:
                // Send button.
                this.doBackIcon.setVisibility(View.VISIBLE);
                sendButton.setVisibility(View.VISIBLE);
                break;
            case 15:
                // Confirm button.
                this.doBackIcon.setVisibility(View.VISIBLE);
                confirmButton.setVisibility(View.VISIBLE);
                break;
            case 16:
                // Second send button.
                this.doBackIcon.setVisibility(View.VISIBLE);
                sendButton2.setVisibility(View.VISIBLE);
                break;
            case 17:
                // Second save button.
                this.doBackIcon.setVisibility(View.VISIBLE);
                saveButton2.setVisibility(View.VISIBLE);
                break;
            case 18:
                // Manage button.
                this.doBackIcon.setVisibility(View.VISIBLE);
                manageButton2.setVisibility(View.VISIBLE);
                break;
            case 20:
                // More button left of the new button.
                this.doBackIcon.setVisibility(View.VISIBLE);
                moreButton.setVisibility(View.VISIBLE);
                newButton.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams moreBtnParams = (RelativeLayout.LayoutParams) moreButton.getLayoutParams();
                moreBtnParams.addRule(RelativeLayout.LEFT_OF, R.id.newBtn);
                moreBtnParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                break;
            case 21:
                // Search button.
                this.doBackIcon.setVisibility(View.VISIBLE);
                searchButton.setVisibility(View.VISIBLE);
                break;
            case 22:
                // Send button with its own text.
                this.doBackIcon.setVisibility(View.VISIBLE);
                sendButton.setVisibility(View.VISIBLE);
                sendTextView.setText("送審");
                break;
            case 23:
                // Copy button.
                this.doBackIcon.setVisibility(View.VISIBLE);
                copyButton.setVisibility(View.VISIBLE);
                break;
            case 24:
                // Setting button.
                this.doBackIcon.setVisibility(View.VISIBLE);
                settingButton.setVisibility(View.VISIBLE);
                break;
            case 25:
                // Pencil button left of the add button.
                this.doBackIcon.setVisibility(View.VISIBLE);
                pencilButton.setVisibility(View.VISIBLE);
                addButton.setVisibility(View.VISIBLE);
                selectAllButton.setVisibility(View.GONE);
                RelativeLayout.LayoutParams pencilBtnParams = (RelativeLayout.LayoutParams) pencilButton.getLayoutParams();
                pencilBtnParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                pencilBtnParams.addRule(RelativeLayout.LEFT_OF, R.id.addBtn);
                pencilBtnParams.rightMargin = 0;
                break;
            case 251:
                // Select-all button instead of the pencil and add buttons.
                this.doBackIcon.setVisibility(View.VISIBLE);
                pencilButton.setVisibility(View.GONE);
                addButton.setVisibility(View.GONE);
                selectAllButton.setVisibility(View.VISIBLE);
                break;

            case 26:
                // Delete button.
                this.doBackIcon.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.VISIBLE);
                break;
            case 27:
                // Setting button and title action text.
                this.doBackIcon.setVisibility(View.VISIBLE);
                settingButton.setVisibility(View.VISIBLE);
                doTitleText.setVisibility(View.VISIBLE);
                break;
            case 28:
                // Action text.
                this.doBackIcon.setVisibility(View.VISIBLE);
                doTextView.setVisibility(View.VISIBLE);
                break;
            case 201:
                // Home page layout without switch and scan icons.
                homepageLayout.setVisibility(View.VISIBLE);
                normalLayout.setVisibility(View.GONE);
                doSwitchIcon.setVisibility(View.GONE);
                doScanIcon.setVisibility(View.GONE);
                break;
            case 191:
                // More button with the vertical icon.
                this.doBackIcon.setVisibility(View.VISIBLE);
                moreButton.setVisibility(View.VISIBLE);
                morePicIcon.setImageResource(R.drawable.icon_vertical_more);
                break;
            case 192:
                // Search button left of the more button.
                this.doBackIcon.setVisibility(View.VISIBLE);
                moreButton.setVisibility(View.VISIBLE);
                morePicIcon.setImageResource(R.drawable.icon_vertical_more);
                searchButton.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams searchBtnParams2 = (RelativeLayout.LayoutParams) searchButton.getLayoutParams();
                searchBtnParams2.addRule(RelativeLayout.LEFT_OF, R.id.moreBtn);
                searchBtnParams2.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                searchBtnParams2.rightMargin = 0;
                break;
            case 81:
                // Register text button with the question icon left of it.
                this.doBackIcon.setVisibility(View.VISIBLE);
                doMenuListIcon.setVisibility(View.GONE);
                doQuestionIcon.setVisibility(View.VISIBLE);
                btnLayout.setVisibility(View.VISIBLE);
                btnIcon.setVisibility(View.GONE);
                btnTextView.setText("註冊");
                RelativeLayout.LayoutParams question = (RelativeLayout.LayoutParams) titleTextView.getLayoutParams();
                question.addRule(RelativeLayout.LEFT_OF, R.id.doQuestion);
                RelativeLayout.LayoutParams questionRight = (RelativeLayout.LayoutParams) doQuestionIcon.getLayoutParams();
                questionRight.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                questionRight.addRule(RelativeLayout.LEFT_OF, R.id.btnLayout);
                // The gap comes from DensityUtil.dpToPx(8.0F, context), and the int cast truncates
                // it, so a result of 10.5 becomes a 10 px margin.
                questionRight.rightMargin = (int) (DensityUtil.dpToPx(8.0F, context));
                // This replaces the default onClear handler, so code 81 does not need a
                // ClearListener host; onAttach does not require one for this code.
                doQuestionIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (appSession.isRapidClick())
                            return;
                        toolbarHost.onReset2();
                    }
                });
                break;
            case 8:
                // Question icon, title left of it.
                this.doBackIcon.setVisibility(View.VISIBLE);
                doMenuListIcon.setVisibility(View.GONE);
                doQuestionIcon.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams question2 = (RelativeLayout.LayoutParams) titleTextView.getLayoutParams();
                question2.addRule(RelativeLayout.LEFT_OF, R.id.doQuestion);
                break;
            case 7:
                // Question icon, title left of it.
                this.doBackIcon.setVisibility(View.VISIBLE);
                doMenuListIcon.setVisibility(View.GONE);
                doQuestionIcon.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams question3 = (RelativeLayout.LayoutParams) titleTextView.getLayoutParams();
                question3.addRule(RelativeLayout.LEFT_OF, R.id.doQuestion);
                break;
            case 9:
                // Logout icon with the question icon left of it.
                doMenuListIcon.setVisibility(View.VISIBLE);
                doMenuListIcon.setImageResource(R.drawable.icon_logout);
                doQuestionIcon.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams question4 = (RelativeLayout.LayoutParams) titleTextView.getLayoutParams();
                question4.addRule(RelativeLayout.LEFT_OF, R.id.doQuestion);

                RelativeLayout.LayoutParams questionRight4 = (RelativeLayout.LayoutParams) doQuestionIcon.getLayoutParams();
                questionRight4.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                questionRight4.addRule(RelativeLayout.LEFT_OF, R.id.doMenuList);
                break;

            case 163:
                // Second send button with its own text.
                this.doBackIcon.setVisibility(View.VISIBLE);
                sendButton2.setVisibility(View.VISIBLE);
                sendTextView2.setText("新增");
                break;
            case 162:
                // Second send button with its own text.
                this.doBackIcon.setVisibility(View.VISIBLE);
                sendButton2.setVisibility(View.VISIBLE);
                sendTextView2.setText("發佈");
                break;
            case 164:
                // Second send button with its own text.
                this.doBackIcon.setVisibility(View.VISIBLE);
                sendButton2.setVisibility(View.VISIBLE);
                sendTextView2.setText("核可");
                break;
            case 165:
                // Second send button with its own text.
                this.doBackIcon.setVisibility(View.VISIBLE);
                sendButton2.setVisibility(View.VISIBLE);
                sendTextView2.setText("送交老師審核");
                break;
            case 1:
            case 4:
                // Back button only.
                this.doBackIcon.setVisibility(View.VISIBLE);
                break;
            case 31:
                // Title action text.
                this.doBackIcon.setVisibility(View.VISIBLE);
                doTitleText.setVisibility(View.VISIBLE);
                break;
            case 33:
                // Stat button.
                this.doBackIcon.setVisibility(View.VISIBLE);
                statButton.setVisibility(View.VISIBLE);
                break;
            case 36:
                // Star button.
                this.doBackIcon.setVisibility(View.VISIBLE);
                btnLayout.setVisibility(View.VISIBLE);
                btnIcon.setImageResource(R.drawable.icon_star_outline_white);
                btnTextView.setText("關注頻道");
                break;
            case 37:
                // Star button.
                this.doBackIcon.setVisibility(View.VISIBLE);
                btnLayout.setVisibility(View.VISIBLE);
                btnIcon.setImageResource(R.drawable.icon_star_yellow);
                btnTextView.setText("已關注");
                break;
            case 38:
                // 我要結案 (close case) button.
                this.doBackIcon.setVisibility(View.VISIBLE);
                btnLayout.setVisibility(View.VISIBLE);
                btnIcon.setImageResource(R.drawable.icon_check_w);
                btnTextView.setText("我要結案");
                break;
            case 39:
                // Clothes button.
                this.doBackIcon.setVisibility(View.VISIBLE);
                clothesButton.setVisibility(View.VISIBLE);
                break;
            case 40:
                // A check-icon variant of the generic button with its own label, calling
                // onConfirm.
                this.doBackIcon.setVisibility(View.VISIBLE);
                btnLayout.setVisibility(View.VISIBLE);
                btnIcon.setImageResource(R.drawable.icon_check_w2);
                btnTextView.setText("完成點名");
                break;
            case 35:
                // Excel button.
                this.doBackIcon.setVisibility(View.VISIBLE);
                excelButton.setVisibility(View.VISIBLE);
                break;
            case 29:
                // Plus button.
                this.doBackIcon.setVisibility(View.VISIBLE);
                plusButton.setVisibility(View.VISIBLE);
                break;
            case 30:
                // Second confirm button.
                this.doBackIcon.setVisibility(View.VISIBLE);
                confirmButton2.setVisibility(View.VISIBLE);
                break;
            case 34:
                // Edit button left of the setting button.
                this.doBackIcon.setVisibility(View.VISIBLE);
                settingButton.setVisibility(View.VISIBLE);
                editButton.setVisibility(View.VISIBLE);
                editBtnTextView.setVisibility(View.GONE);
                RelativeLayout.LayoutParams editButtonParams = (RelativeLayout.LayoutParams) titleTextView.getLayoutParams();
                editButtonParams.addRule(RelativeLayout.LEFT_OF, R.id.editBtn);
                RelativeLayout.LayoutParams editBtn34Params = (RelativeLayout.LayoutParams) editButton.getLayoutParams();
                editBtn34Params.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                editBtn34Params.addRule(RelativeLayout.LEFT_OF, R.id.settingBtn);
                editBtn34Params.rightMargin = 0;
                settingButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (appSession.isRapidClick())
                            return;
                        toolbarHost.onReset2();
                    }
                });
                break;
            case 1151:
                // accountSettingButton has no handler in setListeners, so it responds only for
                // codes 1151 and 1200, which set one here.
                this.doBackIcon.setVisibility(View.VISIBLE);
                searchButton.setVisibility(View.VISIBLE);
                accountSettingButton.setVisibility(View.VISIBLE);
                searchButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (appSession.isRapidClick())
                            return;
                        toolbarHost.onReset2();
                    }
                });
                accountSettingButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (appSession.isRapidClick())
                            return;
                        toolbarHost.onConfirm();
                    }
                });
                break;
            case 1200:
                this.doBackIcon.setVisibility(View.VISIBLE);
                searchButton.setVisibility(View.VISIBLE);
                accountSettingButton.setVisibility(View.VISIBLE);
                ((ImageView) searchButton.getChildAt(0)).setImageResource(R.drawable.icon_trachcan2);
                ((ImageView) accountSettingButton.getChildAt(0)).setImageResource(R.drawable.icon_edit_pen);
                searchButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (appSession.isRapidClick())
                            return;
                        toolbarHost.onReset2();
                    }
                });
                accountSettingButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (appSession.isRapidClick())
                            return;
                        toolbarHost.onConfirm();
                    }
                });
                break;
            case 7777:
                // The generic button is shown with no icon and an empty label. onCreateView then
                // calls onReset2 right away for this code.
                this.doBackIcon.setVisibility(View.VISIBLE);
                btnLayout.setVisibility(View.VISIBLE);
                btnIcon.setVisibility(View.GONE);
                btnTextView.setText("");
                break;
            case 411:
                // Edit button left of the download icon.
                this.doBackIcon.setVisibility(View.VISIBLE);
                editButton.setVisibility(View.VISIBLE);
                editBtnTextView.setVisibility(View.GONE);
                downloadIcon.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams editButtonParams2 = (RelativeLayout.LayoutParams) titleTextView.getLayoutParams();
                editButtonParams2.addRule(RelativeLayout.LEFT_OF, R.id.editBtn);
                RelativeLayout.LayoutParams editBtnParams = (RelativeLayout.LayoutParams) editButton.getLayoutParams();
                editBtnParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                editBtnParams.addRule(RelativeLayout.LEFT_OF, R.id.downloadBtn);
                editBtnParams.rightMargin = (int) (DensityUtil.dpToPx(8.0F, context));
                break;
            case 413:
                // Setting button left of the download icon.
                this.doBackIcon.setVisibility(View.VISIBLE);
                downloadIcon.setVisibility(View.VISIBLE);
                settingButton.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams editButtonParams5 = (RelativeLayout.LayoutParams) titleTextView.getLayoutParams();
                editButtonParams5.addRule(RelativeLayout.LEFT_OF, R.id.settingBtn);
                RelativeLayout.LayoutParams editBtnParams5 = (RelativeLayout.LayoutParams) settingButton.getLayoutParams();
                editBtnParams5.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                editBtnParams5.addRule(RelativeLayout.LEFT_OF, R.id.downloadBtn);
                editBtnParams5.rightMargin = (int) (DensityUtil.dpToPx(8.0F, context));
                break;
            case 412:
                // Setting, edit and download, from left to right.
                this.doBackIcon.setVisibility(View.VISIBLE);
                settingButton.setVisibility(View.VISIBLE);
                editButton.setVisibility(View.VISIBLE);
                editBtnTextView.setVisibility(View.GONE);
                downloadIcon.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams editButtonParams3 = (RelativeLayout.LayoutParams) titleTextView.getLayoutParams();
                editButtonParams3.addRule(RelativeLayout.LEFT_OF, R.id.settingBtn);
                RelativeLayout.LayoutParams editBtnParams3 = (RelativeLayout.LayoutParams) settingButton.getLayoutParams();
                editBtnParams3.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                editBtnParams3.addRule(RelativeLayout.LEFT_OF, R.id.editBtn);
                editBtnParams3.rightMargin = 0;

                RelativeLayout.LayoutParams editBtnParams4 = (RelativeLayout.LayoutParams) editButton.getLayoutParams();
                editBtnParams4.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                editBtnParams4.addRule(RelativeLayout.LEFT_OF, R.id.downloadBtn);
                editBtnParams4.rightMargin = (int) (DensityUtil.dpToPx(8.0F, context));
                settingButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (appSession.isRapidClick())
                            return;
                        toolbarHost.onReset2();
                    }
                });
                break;
            case 41:
                // Back icon and the download icon only; the download icon sets the navigation
                // index before onReset2.
                doBackIcon.setVisibility(View.VISIBLE);
                downloadIcon.setVisibility(View.VISIBLE);
                break;
            case 611:
                // Codes 611 and 612 differ only in the notification image on the generic button; a
                // later call with the other code swaps it.
                this.doBackIcon.setVisibility(View.VISIBLE);
                btnLayout.setVisibility(View.VISIBLE);
                btnIcon.setImageResource(R.drawable.icon_notifications);
                btnTextView.setText("");
                break;
            case 612:
                this.doBackIcon.setVisibility(View.VISIBLE);
                btnLayout.setVisibility(View.VISIBLE);
                btnIcon.setImageResource(R.drawable.icon_notifications_empty);
                btnTextView.setText("");
                break;
            case 613:
                // Setting button left of the icon button.
                this.doBackIcon.setVisibility(View.VISIBLE);
                btnLayout.setVisibility(View.VISIBLE);
                btnIcon.setImageResource(R.drawable.icon_scan);
                btnTextView.setText("");
                settingButton.setVisibility(View.VISIBLE);
                settingIcon.setImageResource(R.drawable.icon_notifications);
                RelativeLayout.LayoutParams editButtonParams6 = (RelativeLayout.LayoutParams) titleTextView.getLayoutParams();
                editButtonParams6.addRule(RelativeLayout.LEFT_OF, R.id.settingBtn);
                RelativeLayout.LayoutParams editBtnParams6 = (RelativeLayout.LayoutParams) settingButton.getLayoutParams();
                editBtnParams6.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                editBtnParams6.addRule(RelativeLayout.LEFT_OF, R.id.btnLayout);
                editBtnParams6.rightMargin = (int) (DensityUtil.dpToPx(8.0F, context));

                settingButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (appSession.isRapidClick())
                            return;
                        toolbarHost.onReset2();
                    }
                });
                break;
            case 614:
                // Setting button left of the icon button.
                this.doBackIcon.setVisibility(View.VISIBLE);
                btnLayout.setVisibility(View.VISIBLE);
                btnIcon.setImageResource(R.drawable.icon_notifications_empty);
                btnTextView.setText("");
                settingButton.setVisibility(View.VISIBLE);
                settingIcon.setImageResource(R.drawable.icon_setting_w3);
                RelativeLayout.LayoutParams editButtonParams7 = (RelativeLayout.LayoutParams) titleTextView.getLayoutParams();
                editButtonParams7.addRule(RelativeLayout.LEFT_OF, R.id.settingBtn);
                RelativeLayout.LayoutParams editBtnParams7 = (RelativeLayout.LayoutParams) settingButton.getLayoutParams();
                editBtnParams7.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                editBtnParams7.addRule(RelativeLayout.LEFT_OF, R.id.btnLayout);
                editBtnParams7.rightMargin = (int) (DensityUtil.dpToPx(8.0F, context));

                settingButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (appSession.isRapidClick())
                            return;
                        toolbarHost.onReset2();
                    }
                });
                break;
            case 601:
                // Scan icon button on a dark background.
                this.doBackIcon.setVisibility(View.VISIBLE);
                btnLayout.setVisibility(View.VISIBLE);
                btnIcon.setImageResource(R.drawable.icon_scan);
                btnTextView.setText("");
                normalLayout.setBackgroundColor(Color.parseColor("#415072"));
                break;
            case 602:
                // Magnifier icon button on a dark background.
                this.doBackIcon.setVisibility(View.VISIBLE);
                btnLayout.setVisibility(View.VISIBLE);
                btnIcon.setImageResource(R.drawable.icon_magnifier_white);
                btnTextView.setText("");
                normalLayout.setBackgroundColor(Color.parseColor("#415072"));
                break;
            case 604:
                this.doBackIcon.setVisibility(View.VISIBLE);
                // The download view carries a magnifier image and sits 8 dp left of the generic
                // button, and the title is limited to its left. Taps on it still set the
                // navigation index and call onReset2.
                btnLayout.setVisibility(View.VISIBLE);
                btnIcon.setImageResource(R.drawable.icon_bo_and_lend_text);
                btnTextView.setText("");
                downloadIcon.setVisibility(View.VISIBLE);
                downloadIcon.setImageResource(R.drawable.icon_magnifier_white);
                RelativeLayout.LayoutParams editButtonParams8 = (RelativeLayout.LayoutParams) titleTextView.getLayoutParams();
                editButtonParams8.addRule(RelativeLayout.LEFT_OF, R.id.downloadBtn);
                RelativeLayout.LayoutParams editBtnParams8 = (RelativeLayout.LayoutParams) downloadIcon.getLayoutParams();
                editBtnParams8.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                editBtnParams8.addRule(RelativeLayout.LEFT_OF, R.id.btnLayout);
                editBtnParams8.rightMargin = (int) (DensityUtil.dpToPx(8.0F, context));
                normalLayout.setBackgroundColor(Color.parseColor("#415072"));
                break;
            case 181:
                // Manage button.
                this.doBackIcon.setVisibility(View.VISIBLE);
                manageButton.setVisibility(View.VISIBLE);
                break;
            case 402:
                // Search button left of the menu icon button.
                this.doBackIcon.setVisibility(View.VISIBLE);
                searchButton.setVisibility(View.VISIBLE);
                searchButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (appSession.isRapidClick())
                            return;
                        toolbarHost.onReset2();
                    }
                });
                btnLayout.setVisibility(View.VISIBLE);
                btnIcon.setImageResource(R.drawable.icon_3bar);
                btnTextView.setText("");
                RelativeLayout.LayoutParams searchBtnParams3 = (RelativeLayout.LayoutParams) searchButton.getLayoutParams();
                searchBtnParams3.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                searchBtnParams3.addRule(RelativeLayout.LEFT_OF, R.id.btnLayout);
                searchBtnParams3.rightMargin = 0;
                break;
            case 401:
                // Menu icon button.
                this.doBackIcon.setVisibility(View.VISIBLE);
                btnLayout.setVisibility(View.VISIBLE);
                btnIcon.setImageResource(R.drawable.icon_3bar);
                btnTextView.setText("");
                break;
            case 331:
                // Health password button left of the stat button.
                this.doBackIcon.setVisibility(View.VISIBLE);
                statButton.setVisibility(View.VISIBLE);
                healthPasswordButton.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams healthPasswordBtnParams = (RelativeLayout.LayoutParams) healthPasswordButton.getLayoutParams();
                healthPasswordBtnParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                healthPasswordBtnParams.addRule(RelativeLayout.LEFT_OF, R.id.statBtn);
                healthPasswordBtnParams.rightMargin = 0;
                break;
            case 332:
                // The clock button (onReset2) sits directly left of the stat button (onConfirm).
                this.doBackIcon.setVisibility(View.VISIBLE);
                statButton.setVisibility(View.VISIBLE);
                clockButton.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams clockBtnParams = (RelativeLayout.LayoutParams) clockButton.getLayoutParams();
                clockBtnParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                clockBtnParams.addRule(RelativeLayout.LEFT_OF, R.id.statBtn);
                clockBtnParams.rightMargin = 0;
                break;
            case 600:
                // Back icon only, with normalLayout painted the same fixed colour as 601 to 604.
                this.doBackIcon.setVisibility(View.VISIBLE);
                normalLayout.setBackgroundColor(Color.parseColor("#415072"));
                break;
            case 603:
                // Like 614 but with the scan image on the generic button and the fixed dark colour
                // behind the bar; the setting button calls onReset2 and sits 8 dp left of the
                // generic button.
                this.doBackIcon.setVisibility(View.VISIBLE);
                btnLayout.setVisibility(View.VISIBLE);
                btnIcon.setImageResource(R.drawable.icon_scan);
                btnTextView.setText("");
                settingButton.setVisibility(View.VISIBLE);
                settingIcon.setImageResource(R.drawable.icon_setting_w3);
                normalLayout.setBackgroundColor(Color.parseColor("#415072"));
                RelativeLayout.LayoutParams editButtonParams9 = (RelativeLayout.LayoutParams) titleTextView.getLayoutParams();
                editButtonParams9.addRule(RelativeLayout.LEFT_OF, R.id.settingBtn);
                RelativeLayout.LayoutParams editBtnParams2 = (RelativeLayout.LayoutParams) settingButton.getLayoutParams();
                editBtnParams2.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                editBtnParams2.addRule(RelativeLayout.LEFT_OF, R.id.btnLayout);
                editBtnParams2.rightMargin = (int) (DensityUtil.dpToPx(8.0F, context));

                settingButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (appSession.isRapidClick())
                            return;
                        toolbarHost.onReset2();
                    }
                });
                break;
            case 200:
                // Home page layout, switch icon at the parent's right.
                homepageLayout.setVisibility(View.VISIBLE);
                normalLayout.setVisibility(View.GONE);
                doScanIcon.setVisibility(View.GONE);
                RelativeLayout.LayoutParams rParams = (RelativeLayout.LayoutParams) doSwitchIcon.getLayoutParams();
                // The one-argument addRule sets ALIGN_PARENT_RIGHT to true; with the scan icon
                // hidden, the switch icon takes the right edge.
                rParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                break;
            case 3:
                // back//list menu
                this.doBackIcon.setVisibility(View.VISIBLE);
                doMenuListIcon.setVisibility(View.VISIBLE);
                break;
        }
    }

    public void setMenuText(String btnText) {
        // This overwrites any label set by codes 421 to 423 or by the text factory without
        // changing visibility, so the text only appears for a code or mode that made the view
        // visible.
        doMenuTextView.setText(btnText);
    }


    public void setTitleText(String titleStr) {
        // Updates only the normal-layout title; hpgTitleView keeps the title given at creation.
        titleTextView.setText(titleStr);
    }

    public void setTopLayoutVisibility(int visibility) {
        // Takes View.VISIBLE, View.INVISIBLE or View.GONE and applies it to topLayout, the view
        // painted with the role colour.
        topLayout.setVisibility(visibility);
    }
}
