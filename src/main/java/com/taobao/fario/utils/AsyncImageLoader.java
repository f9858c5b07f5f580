/*
 * Loads images for views from a shared in-memory cache, a local file store or the network, and
 * uploads files through Connector. loadDrawable turns a path into a full URL and a file name and
 * tries the memory cache. On a miss it either loads on a pool thread and posts the result back
 * through a Handler, or, with no callback, loads synchronously. The loadDrawableFromFario
 * overloads tag the view and load, and the callback applies the image or a default resource only
 * while the view's tag still matches.
 */
package com.taobao.fario.utils;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.taobao.fario.activity.BaseActivity;
import com.taobao.fario.connection.action.Connector;
import com.taobao.fario.usertrace.ServerInfo;
import com.taobao.fario.view.RoundImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AsyncImageLoader {
    /**
     * A single region created with size 32 through CacheUtils and shared by every loader under
     * this name; readCache and writeCache only govern this instance's reads and writes.
     */
    private static final LruMap<String, Drawable> imageCaches = CacheUtils.getCacheRegion("AsyncImageLoaderCache", 32);
    private static final String TAG = "AsyncImageLoader";
    private boolean readCache;
    private boolean writeCache;

    public void setCacheCanWrite(boolean canWrite) {
        this.writeCache = canWrite;
    }

    public void setCacheCanRead(boolean canRead) {
        this.readCache = canRead;
    }

    public AsyncImageLoader() {
        // Reads the cache but never writes to it, so images loaded by such a loader are not added
        // to memory.
        this(true, false);
    }

    public AsyncImageLoader(boolean canReadCache, boolean canWriteCache) {
        readCache = canReadCache;
        writeCache = canWriteCache;
    }

    private void putToCache(String fileName, Drawable drawable) {
        if (writeCache) {
            imageCaches.put(fileName, drawable);
        }
    }

    private Drawable getFromCache(String fileName) {
        return readCache ? imageCaches.get(fileName) : null;
    }

    private void removeFromCache(String fileName) {
        // Removal is not governed by either flag.
        imageCaches.remove(fileName);
    }

    public interface ImageCallback {
        void imageLoaded(Drawable imageDrawable, String imageUrl, Object oriKey);
    }

    public void loadDrawableFromFario(String edpUrl, ImageView iv, Integer defaultImageResourceId) {
        loadDrawableFromFario(edpUrl, iv, defaultImageResourceId, null);
    }

    public void loadDrawableFromFario(String edpUrl, final ImageView iv, final Integer defaultImageResourceId, Object oriKey) {
        loadDrawableFromFario(edpUrl, iv, defaultImageResourceId, oriKey, null);
    }

    public void loadDrawableFromFario(String edpUrl, final ImageView iv, final Integer defaultImageResourceId, Object oriKey, CompleteNotify completeNotify) {
        loadDrawableFromFario(edpUrl, iv, defaultImageResourceId, oriKey, completeNotify, false);
    }

    public void loadDrawableFromFario(String edpUrl, final View iv, final Integer defaultImageResourceId, Object oriKey, final CompleteNotify completeNotify, final boolean setBackground) {
        loadDrawableFromFario(edpUrl, iv, defaultImageResourceId, oriKey, completeNotify, setBackground, 0);
    }

    public void loadDrawableFromFario(String edpUrl, final View iv, final Integer defaultImageResourceId, Object oriKey, final CompleteNotify completeNotify, final boolean setBackground, final int setDefaultImageOfter) {
        if (iv == null) {
            return;
        }
        // A non-null oriKey becomes the view tag; otherwise an existing tag is reused as the key,
        // so the callback can tell whether the view was given another image in the meantime.
        if (oriKey != null) {
            iv.setTag(oriKey);
        } else if (iv.getTag() != null) {
            oriKey = iv.getTag();
        }
        // Clears the file name before loading; the callback sets it again from the loaded URL.
        if (iv instanceof RoundImageView) {
            ((RoundImageView) iv).setFileName(null);
        }
        if (edpUrl != null) {
            final Object key = oriKey;
            loadDrawable(edpUrl, key, new ImageCallback() {
                public void imageLoaded(Drawable imageDrawable, String imageUrl, Object imageTag) {
                    try {
                        // Drops stale results: the view tag must equal the key the load started
                        // with, and a null tag accepts only a null key. E.g. if the tag became B
                        // after loading A started, the result for A is ignored.
                        if (iv.getTag() != null) {
                            if (!iv.getTag().equals(imageTag)) {
                                return;
                            }
                        } else {
                            if (imageTag != null) {
                                return;
                            }
                        }
                        if (iv instanceof RoundImageView) {
                            ((RoundImageView) iv).setFileName(Connector.urlToFileName(imageUrl));
                        }
                        // A null drawable, as from a failed load, falls back to the default
                        // resource, delayed by setDefaultImageOfter milliseconds when that value
                        // is positive.
                        if (imageDrawable != null) {
                            // With setBackground false the view must be an ImageView, or the cast
                            // fails.
                            if (setBackground) {
                                iv.setBackgroundDrawable(imageDrawable);
                            } else {
                                ((ImageView) iv).setImageDrawable(imageDrawable);
                            }
                        } else if (defaultImageResourceId != null) {
                            if (setBackground) {
                                if (setDefaultImageOfter > 0) {
                                    iv.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            iv.setBackgroundResource(defaultImageResourceId);
                                        }
                                    }, setDefaultImageOfter);
                                } else {
                                    iv.setBackgroundResource(defaultImageResourceId);
                                }
                            } else {
                                if (setDefaultImageOfter > 0) {
                                    iv.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            ((ImageView) iv).setImageResource(defaultImageResourceId);
                                        }
                                    }, setDefaultImageOfter);

                                } else {
                                    ((ImageView) iv).setImageResource(defaultImageResourceId);
                                }
                            }
                        }
                    } finally {
                        // Runs in finally, so completeNotify also hears about stale results, and
                        // it reports true only when a drawable arrived.
                        AsyncImageLoader.this.notify(completeNotify, imageDrawable != null);
                    }

                }
            });
        } else {
            // With no URL only the default resource is applied, and completeNotify is called, with
            // false, only when a default id is given.
            Log.w(TAG, "url is null");
            if (defaultImageResourceId != null) {
                if (setBackground) {
                    if (setDefaultImageOfter > 0) {
                        iv.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                iv.setBackgroundResource(defaultImageResourceId);
                            }
                        }, setDefaultImageOfter);
                    } else {
                        iv.setBackgroundResource(defaultImageResourceId);
                    }
                } else {
                    if (setDefaultImageOfter > 0) {
                        iv.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ((ImageView) iv).setImageResource(defaultImageResourceId);
                            }
                        }, setDefaultImageOfter);
                    } else {
                        ((ImageView) iv).setImageResource(defaultImageResourceId);
                    }
                }
                notify(completeNotify, false);
            }
        }
    }

    private void notify(CompleteNotify completeNotify, boolean complete) {
        if (null != completeNotify) {
            completeNotify.onComplete(complete);
        }
    }

    private String assembleUrl(String edpUrl) {
        if (edpUrl != null && !edpUrl.startsWith("http://")) {
            edpUrl = ServerInfo.getInstance().getUrlConfig().getCommon().assembleUrl(edpUrl);
        }
        return edpUrl;
    }

    /**
     * On a memory hit it calls the callback synchronously and returns the drawable; with a
     * callback and a miss it returns null and delivers the result later; without a callback it
     * blocks on the local store and then the network.
     */
    public Drawable loadDrawable(String imageUrl, final Object oriKey, final ImageCallback imageCallback) {
        final String fullUrl = assembleUrl(imageUrl);
        // This file name keys both the memory cache and the local file store.
        final String fileName = Connector.urlToFileName(fullUrl);
        Drawable drawableCache = getDrawbleFromRam(fileName);
        if (drawableCache != null) {
            // 如果内存管理中存在图片
            if (imageCallback != null) {
                imageCallback.imageLoaded(drawableCache, fullUrl, oriKey);
            }
            return drawableCache;
        }
        if (imageCallback != null) { // 启动新线程从服务器获取图片
            // Created on the calling thread, so handleMessage, and with it the callback, runs on
            // that thread's Looper; the caller needs one, such as the main thread.
            final Handler handler = new Handler() {
                public void handleMessage(Message message) {
                    imageCallback.imageLoaded((Drawable) message.obj, fullUrl, oriKey);
                }
            };
            ThreadPoolUtils.execute1(new Runnable() {
                public void run() {
                    Drawable drawableFromSdCard = Connector.getImageFromSd(fileName);
                    // A local hit goes to memory as is; a network result goes to memory only if it
                    // is a BitmapDrawable, and a failed download leaves null, which is still sent
                    // to the callback.
                    if (drawableFromSdCard == null) {
                        try {
                            drawableFromSdCard = Connector.loadImageFromUrl(fullUrl);
                            if (drawableFromSdCard != null && drawableFromSdCard instanceof BitmapDrawable) {
                                putToRam(drawableFromSdCard, fileName);
                            }
                        } catch (Exception e) {
                        }
                    } else {
                        putToRam(drawableFromSdCard, fileName);
                    }
                    // message.obj carries the drawable, possibly null; handleMessage does not
                    // check what.
                    Message message = handler.obtainMessage(0, drawableFromSdCard);
                    handler.sendMessage(message);
                }
            });

            return null;
        } else { // 本地直接获取图片
            Drawable drawable = Connector.getImageFromSd(fileName);
            if (drawable != null) {
                putToRam(drawable, fileName);
            } else {
                try {
                    drawable = Connector.loadImageFromUrl(fullUrl);
                    if (drawable != null && drawable instanceof BitmapDrawable) {
                        putToRam(drawable, fileName);
                    }
                } catch (Exception e) {
                }
            }
            return drawable;
        }
    }

    /**
     * A null drawable evicts the name from memory and deletes its local copy; a non-null one is
     * stored only if writeCache is set.
     */
    private void putToRam(Drawable drawable, String fileName) {
        if (!TextUtils.isEmpty(fileName)) {
            if (drawable == null) {
                removeFromCache(fileName);
                Connector.removeImageFromSdCard(fileName);
            } else {
                putToCache(fileName, drawable);
            }
        }
    }

    // 从内存中获取图片信息
    private Drawable getDrawbleFromRam(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return null;
        } else {
            return getFromCache(fileName);
        }
    }


    public interface CompleteNotify {
        public void onComplete(boolean isImage);

    }

    /**
     * Uploads on a pool thread and acts on the response only when it reports success, using the
     * returned value as the URL of the uploaded image.
     */
    public void uploadFile(final File file, final String fileName, final String requestURL,
                           final String newName, final Map<String, Object> params) {
        ThreadPoolUtils.execute2(new Runnable() {

            @Override
            public void run() {
                String s = Connector
                        .uploadFile(file, fileName, requestURL, newName, params, null, 0);
                ParseJson json = new ParseJson(s);
                if (json.isRequestSucceed()) {
                    String value = json.readValue(String.class);
                    // putToRam with null evicts the old image for that URL from memory and deletes
                    // its local file before the uploaded file is saved under the same name.
                    clearCache(Connector.urlToFileName(value));
                    Connector.saveImageToSdCard(file, Connector.urlToFileName(value));
                }
            }

        });
    }

    /**
     * Same steps as uploadFile but on the calling thread; returns the server value on success and
     * an empty string otherwise.
     */
    public String syncUploadFile(final File file, final String fileName, final String requestURL,
                                 final String newName, final Map<String, Object> params) {
        String s = Connector
                .uploadFile(file, fileName, requestURL, newName, params, null, 0);
        ParseJson json = new ParseJson(s);
        String value = "";
        if (json.isRequestSucceed()) {
            value = json.readValue(String.class);
            clearCache(Connector.urlToFileName(value));
            Connector.saveImageToSdCard(file, Connector.urlToFileName(value));
        }
        return value;
    }

    /**
     * Uploads the files one by one on a pool thread, keeping a result URL per index and success
     * and failure counts that drive progressDialog; a null or empty list reports success at once
     * with true and no URLs.
     */
    public void uploadFiles(final BaseActivity.CallBackProgressDialog progressDialog, final List<File> files, final String fileName, final String requestURL,
                            final String newName, final Map<String, Object> params) {
        if (files != null && files.size() != 0) {
            final int size = files.size();
            if (progressDialog != null) {
                progressDialog.updateState(size, 0, 0, 0);
            }
            final ArrayList<String> returnUrls = new ArrayList<String>(size);
            // Copies the list so the loop reads its own snapshot; returnUrls is filled with null
            // so set(i, ...) works for each index and failed slots stay null.
            final List<File> arrayList = new ArrayList<File>(size);
            for (int i = 0; i < size; i++) {
                arrayList.add(files.get(i));
                returnUrls.add(null);
            }
            ThreadPoolUtils.execute2(new Runnable() {

                @Override
                public void run() {

                    int fail = 0;
                    int success = 0;
                    for (int i = 0; i < size; i++) {
                        String s = Connector.uploadFile(arrayList.get(i), fileName, requestURL,
                                newName, params, progressDialog,
                                i);
                        // Always false here, so onFailue is told the state was not updated.
                        boolean updateState = false;
                        if (s != null) {
                            ParseJson json = new ParseJson(s);
                            if (json.isRequestSucceed()) {
                                success++;
                                returnUrls.set(i, json.getMsg());
                            } else {
                                fail++;
                                if (progressDialog != null) {
                                    progressDialog.onFailue(updateState, fail);
                                }
                            }
                        } else {
                            fail++;
                            if (progressDialog != null) {
                                progressDialog.onFailue(updateState, fail);
                            }
                        }
                        if (progressDialog != null) {
                            // E.g. 5 files, with index 2 just failed after two successes, gives
                            // updateState(5, 3, 2, 1).
                            progressDialog.updateState(size, success + fail, success, fail);
                        }
                    }
                    if (progressDialog != null) {
                        try {
                            // Waits three seconds on the worker thread before dismissing, leaving
                            // the final counts on screen; an interrupt only ends the wait early.
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                        }
                        progressDialog.dismiss();
                        // Any failure ends with onComplete, otherwise onSuccess; both get false
                        // and the URLs in file order.
                        if (fail > 0) {
                            progressDialog.onComplete(false, returnUrls);
                        } else {
                            progressDialog.onSuccess(false, returnUrls);
                        }
                    }
                }

            });
        } else {
            if (progressDialog != null) {
                progressDialog.onSuccess(true, null);
            }
        }
    }

    private void clearCache(String value) {
        // Empty names are skipped, so an empty server value neither evicts nor deletes anything.
        if (!TextUtils.isEmpty(value)) {
            putToRam(null, value);
        }
    }
}
