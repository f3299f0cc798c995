/*
 * Runs the transfer menu: four cards start the wallet, M-Pesa, bank and T-Kash transfer screens,
 * the back button returns to the wallet home, and the token is refreshed on creation.
 */
package com.brivevo.coopMIS.Dashboard.drawerMenu.Transact;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.Button;

import com.brivevo.coopMIS.R;

import unnamed.ApiClient;

public class InterswitchTransfer extends AppCompatActivity implements View.OnClickListener{
Button backButton;
CardView walletCard,mpesaCard,bankCard,tkashCard;


    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_interswitch_transfer);

        //initializing variables

        backButton=(Button)findViewById(R.id.backBtn);
        walletCard=(CardView)findViewById(R.id.toWallet);
        mpesaCard=(CardView)findViewById(R.id.toMpesa);
        bankCard=(CardView)findViewById(R.id.toBank);
        tkashCard=(CardView)findViewById(R.id.toTkash);

        backButton.setOnClickListener(this);
        walletCard.setOnClickListener(this);
        mpesaCard.setOnClickListener(this);
        bankCard.setOnClickListener(this);
        tkashCard.setOnClickListener(this);

        //refresh token
        ApiClient.refreshToken(getApplicationContext());
    }

    /**
     * Back and the wallet transfer finish this screen; the other three leave it on the back stack,
     * so returning from them lands here.
     */
    @Override
    public void onClick(View v) {
        if(v==backButton){
            Intent intent=new Intent(getApplicationContext(),Interswitch.class);
            startActivity(intent);
            finish();
        }
        if(v==walletCard){
            Intent intent=new Intent(getApplicationContext(),ISWtoWallet.class);
            startActivity(intent);
            finish();
        }
        if(v==mpesaCard){
            Intent intent=new Intent(getApplicationContext(),ISWtoMpesa.class);
            startActivity(intent);
        }
        if(v==bankCard){
            Intent intent=new Intent(getApplicationContext(),ISWtoBank.class);
            startActivity(intent);
        }
        if(v==tkashCard){
            Intent intent=new Intent(getApplicationContext(),ISWtoTkash.class);
            startActivity(intent);
        }
    }
}
