/*
 * Shows a header with the account's name, a subtitle, the point total and a photo. Both factories
 * put these values into the arguments Bundle; onCreate copies them into fields and onCreateView
 * fills the inflated views from them. The AccountData factory draws the name and subtitle from
 * IpointHelper's static account info and current student, so setUserInfo and setStudent should run
 * first. setOnRefreshClick works only after onCreateView, because pointLayout is bound there.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.makeramen.roundedimageview.RoundedImageView;

import app.data.CourseCache;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.PersonalPhotoLoader;

import app.model.AccountData;
import app.model.BaseClassInfo;
import app.model.StudentInfo;

public class IpointTopFragment extends Fragment {
    RoundedImageView personalPic;
    AlleTextView nameView, subNameView, pointTotalView, pointDescView;
    ImageView pointImageView;
    LinearLayout pointLayout;
    /**
     * Filled from the arguments in onCreate and read in onCreateView.
     */
    String role, points, name, subName, schno, accountRole;
    Integer userid;

    private static String getAccountName(AccountData accountData) {
        // The name from IpointHelper.setUserInfo wins; the account identity is used only when no
        // name was set.
        return IpointHelper.accountInfo.optString("name", accountData.getIdentity());
    }

    private static String getSubName(AccountData accountData, Context context) {
        String subName = "";

        // School accounts show their position name; every other role shows a class and seat line
        // built from the current student.
        if ("sch".equals(accountData.getRole())) {
            subName = accountData.getPosname();
        } else {
            // Non-school roles need IpointHelper.setStudent to have run first, or this throws
            // on null.
            StudentInfo student = IpointHelper.getCurrentStudent();

            String classNo = student.getClassNo();
            String seatNo = student.getSeatNo();
            String gradeNo = student.getGrade();

            // The class lookup key is grade followed by class, so grade "3" and class "05" search
            // for "305"; if no class is found the text becomes "3年05班 12號" for seat "12".
            BaseClassInfo info = CourseCache.getInstance(context).findByName(gradeNo.concat(classNo));
            if (info != null) {
                subName = String.format("%s %s號", info.getClassName(), seatNo);
            } else {
                subName = String.format("%s年%s班 %s號", gradeNo, classNo, seatNo);
            }
        }

        return subName;
    }

    /**
     * Parent accounts use the linked student's id, so the photo shows that student. Any role other
     * than "sch", "par" or "std" leaves the string empty, and Integer.valueOf then throws
     * NumberFormatException.
     */
    private static Integer getUserId(AccountData accountData) {
        String userId = "";

        switch (accountData.getRole()) {
            case "sch":
                userId = accountData.getUserid();
                break;
            case "par":
                userId = accountData.getParStdid();
                break;
            case "std":
                userId = accountData.getUserid();
                break;
        }

        return Integer.valueOf(userId);
    }

    /**
     * Takes every display value directly and, unlike the other factory, reads no static state from
     * IpointHelper.
     */
    public static IpointTopFragment newInstance(String role, String name, String subName, String accountRole, String schno, Integer userid, String point) {
        IpointTopFragment fragment = new IpointTopFragment();
        Bundle args = new Bundle();
        args.putString("role", role);
        args.putString("point", point);
        args.putString("name", name);
        args.putString("sub_name", subName);
        args.putString("account_role", accountRole);
        args.putString("schno", schno);
        args.putInt("userid", userid);
        fragment.setArguments(args);
        return fragment;
    }

    public static IpointTopFragment newInstance(String role, AccountData accountData, String point, Context context) {
        IpointTopFragment fragment = new IpointTopFragment();
        Bundle args = new Bundle();
        args.putString("role", role);
        args.putString("point", point);
        args.putString("name", getAccountName(accountData));
        args.putString("sub_name", getSubName(accountData, context));
        args.putString("account_role", accountData.getRole());
        args.putString("schno", accountData.getSchno());
        args.putInt("userid", IpointTopFragment.getUserId(accountData));
        fragment.setArguments(args);
        return fragment;
    }

    private void bindViews(View view) {
        personalPic = view.findViewById(R.id.personal_pic);
        nameView = view.findViewById(R.id.tv_name);
        subNameView = view.findViewById(R.id.tv_sub_name);
        pointTotalView = view.findViewById(R.id.tv_point_total);
        pointImageView = view.findViewById(R.id.img_point_total);
        pointLayout = view.findViewById(R.id.layout_point);
        pointDescView = view.findViewById(R.id.point_desc);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        role = getArguments().getString("role");
        name = getArguments().getString("name");
        points = getArguments().getString("point");
        subName = getArguments().getString("sub_name");
        schno = getArguments().getString("schno");
        accountRole = getArguments().getString("account_role");
        // getInt returns 0 when "userid" is missing, which only the first factory could cause if
        // it is passed null, since unboxing then throws first.
        userid = getArguments().getInt("userid");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
       
        View root = inflater.inflate(R.layout.ipoint_pub_top, container, false);
        bindViews(root);
        
        nameView.setText(name);
        subNameView.setText(subName);
        pointTotalView.setText(points);

        // Only the "permit" role changes the total's color, icon and label; other roles keep the
        // layout's defaults.
        if (role.equals("permit")) {
            pointTotalView.setTextColor(Color.parseColor("#1f62c7"));
            pointImageView.setImageResource(R.drawable.icon_ipoint_dark_blue_p);
            pointDescView.setText("已獲得點數");
            pointDescView.setTextColor(Color.parseColor("#1f62c7"));
        }

        // The photo loader is chosen by the account role, not by the display role.
        if (accountRole.equals("sch")) {
            PersonalPhotoLoader.showTeacherPhoto(personalPic, schno, userid);
        } else {
            PersonalPhotoLoader.showStudentPhoto(personalPic, schno, userid);
        }

       return root;
    }


    /**
     * pointLayout is assigned in onCreateView, so calling this before the view exists throws
     * NullPointerException.
     */
    public void setOnRefreshClick(View.OnClickListener listener) {
        pointLayout.setOnClickListener(listener);
    }

}
