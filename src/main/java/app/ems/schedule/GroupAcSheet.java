/*
 * Shows a full-height bottom sheet for sending one air-conditioner command to a group. Clicks on
 * the power, mode, temperature and fan buttons only change four fields and the matching button
 * highlighting. The send card turns those fields into a JSON object, hands it to the host
 * EmsGroupListActivity through sendGroupControl, then dismisses the sheet. getInstance hands out
 * one shared object, so when it is used the fields survive between shows and onCreateView
 * reapplies them to the freshly inflated views. The "title" argument must be set before the sheet
 * is shown.
 */
package app.ems.schedule;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import org.json.JSONObject;

import app.util.DensityUtil;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.ems.EmsGroupListActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class GroupAcSheet extends BottomSheetDialogFragment {
    /**
     * Created lazily by getInstance and never reassigned in this class, so each call after the
     * first returns the same sheet with its last settings.
     */
    public static GroupAcSheet instance = null;
    private LinearLayout titleLayout;
    private ImageView closeIcon;
    private LinearLayout speedLayout, tempLayout, modeLayout;
    private AlleTextView titleText, powerOffBtn, powerOnBtn;
    private AlleTextView tempText;
    private AlleTextView fanBtn, coolBtn, heatBtn, dryBtn, autoBtn;
    private AlleTextView fanLowBtn, fanMidBtn, fanHighBtn, fanAutoBtn;
    private ImageView turnDownBtn, turnUpBtn;
    private CardView sendCardView;
    /**
     * Temperature in °C; the plus and minus buttons keep it within 20 to 30.
     */
    private int temperature = 28;
    /**
     * Mode code as mapped by the send handler: 0 COOL, 1 DRY, 2 FAN, 3 AUTO, 4 HEAT; it starts in
     * FAN.
     */
    private int mode=2;

    /**
     * 0 means off and 1 means on; it starts off, so the mode, temperature and speed rows start
     * hidden.
     */
    private int power_state = 0;
    /**
     * Fan code as wired to the buttons: 1 low, 2 mid, 3 high, 0 auto; it starts at low.
     */
    private int fan_speed = 1;

    public synchronized static GroupAcSheet getInstance() {
        if (instance == null) {
            instance = new GroupAcSheet();
        }
        return instance;
    }

    /**
     * Stores the code, sets all four fan buttons to unselected with dark text, then highlights the
     * one matching the code; a code outside 0 to 3 is still stored but leaves no button
     * highlighted.
     */
    private void applyFanSpeed(int speed) {
        fan_speed = speed;

        fanLowBtn.setSelected(false);
        fanMidBtn.setSelected(false);
        fanHighBtn.setSelected(false);
        fanAutoBtn.setSelected(false);

        fanLowBtn.setTextColor(Color.parseColor("#1a1a1a"));
        fanMidBtn.setTextColor(Color.parseColor("#1a1a1a"));
        fanHighBtn.setTextColor(Color.parseColor("#1a1a1a"));
        fanAutoBtn.setTextColor(Color.parseColor("#1a1a1a"));

        switch (speed) {
            case 1:
                fanLowBtn.setSelected(true);
                fanLowBtn.setTextColor(Color.WHITE);
                break;
            case 2:
                fanMidBtn.setSelected(true);
                fanMidBtn.setTextColor(Color.WHITE);
                break;
            case 3:
                fanHighBtn.setSelected(true);
                fanHighBtn.setTextColor(Color.WHITE);
                break;
            case 0:
                fanAutoBtn.setSelected(true);
                fanAutoBtn.setTextColor(Color.WHITE);
                break;
        }
    }

    /**
     * Must run before setupListeners and the apply methods, which dereference these fields; the
     * close and open buttons are bound as power off and power on.
     */
    private void bindViews(View view) {
        closeIcon = view.findViewById(R.id.iv_close);
        titleLayout = view.findViewById(R.id.titleLayout);
        titleText = view.findViewById(R.id.titleText);
        powerOffBtn = view.findViewById(R.id.closeBtn);
        powerOnBtn = view.findViewById(R.id.openBtn);

        fanBtn = view.findViewById(R.id.fanBtn);
        coolBtn = view.findViewById(R.id.coolBtn);
        heatBtn = view.findViewById(R.id.heatBtn);
        dryBtn = view.findViewById(R.id.dryBtn);
        autoBtn = view.findViewById(R.id.autoBtn);

        tempText = view.findViewById(R.id.tempText);
        fanLowBtn = view.findViewById(R.id.lowBtn);
        fanMidBtn = view.findViewById(R.id.midBtn);
        fanHighBtn = view.findViewById(R.id.highBtn);
        fanAutoBtn = view.findViewById(R.id.autoFanBtn);

        turnDownBtn = view.findViewById(R.id.turnDownBtn);
        turnUpBtn = view.findViewById(R.id.turnUpBtn);

        sendCardView = view.findViewById(R.id.sendCardView);

        speedLayout = view.findViewById(R.id.speedLayout);
        tempLayout = view.findViewById(R.id.tempLayout);
        modeLayout = view.findViewById(R.id.modeLayout);
    }

    private void setupListeners() {
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        powerOffBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyPowerState(0);
            }
        });
        powerOnBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyPowerState(1);
            }
        });
        fanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyMode(2);
            }
        });
        coolBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyMode(0);
            }
        });
        dryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyMode(1);
            }
        });
        autoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyMode(3);
            }
        });
        heatBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyMode(4);
            }
        });

        turnUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In FAN mode the temperature cannot be changed, which matches the grey icons
                // applyMode shows; in other modes it steps up by one to at most 30, e.g. 29
                // becomes 30 and a further press does nothing.
                if( mode==2){
                    return;
                }
                if (temperature < 30) {
                    temperature++;
                    updateTempText();
                }
            }
        });
        turnDownBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same FAN-mode guard; here the lower bound is 20.
                if( mode==2){
                    return;
                }
                if (temperature > 20) {
                    temperature--;
                    updateTempText();
                }
            }
        });

        fanLowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyFanSpeed(1);
            }
        });
        fanMidBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyFanSpeed(2);
            }
        });
        fanHighBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyFanSpeed(3);
            }
        });
        fanAutoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyFanSpeed(0);
            }
        });

        sendCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    // The temperature is sent even in FAN mode or when powered off, and the hidden
                    // rows still contribute their last values. Example: COOL, 26, on, mid speed
                    // gives
                    // {"mode":"COOL","temperature_set":26,"power_state":"1","fan_speed":"2"};
                    // temperature_set is a number while power_state and fan_speed are strings.
                    JSONObject json=new JSONObject();

                    switch(mode){
                        case 0:
                            json.put("mode","COOL");
                            break;
                        case 1:
                            json.put("mode","DRY");
                            break;
                        case 2:
                            json.put("mode","FAN");
                            break;
                        case 3:
                            json.put("mode","AUTO");
                            break;
                        case 4:
                            json.put("mode","HEAT");
                            break;
                    }

                    json.put("temperature_set",temperature);
                    json.put("power_state",String.valueOf(power_state));
                    json.put("fan_speed",String.valueOf(fan_speed));

                    ((EmsGroupListActivity)getActivity()).sendGroupControl(json);
                    // dismiss runs only if sendGroupControl returns without throwing; a failed
                    // cast of the host activity or a failed send is caught below and leaves the
                    // sheet open.
                    dismiss();
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Uses the same reset-then-highlight pattern as applyFanSpeed; the plus and minus icons are
     * reset to blue first so that leaving FAN mode restores them.
     */
    private void applyMode(int mode) {
        this.mode = mode;

        // Reset all mode buttons
        fanBtn.setSelected(false);
        coolBtn.setSelected(false);
        dryBtn.setSelected(false);
        autoBtn.setSelected(false);
        heatBtn.setSelected(false);

        // Reset all mode button's text
        fanBtn.setTextColor(Color.parseColor("#1a1a1a"));
        coolBtn.setTextColor(Color.parseColor("#1a1a1a"));
        dryBtn.setTextColor(Color.parseColor("#1a1a1a"));
        heatBtn.setTextColor(Color.parseColor("#1a1a1a"));
        autoBtn.setTextColor(Color.parseColor("#1a1a1a"));

        // Reset temperature button
        turnDownBtn.setImageResource(R.drawable.icon_minus_blue);
        turnUpBtn.setImageResource(R.drawable.icon_plus_blue4);



        switch (mode) {
            case 0:
                coolBtn.setSelected(true);
                coolBtn.setTextColor(Color.WHITE);
                break;
            case 1:
                dryBtn.setSelected(true);
                dryBtn.setTextColor(Color.WHITE);
                break;
            case 2:
                fanBtn.setSelected(true);
                fanBtn.setTextColor(Color.WHITE);
                // Greys out the temperature buttons, whose click handlers ignore presses in this
                // mode.
                turnDownBtn.setImageResource(R.drawable.icon_minus_grey);
                turnUpBtn.setImageResource(R.drawable.icon_plus_grey2);
                break;
            case 3:
                autoBtn.setSelected(true);
                autoBtn.setTextColor(Color.WHITE);
                break;
            case 4:
                heatBtn.setSelected(true);
                heatBtn.setTextColor(Color.WHITE);
                break;
        }
    }

    /**
     * Any state other than 0 counts as on. Powering off only hides the mode, temperature and speed
     * rows; their fields keep their values and are still sent.
     */
    private void applyPowerState(int state) {
        power_state = state;

        if (state == 0) {
            // power off
            powerOffBtn.setSelected(true);
            powerOffBtn.setTextColor(Color.WHITE);
            powerOnBtn.setSelected(false);
            powerOnBtn.setTextColor(Color.parseColor("#1a1a1a"));

            modeLayout.setVisibility(View.GONE);
            tempLayout.setVisibility(View.GONE);
            speedLayout.setVisibility(View.GONE);
        } else {
            // power on
            powerOffBtn.setSelected(false);
            powerOffBtn.setTextColor(Color.parseColor("#1a1a1a"));
            powerOnBtn.setSelected(true);
            powerOnBtn.setTextColor(Color.WHITE);

            modeLayout.setVisibility(View.VISIBLE);
            tempLayout.setVisibility(View.VISIBLE);
            speedLayout.setVisibility(View.VISIBLE);
        }
    }

    private void updateTempText() {
        // For example, 28 is shown as "28°C".
        String s = String.format("%d°C", temperature);
        tempText.setText(s);
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        // setStyle has to be called before the dialog is created, which is why it sits in
        // onCreate.
        setStyle(BottomSheetDialogFragment.STYLE_NORMAL, R.style.BottomSheetDialogBg);
    }

    @Override
    public View onCreateView(LayoutInflater li, ViewGroup vg, Bundle b) {
        View view = li.inflate(R.layout.dialog_ems_group_sheet, vg, false);

        bindViews(view);
        setupListeners();

        // getArguments() must be non-null here; a missing "title" key is formatted as "null" in
        // front of the fixed suffix.
        String s = String.format("%s組冷氣控制", getArguments().getString("title"));
        this.titleText.setText(s);

        // Reapplies the stored fields after binding, so a reused instance reopens with its last
        // power, mode, temperature and fan choices.
        applyPowerState(power_state);
        applyMode(mode);
        updateTempText();
        applyFanSpeed(fan_speed);



        return view;
    }

    @Override
    public void onCancel(DialogInterface d) {
        // Routes a cancel, such as a back press or a touch outside, through the overridden dismiss
        // so the keyboard hide also runs.
        dismiss();
        super.onCancel(d);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The container id comes from the material library's bottom sheet dialog; stretching it to
        // MATCH_PARENT and expanding it with fitToContents off opens the sheet at full height
        // straight away.
        FrameLayout bottomSheet = (FrameLayout) requireDialog().findViewById(R.id.design_bottom_sheet);
        bottomSheet.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        BottomSheetBehavior bs = BottomSheetBehavior.from(bottomSheet);
        bs.setPeekHeight(3000);

        //开始的状态
        bs.setState(BottomSheetBehavior.STATE_EXPANDED);

        bs.setFitToContents(false);


        bs.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {

            @Override
            public void onSlide(View sheetView, float slideOffset){
            }

            @Override
            public void onStateChanged(View sheetView, int newState) {
            }
        });
    }


    @Override
    public void dismiss(){
        // Calls DensityUtil.hideSoftInput with the sheet's root view before the dialog closes.
        DensityUtil.hideSoftInput(getContext(), getView());
        super.dismiss();
    }

}
