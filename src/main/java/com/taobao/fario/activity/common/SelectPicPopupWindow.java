package com.taobao.fario.activity.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.taobao.fario.R;

/**
 * Popup of image operations: save, or delete when the extra hasAuthority is true. The choice is
 * returned with RESULT_OK in the extra "operate" ("save" or "delete"); cancel returns nothing.
 */
public class SelectPicPopupWindow extends Activity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_operate_popwin);
        View deleteBtn = findViewById(R.id.btn_delete);
        deleteBtn.setVisibility(getIntent().getBooleanExtra("hasAuthority", false) ? View.VISIBLE : View.GONE);
        deleteBtn.setOnClickListener(this);
        findViewById(R.id.btn_save).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() != R.id.btn_cancel) {
            setResult(RESULT_OK, new Intent().putExtra("operate", v.getId() == R.id.btn_save ? "save" : "delete"));
        }
        finish();
    }
}
