package com.taobao.fario.activity;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import com.taobao.fario.Constant;
import com.taobao.fario.R;
import com.taobao.fario.activity.common.ImageEditActivity;
import com.taobao.fario.utils.ImageUtils;
import com.taobao.fario.view.CustomDialog;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Flow: camera or gallery, then an optional system crop, then ImageEditActivity, then
 * onImageResult. Subclasses override the onImageResult hooks.
 */
public abstract class CameraActivity extends PopWinActivity{
	private static final int PHOTOHRAPH = 404;// 拍照
	private static final int PHOTOZOOM = 405; // 相册
	private static final int PHOTORESOULT = 406;// 结果
	private static final int PHOTOEDIT = 407;// 编辑
	private CustomDialog chooseSrcDialog;
	private int imageWidthWeight = 1;
	private int imageHeightWeight = 1;
	private int imageWidth = 150;
	private int imageHeight = 150;
	private boolean needCut = true;
    private File capturefile;

    //选择图片（相机、相册），完成
	@Override
	protected  void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancel or any other result is ignored without a message.
		if (resultCode != RESULT_OK) {     //取消或其他失败
			return;
		}
		File photo = null;
		switch (requestCode) {
		case PHOTOHRAPH: // 拍照
			// The camera writes to capturefile, which was passed as EXTRA_OUTPUT, so the result
			// intent is not read.
			if(capturefile == null){
				displayToast(R.string.photo_process_fail);
				return;
			}
			photo = new File(capturefile.getAbsolutePath());
			handlePhoto(photo);
			break;
		case PHOTOZOOM: // 从相册获取
			if (data == null) {
				displayToast(R.string.photo_process_fail);
				return;
			}
			photo = getPhotoFromGallery(data);
            if (photo == null){
                displayToast(R.string.photo_process_fail);
                return;
            }
			handlePhoto(photo);
			break;
        case PHOTORESOULT:  //剪切完成之后
            if (data == null) {
                displayToast(R.string.photo_process_fail);
                return;
            }
            // The "editPhoto" extra carries the path of the image that ImageEditActivity produced.
            File resultPhoto = new File(data.getStringExtra("editPhoto"));
            onGetFinalImage(resultPhoto);
            break;
        case PHOTOEDIT:
            if (data == null) {
                displayToast(R.string.photo_process_fail);
                return;
            }
            // Has no break, so it falls into default, which only breaks.
            startPhotoEdit(data.getExtras());
		default:
			break;
		}
	}

    private void onGetFinalImage(File resultPhoto){
        // The image is rewritten at quality 100 over the same path before the callbacks. The
        // Bitmap hook runs before the File hook.
        Bitmap decodeBitmap = ImageUtils.decodeFile(resultPhoto);
        ImageUtils.saveAsFile(decodeBitmap,resultPhoto.getAbsolutePath(),100);
        onImageResult(decodeBitmap); //图片已经存到sd卡上了
        onImageResult(resultPhoto);
    }

	private void handlePhoto(File photo) {
		// With needCut the system crop runs first. Otherwise ImageEditActivity opens with
		// directCut set.
		if (needCut) {
			startImageZoom(Uri.fromFile(photo));
		} else {
			startPhotoEditDircet(photo);
		}
	}

	private File getPhotoFromGallery(Intent data) {
        File photo =null;
		Uri imageFileUri = data.getData();
		String scheme = imageFileUri.getScheme();
		// Only file and content schemes are handled. Any other scheme returns null, which the
		// caller reports as a failure.
		if (scheme.equalsIgnoreCase("file")) {
			photo = new File(imageFileUri.getPath());
		} else if (scheme.equalsIgnoreCase("content")) {
			String[] pro = { MediaStore.MediaColumns.DATA };
			Cursor cursor =getContentResolver().query(imageFileUri,pro, null, null, null);
			if ((cursor != null)) {
				int indexData = cursor.getColumnIndex(pro[0]);
				// If the DATA column is absent, the cursor empty or its value null, photo stays null.
				if (-1 != indexData) {
					if (cursor.moveToFirst() && !cursor.isNull(indexData)) {
						photo = new File(cursor.getString(indexData));
					}
				    cursor.close();
				}
			}
		}
        return photo;
	}

	private void startPhotoEditDircet(File photo) {
		Bundle extras = new Bundle();
		extras.putString("photoFilePath",photo.getAbsolutePath());
        extras.putBoolean("directCut",true);
		startPhotoEdit(extras);
	}

	private void startPhotoEdit(Bundle extras) {
        Intent intent = new Intent();
        intent.setClass(getThis(), ImageEditActivity.class);
        intent.putExtras(extras);
        startActivityForResult(intent, PHOTORESOULT);

	}

    protected void onImageResult(Bitmap bitmap){}

    protected void onImageResult(File photo){}

	// 裁剪图片
	private void startImageZoom(Uri uri) {
		// The crop result returns as PHOTOEDIT. Because return-data is true, the cropped data is
		// carried in the result extras passed on to ImageEditActivity.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");// 设置可剪切
		intent.putExtra("aspectX", imageWidthWeight);// 剪裁框 宽高的比例
		intent.putExtra("aspectY", imageHeightWeight);
		intent.putExtra("outputX", imageWidth);// 输出图片的尺寸
		intent.putExtra("outputY", imageHeight);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, PHOTOEDIT);
	}

	/**
	 * Sets the crop box ratio, e.g. 4 and 3 give a 4:3 box. It takes effect only for crops started
	 * afterwards.
	 */
	protected final void setOutputWeight(int imageWidthWeight, int imageHeightWeight) {
		this.imageWidthWeight = imageWidthWeight;
		this.imageHeightWeight = imageHeightWeight;
	}

	/**
	 * Sets the crop output in pixels; the default is 150x150.
	 */
	protected final void setOutputSize(int imageWidth, int imageHeight) {
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
	}

	protected final void setNeedCut(boolean needCut) {
		this.needCut = needCut;
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (chooseSrcDialog != null && chooseSrcDialog.isShowing()){
            chooseSrcDialog.dismiss();
        }
    }

    public class CameraClickListener implements View.OnClickListener {
		private int dialogTitle;

        public CameraClickListener() { }
		
		public CameraClickListener(int dialogTilte){
			this.dialogTitle = dialogTilte;
		}

		@Override
		public void onClick(View v) {
			// Any previous dialog is closed before a new one replaces it.
			if (chooseSrcDialog != null) {
				chooseSrcDialog.dismiss();
			}
			CustomDialog.Builder builder = new CustomDialog.Builder(getThis());
			builder.setTitle(dialogTitle);
			View view = inflater.inflate(R.layout.choose_photo_dialog_entity_layout, null);
			builder.setContentView(view);
			view.findViewById(R.id.choose_pohot_camera).setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Both choices require mounted external storage. Without it the dialog stays
					// open and only a toast is shown.
					if (!hasSDCard()) {
						Toast.makeText(getThis(), R.string.no_sdcard,Toast.LENGTH_SHORT).show();
					} else {
						chooseSrcDialog.dismiss();
						getImageFromCamera();
					}
				}
			});
			view.findViewById(R.id.choose_pohot_gallery).setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!hasSDCard()) {
						Toast.makeText(getThis(), R.string.no_sdcard,Toast.LENGTH_SHORT).show();
					} else {
						chooseSrcDialog.dismiss();
						getImageFromGallery();
					}

				}
			});
			chooseSrcDialog = builder.create();
			chooseSrcDialog.show();
		}

        private boolean hasSDCard(){
            return Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED);
        }

        protected final void getImageFromGallery() {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            startActivityForResult(intent, PHOTOZOOM);
        }

        private String getPhotoFileName() {
            Date date = new Date(System.currentTimeMillis());
            // Names have one-second resolution, so two captures within the same second get the
            // same file name.
            SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
            return dateFormat.format(date) + ".png";
        }

        protected final void getImageFromCamera() {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);      //照相的Action
            if(!Constant.photo.PHOTO_DIR.exists()){
                Constant.photo.PHOTO_DIR.mkdirs();
            }
            capturefile = new File(Constant.photo.PHOTO_DIR,getPhotoFileName());
            try {
                // If the file cannot be created, EXTRA_OUTPUT is left unset but the camera is
                // still launched.
                capturefile.createNewFile();
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(capturefile));    //设置到输出
            } catch (IOException e) {
               handle(e);
            }
            startActivityForResult(intent, PHOTOHRAPH);
        }
	}
}
