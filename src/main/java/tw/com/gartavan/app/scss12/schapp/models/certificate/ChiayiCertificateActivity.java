/*
 * Shows a card fetched from the server. onCreate opens a progress dialog, binds the views,
 * installs the toolbar fragment and sends a getEntityByToken request. The reply comes back to this
 * activity, which is also the ApiCallback. onSuccess sends apiName "getEntity" to showCertificate,
 * which decodes the card background and fills in the school name and barcode from the account
 * loaded in onCreate. onFailure closes the dialog and shows the server's message.
 */
package tw.com.gartavan.app.scss12.schapp.models.certificate;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.callback.ApiCallback;

import app.api.CardChargeApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImageTools;

import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;

import app.model.AccountData;

import app.data.AccountRepository;

import app.base.NetworkStatusActivity;

import barcode.BarcodeGenerator;

public class ChiayiCertificateActivity extends NetworkStatusActivity implements ActionListener, ApiCallback  {
    private final String TAG="ChiayiCertificateActivity";
    private ImageView bgImage,barcodePic;
    private AlleTextView schnameText, linkButton;
    private AccountData account;
    private ProgressDialog progressDialog;


    private void bindViews(){
        bgImage=findViewById(R.id.bgImage);
        barcodePic=findViewById(R.id.barcodePic);
        schnameText=findViewById(R.id.schnameText);
        linkButton=findViewById(R.id.btn);
        
    }

    private void showCertificateFragment(){
        FragmentTransaction transaction;

        //取得 FragmentTransaction 触发器物件
        FragmentManager fm = getSupportFragmentManager();
        transaction = fm.beginTransaction();
        // An empty container gets the toolbar added, and an occupied one has it replaced, so the
        // container never holds more than one toolbar. commitAllowingStateLoss does not throw if
        // the activity state has already been saved.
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

    private void showCertificate(JSONArray jsonResult ) throws JSONException{

        try{
            // Any exception from dismissing is ignored so that rendering still goes ahead.
            progressDialog.dismiss();
        }catch (Exception e){

        }

        // An empty array means there is no card, so the error is shown and the views are left
        // unfilled.
        if(jsonResult.length()<1){
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage("找不到卡片資料")
                    .setPositiveButton(R.string.confirm , null)
                    .show();

            return;
        }

        Bitmap bgimg;
        String bgstr;
        // Only the first entry is used, and optString gives an empty string when the key is
        // absent.
        bgstr=jsonResult.getJSONObject(0).optString("layout_front_base64");
        // The data-URI prefix is removed so that only the raw base64 text reaches the decoder.
        bgstr=bgstr.replace("data:image/png;base64,","");
        bgimg=ImageTools.decodeBase64Bitmap(bgstr);
        bgImage.setImageBitmap(bgimg);
        schnameText.setText(account.getSchname());

        //顯示條碼
        Bitmap qrCode = new BarcodeGenerator(this).createBarcode(account.getIdentity());
        // The barcode encodes the stored account identity, not any field from the response.
        barcodePic.setImageBitmap(qrCode);
        // The link button is made visible only after a card has been rendered.
        linkButton.setVisibility(View.VISIBLE);
        linkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.card-shop.example/product_1445656.html"));
                startActivity(intent);
            }
        });
    }

    @Override
    public void onReset2() {

    }

    /**
     * The reply is not returned here; it arrives later through onSuccess or onFailure on this
     * activity.
     */
    protected void requestCertificate(){
        //產生要丟出去的JSON
        JSONObject jsonPara =new JSONObject();
        try{
            jsonPara.put("method","getEntityByToken");
            // The request carries both the base URL and the access token; any exception thrown
            // while building it is only printed, which leaves the progress dialog open.
            new CardChargeApi(this).getEntity(SchoolApp.getInstance().getTargetUrlBase(),jsonPara, SchoolApp.getInstance().getAccessToken());
        }catch(Exception e){
            e.printStackTrace();
        }
    }


    @Override
    public void onConfirm() {

    }

    @Override
    public void onCancel() {
        // Cancelling from the toolbar listener closes the screen.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chiayi_certificate);
        SchoolApp.getInstance().registerActivity(this);

        account= AccountRepository.getInstance(this).getAccount();

        // The dialog has to exist before the request is sent, because both callbacks dismiss it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        progressDialog.show();

        // The views are bound and the toolbar is set up before the request, so the views exist
        // when the reply is rendered.
        bindViews();
        showCertificateFragment();
        requestCertificate();


    }

    @Override
    public void onSuccess(JSONArray jsonResult, String apiName, JSONObject passThroughParam) throws JSONException {

        AppLog.debug(TAG,"ApiName = "+apiName+" para = "+jsonResult);

        //利用 ApiName 來辨別由誰呼叫
        switch (apiName) {
            // Only "getEntity" is handled, and replies for any other apiName are ignored.
            case "getEntity":
                showCertificate(jsonResult);
                break;


        }
    }

    @Override
    public void onFailure(JSONObject jsonObject, String apiName) {
        try{
            progressDialog.dismiss();

            String msg;
            // If there is no "message" key, a generic error string is used instead.
            if(jsonObject.has("message")){
                msg=jsonObject.getString("message");
            }else{
                msg=getString(R.string.unkoown_error);
            }

            // Only the text after the first colon is kept, so "Error: token expired" becomes "
            // token expired". With no colon, indexOf returns -1, the start index is 0, and the
            // whole message stays.
            msg= msg.substring(msg.indexOf(":")+1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(msg)
                    .setPositiveButton(R.string.confirm , null)
                    .show();

        }catch(Exception e){
            e.printStackTrace();
        }

    }
}
