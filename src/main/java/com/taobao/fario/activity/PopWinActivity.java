package com.taobao.fario.activity;

import android.view.MotionEvent;
import android.view.View;

import com.taobao.fario.R;

public abstract class PopWinActivity extends BaseActivity {
    /**
     * Static, so one window is shared by every activity. The synchronized method locks the calling
     * instance, not the class.
     */
    protected static  SimplePopupWindow currentPopWin;

    protected synchronized SimplePopupWindow createNetworkTimeoutDialog(){
        if (currentPopWin == null) {
            currentPopWin = new SimplePopupWindow();
        }
        return currentPopWin;
    }

    protected boolean onPopupWindowClick(View parentView, MotionEvent event){
        return false;
    }

    public class SimplePopupWindow {
        public void show(View view){
            show();
        }

        /**
         * Both overloads ignore any view and only show the server-timeout toast.
         */
        public void show(){
            displayToast(R.string.connect_to_server_timeout);
        }
    }
}
