/*
 * Shows the images of one group activity in two galleries kept in step: a thumbnail strip and a
 * large sliding view. On creation it reads the activity id and an optional original-image URL to
 * open at, then posts a request for up to 100 images. The reply handler stores the image list and
 * the creator id and rebuilds two URL lists, thumbnails and originals, which share their indexes
 * with actvityImages. A long press opens a popup that returns either "save" or a delete choice. A
 * delete removes the image locally, reloads both galleries and posts a delete request, and the
 * reply to that request is shown as a toast.
 */
package com.taobao.fario.activity.group;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.taobao.fario.R;
import com.taobao.fario.activity.PopWinActivity;
import com.taobao.fario.activity.common.ImageShower;
import com.taobao.fario.activity.common.SelectPicPopupWindow;
import com.taobao.fario.adapter.GalleryAdapter;
import com.taobao.fario.annotation.Receiver;
import com.taobao.fario.beans.PageBean;
import com.taobao.fario.beans.group.ActivityImage;
import com.taobao.fario.connection.action.ClientRequest;
import com.taobao.fario.connection.action.Connector;
import com.taobao.fario.utils.AsyncImageLoader;
import com.taobao.fario.utils.ParseJson;
import com.taobao.fario.view.SlideGallery;

import java.util.ArrayList;
import java.util.List;

/**
 * 小组图片浏览activity
 */
public class GroupImageGalleryActivity extends PopWinActivity {

    private TextView title;

    private ImageButton shopImageBack;

    private Gallery groupSmallImageGallery;

    private SlideGallery groupBigImageGallery;

    private ProgressBar groupBigImageProgressbar;

    /**
     * Comes from the "groupActId" extra; Bundle.getInt yields 0 when the key is absent.
     */
    private int actId;

    private GalleryAdapter bigGalleryAdapter;

    private List<String> imgUrlList; // 图片url list

    private View selectedView;

    private List<ActivityImage> actvityImages;

    /**
     * The activity creator's id, parsed from the page's type field. The creator may delete any
     * image.
     */
    private int createUserId;

    /**
     * Original URL to open at. It is cleared before the reload that follows a delete, so the
     * galleries do not jump back to it.
     */
    private String selectedUrl;

