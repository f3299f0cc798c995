/*
 * Runs the pay screen. It shows the member's name and number and asks for the camera through
 * EasyPermission. scanCode replaces the content with a live ZXing scanner. When a code is read,
 * the handler restores the pay layout, puts the scanned text in the ID field and stops the camera.
 * onPause and onResume stop the camera and, while a scan is on screen, restart it.
 */
package com.brivevo.coopMIS.Dashboard.drawerMenu.Transact;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brivevo.coopMIS.R;
import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import test.jinesh.easypermissionslib.EasyPermission;

import unnamed.ApiClient;
import unnamed.AppSession;

public class InterswitchPay extends AppCompatActivity implements View.OnClickListener,
        EasyPermission.OnPermissionResult {
EditText amountField,enterIdField;
Button backButton;
TextView nameText,walletText;
private ZXingScannerView scannerView;
EasyPermission permission;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_interswitch_pay);

        amountField=(EditText)findViewById(R.id.amountID);
        backButton=(Button)findViewById(R.id.backBtn);
        backButton.setOnClickListener(this);

        nameText=(TextView)findViewById(R.id.nameTxt);
        nameText.setText(AppSession.getInstance().getMemberRecord().getMemberName());
        walletText=(TextView)findViewById(R.id.walletTxt);
        // This field shows the member number.
        walletText.setText(AppSession.getInstance().getMemberRecord().getMemberNumber());

        //asking permissions
        permission = new EasyPermission();
        permission.requestPermission(this, Manifest.permission.CAMERA);

        //refresh token
        ApiClient.refreshToken(getApplicationContext());
    }

    /**
     * Forwarded so that EasyPermission can match the result and call onPermissionResult.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permission.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * A denial is not asked again: with "don't ask again" the request would be refused at once and
     * come straight back here, in a loop. The scanner then has no camera.
     */
    @Override
    public void onPermissionResult(String permission, boolean granted) {
        switch (permission){
            case Manifest.permission.CAMERA:{
                if(!granted){
                    // left as it is; the user can grant the camera in the app's settings
                }
            }
            break;
        }
    }

    /**
     * Each call builds a new scanner view that replaces the whole layout, so views found earlier
     * are no longer on screen.
     */
    public void scanCode(View view){
        scannerView=new ZXingScannerView(this);
        scannerView.setResultHandler(new ScanResultHandler());
        setContentView(scannerView);
        scannerView.startCamera();
    }

    class ScanResultHandler implements ZXingScannerView.ResultHandler{

            @Override
            public void handleResult(Result rawResult) {
                final String mResult= rawResult.getText();
                Toast.makeText(InterswitchPay.this, mResult, Toast.LENGTH_LONG).show();
                // Restoring the layout inflates fresh views, so each one is looked up again and
                // the back button gets its own listener here instead of this activity's onClick.
                setContentView(R.layout.activity_interswitch_pay);

                nameText=(TextView) findViewById(R.id.nameTxt);
                nameText.setText(AppSession.getInstance().getMemberRecord().getMemberName());
                walletText=(TextView) findViewById(R.id.walletTxt);
                walletText.setText(AppSession.getInstance().getMemberRecord().getMemberNumber());

                enterIdField=(EditText)findViewById(R.id.enterID);
                enterIdField.setText(mResult);

                backButton=(Button)findViewById(R.id.backBtn);
                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent=new Intent(InterswitchPay.this, Interswitch.class);
                        startActivity(intent);
                    }
                });
                // The scanner view stays non-null but detached, so onResume does not restart the
                // camera after a result.
                scannerView.stopCamera();

            }


        }

    @Override
    public void onPause(){
        super.onPause();
        // Stops the camera of the scanner view in use, if a scan was started.
        if(scannerView!=null) scannerView.stopCamera();
    }

    @Override
    public void onResume(){
        super.onResume();
        // A scan still on screen (no result yet) gets its camera back.
        if(scannerView!=null && scannerView.getParent()!=null) scannerView.startCamera();
    }


    /**
     * Only the back button found in onCreate reaches here; after a scan, the new button uses the
     * handler's own listener.
     */
    @Override
    public void onClick(View v) {
        if(v==backButton){
            Intent intent=new Intent(getApplicationContext(),Interswitch.class);
            startActivity(intent);
        }

    }

    /**
     * super finishes this activity before the wallet home screen is started.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent intent=new Intent(this,Interswitch.class);
        startActivity(intent);
    }
}
