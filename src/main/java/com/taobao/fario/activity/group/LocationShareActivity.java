/*
 * Shows a map screen whose invite button opens InviteShareActivity with the group activity id and
 * the current invitees. It keeps the invitee list returned on confirm, so the next visit starts
 * from it. The base map activity is configured through overrides: a left back button, a
 * left-aligned title, zoom 15, the share layout on, and the search, page and pop layouts off.
 */
package com.taobao.fario.activity.group;

import android.content.Intent;
import android.location.Location;
import android.view.View;

import com.taobao.fario.R;
import com.taobao.fario.activity.BaseMapActivity;
import com.taobao.fario.beans.map.InviteInfo;

import java.util.ArrayList;

public class LocationShareActivity extends BaseMapActivity {
    /**
     * Starts empty and is replaced with the list returned by InviteShareActivity; it is passed in
     * each time the invite screen is opened.
     */
    private ArrayList<InviteInfo> invitedList = new ArrayList<InviteInfo>();

    @Override
    protected void onResume() {
        super.onResume();
        
        
    }
    
    
    
    @Override
    protected void onPause() {
        super.onPause();
    
        

    }



    @Override
    protected void onDestroy() {
        super.onDestroy();

    }



    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }






    @Override
    public void onLocationChanged(Location location) {
        
    }



    @Override
    protected void setViewActions() {
        setLeftBtnSrc(R.drawable.group_back_src);
        setLeftBtnListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finish();
                
            }
        });
        
        inviteShareBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), InviteShareActivity.class);
                // The group activity id is forwarded from this screen's own launching intent.
                int actId = getIntent().getExtras().getInt("groupActId");
                intent.putExtra("groupActId", actId);
                intent.putParcelableArrayListExtra("invitedUsers", invitedList);
                // Request code 8897 is matched in onActivityResult to pick up the returned
                // invitees.
                startActivityForResult(intent, 8897);
                
            }
        });
        
    }



    @Override
    protected boolean isEnableSearchLayout() {
        return false;
    }



    @Override
    protected int getMapZoom() {
        return 15;
    }



    @Override
    protected boolean isEnableShareLayout() {
        return true;
    }



    @Override
    protected boolean isEnablePageLayout() {
        return false;
    }



    @Override
    protected boolean isEnableLeftBtn() {
        return true;
    }



    @Override
    protected int getTitleTextRes() {
        return R.string.par_location;
    }



    @Override
    protected int getTitleGravity() {
        return TITLE_LEFT;
    }



    @Override
    protected boolean isEnablePopBtn() {
        return false;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed result replaces the list; backing out returns RESULT_CANCELED and keeps
        // the previous selection.
        if (requestCode == 8897 && RESULT_OK == resultCode) {
            invitedList = data.getParcelableArrayListExtra("invitedUsers");
        }
    }

}
