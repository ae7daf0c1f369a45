/*
 * Shows an update prompt whose cancel button is hidden or shown based on a JSON array passed in
 * the "params" extra; an IsForceUpdate of 1 on its first object makes the update mandatory. The
 * update button opens the app's store page. The cancel button, when visible, drops any pending
 * notification URL and restarts MainActivity on its default page.
 */
package com.velnonex.userapp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class ForceUpdate extends Activity {
    TextView updateText;
    JSONArray updateArray = null;
    ImageView btnCancel = null;
    Button btnUpdate = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forceupdate);
        updateText = findViewById(R.id.updatetxt);
        btnCancel = findViewById(R.id.cancel);
        btnUpdate = findViewById(R.id.update);
        Typeface roboto = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        updateText.setTypeface(roboto);
        String text = "In our efforts to provide a seamless experience to the " + getString(R.string.app_name) + " and other resellers, " +
                "we are consolidating all to latest app.";
        updateText.setText(text);
        TextView upd_msg = findViewById(R.id.upd_msg);
        upd_msg.setTypeface(roboto);
        TextView upd_title = findViewById(R.id.upd_title);
        upd_title.setTypeface(roboto);
        Intent intent=getIntent();
        String params=intent.getStringExtra("params");
        try {
            // Expects a JSON array string such as [{"IsForceUpdate":1}]. A missing or malformed
            // extra, or a first element without that key, ends up in the catch and leaves the
            // cancel button with the visibility set by the layout.
            updateArray=new JSONArray(params);
            JSONObject object=updateArray.getJSONObject(0);
            boolean forceUpdate=object.getInt("IsForceUpdate")==1;
            if (forceUpdate){
                btnCancel.setVisibility(View.GONE);
            }else {
                btnCancel.setVisibility(View.VISIBLE);
            }
        }catch (Exception e){

        }

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMain();
            }
        });
        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPlayStore();
            }
        });
    }

    public void openMain() {
        // Clearing the shared notifyURL makes MainActivity load its domain URL instead of a
        // notification link.
        MainActivity.notifyURL = null;
        startActivity(new Intent(this, MainActivity.class));
        finish();
        // Passing 0, 0 suppresses the transition animation between the two screens.
        overridePendingTransition(0, 0);
    }

    public void openPlayStore() {
        final String appPackageName = getPackageName();
        try {
            // The market: scheme opens the store app directly. When no activity handles it, the
            // same package page is opened on the Play Store website instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }
}
