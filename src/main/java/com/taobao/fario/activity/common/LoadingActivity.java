/*
 * Splash screen that, on a background thread, restores a saved user, starts the push service and
 * syncs contacts and data, or unregisters system contacts when no user is stored. After that work,
 * it posts a delayed jump to either the navigation screen or the group list on the Handler created
 * in onCreate. The same Handler delivers callbacks to the contact observer. The activity adds
 * itself to the BaseActivity list when created and removes itself when destroyed.
 */
package com.taobao.fario.activity.common;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.taobao.fario.R;
import com.taobao.fario.activity.BaseActivity;
import com.taobao.fario.activity.group.GroupListActivity;
import com.taobao.fario.beans.UserInfo;
import com.taobao.fario.persistent.ContactPersistent;
import com.taobao.fario.persistent.InteractivePersistent;
import com.taobao.fario.service.push.PushService;
import com.taobao.fario.utils.FileUtils;
import com.taobao.fario.utils.ParseJson;

public class LoadingActivity extends Activity {

    private SharedPreferences sharedPreferences = null;
    private SharedPreferences.Editor editor = null;

    private Handler handler;
    /**
     * Static, so the contact observer is registered at most once per process even if this activity
     * is created again; it is set only from AutoLoginThread, just before registering.
     */
    private static boolean isRegisterContactObserver = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        sharedPreferences = getSharedPreferences("navigation", MODE_PRIVATE);
        editor = sharedPreferences.edit();
        // Created on the main thread, so the Runnable posted from AutoLoginThread and the
        // ContactObserver callbacks both run on the main thread.
        handler = new Handler();
        addActivityToList();


        setContentView(R.layout.loading_layout);

        // Started before checkFarioDir, so the login work and the directory check may overlap.
        new AutoLoginThread().start();

        FileUtils.checkFarioDir();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        removeActivity();
    }


    private void registerContactObserver() {
        // One observer instance watches both the SIM contact URI and the phone contacts URI, with
        // descendant URIs included.
        Uri uriSim = Uri.parse("content://icc/adn");
        ContactObserver contactObserver = new ContactObserver(handler);
        //注册sim联系人观察者
        getContentResolver().registerContentObserver(uriSim, true, contactObserver);
        //注册手机联系人观察者
        getContentResolver().registerContentObserver(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, true, contactObserver);
    }


    private void gotoMain() {
        Intent intent = new Intent();
        intent.setClass(LoadingActivity.this, GroupListActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_enter_right_to_left, R.anim.activity_exit);
        finish();
    }

    private void gotoNavigation() {
        Intent intent = new Intent();
        intent.setClass(LoadingActivity.this, NavigationActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_enter_right_to_left, R.anim.activity_exit);
        finish();
    }


    private void addActivityToList() {
        BaseActivity.addActivityToList(this);
    }

    private void removeActivity() {
        BaseActivity.removeActivity(this);
    }


    /**
     * Runs the contact and data sync off the main thread while the loading layout is shown.
     */
    private class AutoLoginThread extends Thread {
        @Override
        public void run() {
            // 1.尝试自动登录
            // 1.1 判断本地是否有存储用户信息
            // 1.2 如果有用户信息，设为当前用户并同步联系人与数据
            // 1.3 如果没有本地数据则解除手机绑定

            SharedPreferences userSharedPreferences = getSharedPreferences("user_info", MODE_PRIVATE);
            // The empty default sends a missing key to the else branch, the same as an empty
            // stored string.
            String userInfoData = userSharedPreferences.getString("userInfo", "");
            if (!TextUtils.isEmpty(userInfoData)) {
                UserInfo userInfo = ParseJson.jsonToObject(userInfoData, UserInfo.class, ParseJson.allFields(UserInfo.class));
                // If parsing yields null, neither sync nor unregister runs, but the delayed
                // navigation below still happens.
                if (userInfo != null) {
                    UserInfo.setCurrentUser(userInfo);
                    startService(new Intent(LoadingActivity.this, PushService.class));

                    ContactPersistent contactPersistent = new ContactPersistent(LoadingActivity.this, userInfo);
                    contactPersistent.synContact();

                    if (!isRegisterContactObserver) {
                        isRegisterContactObserver = true;
                        //注册联系人观察者
                        registerContactObserver();
                    }

                    //开启数据全同步
                    InteractivePersistent interactivePersistent = new InteractivePersistent(LoadingActivity.this, userInfo);
                    interactivePersistent.persistent();
                }
            }else{
                //本地无用户登陆信息，则直接解除手机绑定
                UserInfo userInfo=new UserInfo();
                // A user with id -1 is built only so ContactPersistent can run unRegSysContact.
                userInfo.setId(-1);
                ContactPersistent contactPersistent = new ContactPersistent(LoadingActivity.this, userInfo);
                contactPersistent.unRegSysContact();
            }

            // The 2000 ms delay starts after the sync work above has finished, so the splash lasts
            // the sync time plus two seconds.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The count is 0 only until the navigation screen has been shown once. On that
                    // run it is stored as 1, so later launches take the else branch to the group
                    // list.
                    int count = sharedPreferences.getInt("count", 0);
                    if (count == 0) {
                        gotoNavigation();
                        count++;
                        editor.putInt("count", count);
                        editor.commit();
                    } else {
                        gotoMain();
                    }
                }
            }, 2000);

        }


    }


    /**
     * 监听联系人信息变化
     */
    private class ContactObserver extends ContentObserver {


        public ContactObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Contact changes are ignored while no user is logged in; otherwise the current user's
            // contacts are updated.
            if(UserInfo.isLogin()){
                // 通知联系人信息已更新
                ContactPersistent contactPersistent = new ContactPersistent(LoadingActivity.this, UserInfo.getCurrentUser());
                contactPersistent.updates();
            }

        }

    }

}
