/*
 * Renders a digital ID card entirely from the locally stored account, with no network request.
 * onCreate loads the account, binds the views, installs the toolbar and then calls
 * renderCertificate. renderCertificate chooses the titles and photo source by role ("sch", "std"
 * or anything else) and fills in the name, school and identity barcode. When the package name
 * differs from one fixed value, it hides the title texts and background and re-anchors the layout
 * so the barcode sits below the school name.
 */
package tw.com.gartavan.app.scss12.schapp.models.certificate;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Guideline;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.PersonalPhotoLoader;

import app.core.ActionListener;
import app.core.SchoolApp;
import app.core.ToolbarFragment;

import app.model.AccountData;

import app.data.AccountRepository;

import app.base.NetworkStatusActivity;

import barcode.BarcodeGenerator;

public class MyCertificateActivity extends NetworkStatusActivity implements ActionListener {
    private final String TAG="MyCertificateActivity";
    private ImageView headPic,barcodePic,bgImage;
    private AlleTextView titleText, subtitleText,nameText,schnameText;
    private Guideline guideline50,guideline40;
    private ConstraintLayout constraintLayout;
    private AccountData account;

    // 綁定xml畫面元件
    private void bindViews() {
        headPic = findViewById(R.id.headPic);
        barcodePic = findViewById(R.id.barcodePic);
        bgImage = findViewById(R.id.bgImage);
        titleText = findViewById(R.id.titleText);
        subtitleText =findViewById(R.id.subtitleText);
        nameText=findViewById(R.id.nameText);
        schnameText=findViewById(R.id.schnameText);
        guideline40=findViewById(R.id.guideline40);
        guideline50=findViewById(R.id.guideline50);
        constraintLayout=findViewById(R.id.constrainLayout);

    }

    private void showCertificateFragment(){
        FragmentTransaction transaction;

        //取得 FragmentTransaction 触发器物件
        FragmentManager fm = getSupportFragmentManager();
        transaction = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            // 新增一個 fragment  R.id.modeltopLayout 是容器名稱
            transaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance("我的證件", 1));
            transaction.commitAllowingStateLoss();
        } else {
            // 取代
            transaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance("我的證件", 1));
            transaction.commitAllowingStateLoss();

        }
    }


    private void renderCertificate(){
        // 秀出證件状態
        if(account.getRole().equals("sch")){
            titleText.setText("新北市數位教師證");
            subtitleText.setText("Teacher Of New Taipei City");
        }else if(account.getRole().equals("std")){
            titleText.setText("新北市數位學生證");
            subtitleText.setText("Student Of New Taipei City");
        }else{
            titleText.setText("新北市數位證");
            subtitleText.setText("New Taipei City");
        }

        //填入個人資料
        nameText.setText(account.getName());
        schnameText.setText(account.getSchname());

        //取得個人照片設定
        if(account.getRole().equals("sch")){
            PersonalPhotoLoader.loadSelfPhoto(headPic);

        }else if(account.getRole().equals("std")){
            // The user id is parsed with Integer.valueOf, so a non-numeric id throws
            // NumberFormatException here.
            PersonalPhotoLoader.showStudentPhoto(headPic,account.getSchno(),Integer.valueOf(account.getUserid()));

        }

        //顯示條碼
        Bitmap qrCode = new BarcodeGenerator(this).createBarcode(account.getIdentity());
        // The barcode is drawn from the account identity for every role.
        barcodePic.setImageBitmap(qrCode);

        //非新北市版本不顯示新北市標題
        if(!getPackageName().equals("tw.com.ischool.ntpc")){
            // 將titletext 等文字標題隱藏.
            titleText.setVisibility(View.GONE);
            subtitleText.setVisibility(View.GONE);
            bgImage.setVisibility(View.GONE);


            //將barcode 改至名稱下方
            ConstraintSet constraintSet =new ConstraintSet();
            // Cloning copies the current constraints, so only the three connections below change
            // when the set is applied.
            constraintSet.clone(constraintLayout);
            // In ConstraintSet, side 3 is TOP and side 4 is BOTTOM. The school name's bottom is
            // tied to guideline40's top.
            constraintSet.connect(schnameText.getId(),4,guideline40.getId(),3);
            // The barcode's top is tied to guideline40's bottom and its bottom to guideline50's
            // top, which places it between the two guidelines.
            constraintSet.connect(barcodePic.getId(),3,guideline40.getId(),4);
            constraintSet.connect(barcodePic.getId(),4,guideline50.getId(),3);
            constraintSet.applyTo(constraintLayout);

        }
    }

    @Override
    public void onReset2() {

    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onCancel() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_certificate);
        SchoolApp.getInstance().registerActivity(this);
        // The account must be loaded before renderCertificate runs, because every field it fills
        // comes from it.
        account = AccountRepository.getInstance(this).getAccount();

        // The views are bound before rendering so that every reference is set when
        // renderCertificate uses it.
        bindViews();
        showCertificateFragment();

        renderCertificate();

    }
}
