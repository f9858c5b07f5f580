/*
 * Loads a photo and shows it. The user can rotate it either way and confirm, which writes the
 * result as a JPEG and returns the file path. The photo comes either from a file path, scaled down
 * to fit the area above the option bar, or as a Bitmap passed in the extras. originalBitmap is
 * never rotated in place. The first rotation builds editBitmap from it, and later rotations build
 * from the previous edit and recycle that edit. The caller gets RESULT_OK with an "editPhoto"
 * path, or RESULT_CANCELED on delete, save failure or running out of memory while decoding.
 */
package com.taobao.fario.activity.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.taobao.fario.Constant;
import com.taobao.fario.R;
import com.taobao.fario.usertrace.ClientInfo;
import com.taobao.fario.usertrace.DeviceInfo;
import com.taobao.fario.utils.ImageUtils;

/**
 * 图片编辑Activity，提供简单的图片旋转编辑功能
 *
 */
public class ImageEditActivity extends Activity {
    private static final String TAG = "ImageEditActivity";

    private static final int REFRESH_IMAGE = 0;

    /**
     * Height of the option bar under the image in density-independent units. It is multiplied by
     * screen density to get pixels.
     */
    private static final float IAMGE_OPTIONS_LAYOUT_HEIGHT = 43.7F;

    private ProgressDialog loadingDialog;

    /**
     * The loaded photo. Rotations never modify or recycle it, and it is recycled only in
     * onDestroy.
     */
    private Bitmap originalBitmap;

    /**
     * The latest rotated copy. It stays null until the first rotation, and confirm saves it in
     * place of the original when it is present.
     */
    private Bitmap editBitmap;

    private String originalFilePath;

    /**
     * JPEG quality passed to saveAsFile on confirm.
     */
    private int photoQuality = 100;

    private ImageView image;

    private ImageButton deleteBtn;

    private ImageButton anticlockwiseBtn;

    private ImageButton clockwiseBtn;

    private ImageButton confirmBtn;

    private MyHandler myHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_edit_layout);
        initView();
        setViewActions();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both bitmaps are released here, the original and the latest edit.
        ImageUtils.recycleBitmap(originalBitmap);
        ImageUtils.recycleBitmap(editBitmap);
    }

    /**
     * 初始化页面
     */
    private void initView() {
        myHandler = new MyHandler();
        // Shown before decoding and dismissed at the end of setViewActions. It is indeterminate
        // and cancelable.
        loadingDialog = ProgressDialog.show(this, null, getString(R.string.loading_photo), true,
                true);
        // The bitmap must be loaded before it is handed to the image view below.
        initBitmap();
        image = (ImageView) findViewById(R.id.image_show);
        image.setImageBitmap(originalBitmap);
        deleteBtn = (ImageButton) findViewById(R.id.image_delete);
        anticlockwiseBtn = (ImageButton) findViewById(R.id.image_anticlockwise);
        clockwiseBtn = (ImageButton) findViewById(R.id.image_clockwise);
        confirmBtn = (ImageButton) findViewById(R.id.image_confirm);
    }

    /**
     * 绑定事件监听器
     */
    private void setViewActions() {
        deleteBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        anticlockwiseBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The anticlockwise button passes direction 0 and the clockwise button passes 1.
                editBitmap(0);
            }
        });

        clockwiseBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                editBitmap(1);
            }
        });

        confirmBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 文件名按照时间长度命名
                String filePathString = Constant.system.FARIO_FILE_PATH + "before_upload/"
                        + System.currentTimeMillis() + ".jpg";
                loadingDialog.show();
                // Saves the edited copy if any rotation was made, otherwise the original. The save
                // runs on the UI thread between show and dismiss.
                boolean isSucceed = ImageUtils.saveAsFile(
                        editBitmap == null ? originalBitmap : editBitmap, filePathString,
                        photoQuality);
                loadingDialog.dismiss();
                if (!isSucceed) {
                    Toast.makeText(ImageEditActivity.this, R.string.save_photo_failed,
                            Toast.LENGTH_SHORT).show();
                    setResult(RESULT_CANCELED);
                } else {
                    Intent data = new Intent();
                    data.putExtra("editPhoto", filePathString);
                    setResult(RESULT_OK, data);
                }
                finish();
            }
        });
        // Ends the loading dialog opened in initView, now that decoding and listener setup are
        // done.
        loadingDialog.dismiss();
    }

    /**
     * 初始化操作图片
     */
    private void initBitmap() {
        // Assumes the starting intent has extras. Without "directCut" set to true, the Bitmap
        // comes from the "data" extra.
        Bundle bundle = getIntent().getExtras();
        if (bundle.getBoolean("directCut", false)) {
            originalFilePath = getIntent().getStringExtra("photoFilePath");
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // A bounds-only decode fills opts with the image size without allocating pixels, which
            // computeSampleSize needs.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(originalFilePath, opts);
            // 缩放的目标大小，减去图片下方编辑部分的高度
            int targetH = DeviceInfo.getInstance().getScreenHeight()
                    - ClientInfo.getInstance().getStatusbarHeight()
                    - (int) (DeviceInfo.getInstance().getDeviceDensity() * IAMGE_OPTIONS_LAYOUT_HEIGHT);
            int targetW = DeviceInfo.getInstance().getScreenWidth();

            // Passes the smaller target side and the target pixel area. With targetW 1080 those
            // are 1080 and 1714 × 1080.
            opts.inSampleSize = ImageUtils.computeSampleSize(opts, Math.min(targetH, targetW),
                    targetH * targetW);
            // Turned off so the second decode returns real pixels at the chosen sample size.
            opts.inJustDecodeBounds = false;

            try {
                originalBitmap = BitmapFactory.decodeFile(originalFilePath, opts);
            } catch (OutOfMemoryError error) {
                Log.w(TAG, "OutOfMemoryError");
                Toast.makeText(this, R.string.handle_photo_error, Toast.LENGTH_SHORT).show();
                setResult(RESULT_CANCELED);
                finish();
            }
        } else {
            originalBitmap = (Bitmap) bundle.getParcelable("data");
        }
    }

    /**
     * 对图片进行旋转操作
     * 
     * @param direction 旋转方向
     */
    private void editBitmap(int direction) {
        // The first rotation reads the original. Later rotations rotate the previous edit and
        // recycle it, so only the newest edited copy is kept.
        if (editBitmap != null) {
            Bitmap previousBitmap = editBitmap;
            // 旋转
            editBitmap = ImageUtils.rotateImage(previousBitmap, direction);
            ImageUtils.recycleBitmap(previousBitmap);
        } else {
            editBitmap = ImageUtils.rotateImage(originalBitmap, direction);
        }
        // Refreshes the view through the handler, so the image updates on a later pass of the UI
        // loop.
        myHandler.sendEmptyMessage(REFRESH_IMAGE);
    }

    /**
     * Created in initView on the UI thread, so it sets the image on that thread.
     */
    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH_IMAGE:
                    image.setImageBitmap(editBitmap);
                    break;

                default:
                    break;
            }
        }
    }
}