    private int defaultResourceId = R.drawable.group_default_image;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.group_image_gallery_layout);
        // Cache reads and writes are switched on before any image is requested.
        imageLoader.setCacheCanWrite(true);
        imageLoader.setCacheCanRead(true);

        initView();

        setViewActions();

        // Must run before queryInitData, which sends the actId read here.
        bindExternalData();

        queryInitData();
    }

    protected void bindExternalData() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        if (bundle != null) {
            actId = bundle.getInt("groupActId");
            selectedUrl = bundle.getString("selectedUrl");
        }
    }

    private void queryInitData() {
        // The reply arrives as a broadcast with the named action, which onGetDetailSucceed
        // receives. The "limit" value of 100 caps how many images are returned.
        ClientRequest.httpPost(this, null, R.string.group_images,
                "com.taobao.fario.ACTION_GET_OTHER_ACT_DETAIL_FOR_IMAGES",
                "com.taobao.fario.ACTION_GET_OTHER_ACT_DETAIL_FOR_IMAGES", "activityId", actId,
                "currentUserId", getCurrentUser().getId(), "limit", 100);
    }

    @Receiver(actions = {
            "com.taobao.fario.ACTION_GET_OTHER_ACT_DETAIL_FOR_IMAGES",
            "com.taobao.fario.ACTION_GET_OTHER_ACT_DETAIL_FOR_IMAGES"
    }, phase = "on_resume")
    public void onGetDetailSucceed(Context context, Intent intent) {

        ParseJson parseJson = new ParseJson(intent, ActivityImage.class);

        if (parseJson.isRequestSucceed()) {
            @SuppressWarnings("unchecked")
            PageBean<ActivityImage> pageBean = parseJson.readValue(PageBean.class);
            actvityImages = pageBean.getResults();

            // Integer.valueOf requires the type field to hold a numeric string; anything else
            // throws NumberFormatException.
            createUserId = Integer.valueOf(pageBean.getType());

            loadPictures(actvityImages);
        } else {
            displayToast(R.string.querying_timeout);
            // Tapping the timeout popup reaches onPopupWindowClick, which repeats the query.
            SimplePopupWindow timeoutDialog = createNetworkTimeoutDialog();
            timeoutDialog.show(groupSmallImageGallery);
        }
    }

    protected boolean onPopupWindowClick(View v, MotionEvent event) {
        queryInitData();
        return super.onPopupWindowClick(v, event);
    }

    private List<String> oriImgUrlList;

    private void loadPictures(List<ActivityImage> activityImages) {

        oriImgUrlList = new ArrayList<String>();
        imgUrlList = new ArrayList<String>();

        for (ActivityImage image : activityImages) {
            imgUrlList.add(image.getImageUrl());
            oriImgUrlList.add(image.getOriginalImageUrl());
        }

        // The adapter is built only while it is null. The delete path nulls it first so that a new
        // one is made over the rebuilt lists.
        if (bigGalleryAdapter == null) {
            bigGalleryAdapter = new GalleryAdapter(this, imageLoader, oriImgUrlList,
                    imgUrlList, groupBigImageProgressbar);

            groupBigImageGallery.setAdapter(bigGalleryAdapter);
        }

        int index = 0;
        if (!TextUtils.isEmpty(selectedUrl)) {
            // indexOf returns -1 when the URL is not in the list.
            index = oriImgUrlList.indexOf(selectedUrl);
            setGallerySelection(index);
        }

        /** 初始化演示imagegallery */
        groupSmallImageGallery.setAdapter(new SmallGalleryAdapter());

        // Selection is applied again after the thumbnail adapter is set, because that strip had no
        // adapter during the first call. A missing URL falls back to the first image.
        if (!TextUtils.isEmpty(selectedUrl)) {
            index = oriImgUrlList.indexOf(selectedUrl);

            if (index < 0) {
                index = 0;
            }

            setGallerySelection(index);
        }
        /** 给imagegallery设置item点击事件监听 */
        groupSmallImageGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Moving the large gallery fires its selection listener, which then syncs the
                // thumbnails.
                groupBigImageGallery.setSelection(position);
            }
        });

        groupBigImageGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, final View view, final int position,
                    long id) {
                // After a 300 ms delay the original image is loaded into the selected view. The
                // title is then formatted as a 1-based position over the total; for example,
                // position 2 of 8 images passes 3 and 8.
                groupSmallImageGallery.setSelection(position);
                view.postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        imageLoader.loadDrawableFromFario(oriImgUrlList.get(position),
                                (ImageView) view, null, oriImgUrlList.get(position),
                                new AsyncImageLoader.CompleteNotify() {

                                    @Override
                                    public void onComplete(boolean completed) {
                                        // The shared progress bar is hidden only when its tag
                                        // equals this position, so a load that ends for an image
                                        // already scrolled past leaves the bar alone.
                                        if (groupBigImageProgressbar.getTag().equals(position)) {
                                            groupBigImageProgressbar
                                                    .setVisibility(View.INVISIBLE);
                                        }
                                    }
                                });
                        String titleStr = getString(R.string.group_picturs_title);
                        title.setText(String.format(titleStr, position + 1,
                                oriImgUrlList.size()));
                    }
                }, 300l);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        /** 给大图gallery设置滑动到第一条/最后一条之后的事件监听 */
        groupBigImageGallery.setOnFlingListener(new SlideGallery.OnFlingListener() {

            public boolean scroll(int direction) {

                // The fling direction is added to the current position; for example, position 0
                // with -1 gives -1 and shows the "already first" toast. A result past the end
                // shows "already last". It returns true in every case.
                int i = groupBigImageGallery.getSelectedItemPosition() + direction;

                if (i < 0) {
                    displayToast(R.string.already_first);
                } else if (i >= imgUrlList.size()) {
                    displayToast(R.string.already_last);
                }

                return true;
            }
        });

        groupBigImageGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The full-screen viewer receives a file name derived from the original URL, not
                // the URL itself.
                String originUrl = oriImgUrlList.get(position);

                String imageName = Connector.urlToFileName(originUrl);

                Intent intent = new Intent(GroupImageGalleryActivity.this, ImageShower.class);
                intent.putExtra("imageName", imageName);
                startActivity(intent);
            }
        });

        groupBigImageGallery.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                ActivityImage iamge = actvityImages.get(position);

                // Delete rights belong to the image's uploader or the activity creator. The flag
                // only shapes the popup; onActivityResult checks the same rule again.
                boolean hasAuthority = (iamge.getUserId() == getCurrentUser().getId().intValue())
                        || createUserId == getCurrentUser().getId().intValue() ? true : false;

                Intent intent = new Intent(GroupImageGalleryActivity.this, SelectPicPopupWindow.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("hasAuthority", hasAuthority);
                intent.putExtras(bundle);
                startActivityForResult(intent,8898);
                return true;
            }
        });
    }

    /**
     * Keeps both galleries on the same index.
     */
    private void setGallerySelection(int index) {
        groupBigImageGallery.setSelection(index);
        groupSmallImageGallery.setSelection(index);
    }

    protected void setViewActions() {
        shopImageBack.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Only RESULT_OK is handled here; any other result code goes to the superclass.
            // Request 8898 is the long-press popup.
            if(resultCode==RESULT_OK){
                if(requestCode==8898){
                    // "save" is compared case-insensitively, and any other operate value takes the
                    // delete path.
                    if(data.getStringExtra("operate").equalsIgnoreCase("save")){
                        // Captures the rendered view as a bitmap, inserts it into MediaStore, then
                        // scans the external storage root.
                        selectedView.setDrawingCacheEnabled(true);
                        Bitmap bitmap = selectedView.getDrawingCache();
                        MediaStore.Images.Media.insertImage(getContentResolver(),bitmap,"myPhoto","");
                        MediaScannerConnection.scanFile(this, new String[] { Environment.getExternalStorageDirectory().toString() }, null, null);
                        displayToast("图片保存成功!");
                    }else{
                        int index = (int) groupBigImageGallery.getSelectedItemId();
                        ActivityImage activityImage = actvityImages.get(index);
                        if(activityImage.getUserId()==getCurrentUser().getId().intValue()||createUserId==getCurrentUser().getId().intValue()){
                            // The local list is changed first, and both galleries are rebuilt from
                            // it before the server has answered.
                            actvityImages.remove(index);
                            bigGalleryAdapter = null;
                            selectedUrl = null;
                            loadPictures(actvityImages);
                            /** 发送网络请求到后台删除图片 */
                            ClientRequest.httpPost(this, null, R.string.group_delete_image,
                                    "com.taobao.fario.ACTION_DELETE_IMAGES", "com.taobao.fario.ACTION_DELETE_IMAGES", "imageId",
                                    activityImage.getId(), "imageUrl", activityImage.getId(), "activityId",
                                    actId, "currentUserId", getCurrentUser().getId(),
                                    "imageUrl", 100);

                            // The same index now points at the image that followed the deleted
                            // one. For example, deleting index 2 of 5 leaves 4 images and selects
                            // index 2. With none left, the screen closes.
                            int size = actvityImages.size();
                            if(size>0&&index<size){
                                setGallerySelection(index);
                            }else if(size==1){
                                setGallerySelection(0);
                            }else if(size==0){
                                finish();
                            }
                        }else{
                            displayToast("您没有权限删除该图片!");
                        }
                    }
                }
            }else{
                super.onActivityResult(requestCode, resultCode, data);
            }

    }

    @Receiver(actions = {
            "com.taobao.fario.ACTION_DELETE_IMAGES",
            "com.taobao.fario.ACTION_DELETE_IMAGES"
    }, phase = "on_resume")
    public void onDeleteImageSucceed(Context context, Intent intent) {

        ParseJson parseJson = new ParseJson(intent, String.class);

        // On success the message from the response body is shown; otherwise the error message is
        // shown.
        if (parseJson.isRequestSucceed()) {
            String msg = parseJson.readValue(String.class);
            displayToast(msg);
        } else {
            displayToast(parseJson.getMsg());
        }
    }

    /**
     * Holds the thumbnail ImageView of one row.
     */
    static class ViewCache {
        ImageView groupImageView;
    }

    /**
     * Reads imgUrlList on every call, so it always shows the list that loadPictures built most
     * recently.
     */
    class SmallGalleryAdapter extends BaseAdapter {

        public int getCount() {
            return imgUrlList.size();
        }

        public Object getItem(int position) {
            return imgUrlList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            View rowView = null;
            ViewCache viewCache = null;

            // A new row is inflated on each call. It shows the default drawable until imageLoader
            // replaces it with the thumbnail at that URL.
            rowView = inflater.inflate(R.layout.group_gallery_image_item_layout, null);

            viewCache = new ViewCache();
            viewCache.groupImageView = (ImageView) rowView.findViewById(R.id.group_image);
            viewCache.groupImageView.setImageResource(defaultResourceId);

            String url = (String) getItem(position);
            viewCache.groupImageView.setTag(url);

            imageLoader.loadDrawableFromFario(url, viewCache.groupImageView, defaultResourceId,
                    position);

            return rowView;
        }
    }
}
