/*
 * Shows one image file full screen, and a tap on the image closes the screen. The path is the
 * external storage directory, then "/fario", then the "imageName" extra, decoded through
 * getLocalBitmap.
 */
package com.taobao.fario.activity.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import com.taobao.fario.R;
import com.taobao.fario.activity.BaseActivity;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class ImageShower extends BaseActivity {


    private ImageView imageView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.imageshower);
        imageView = (ImageView) findViewById(R.id.image);
        bindExternalData();
        setViewActions();
    }

    @Override
    protected void bindExternalData() {
        String imageName = getIntent().getStringExtra("imageName");
        // No separator is added after "/fario", so imageName must begin with "/". For example,
        // "/a.jpg" gives <external>/fario/a.jpg.
        Bitmap loacalBitmap = getLocalBitmap(Environment.getExternalStorageDirectory().getPath()
                + "/fario" + imageName);
        // When the file is missing or cannot be decoded, the bitmap is null and the view keeps its
        // layout default.
        if (loacalBitmap != null) {
            imageView.setImageBitmap(loacalBitmap);
        }
    }

    @Override
    protected void setViewActions() {
        imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Opens the file and decodes it. A missing file prints a stack trace and returns null, and an
     * undecodable stream also yields null.
     */
    public static Bitmap getLocalBitmap(String url) {
        Bitmap bitmap = null;
        try {
            FileInputStream fis = new FileInputStream(url);
            bitmap = BitmapFactory.decodeStream(fis);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

}
