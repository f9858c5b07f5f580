/*
 * Shows one group activity's detail screen and its comments, and lets the user act on that
 * activity. Once a user is logged in, it requests the detail for the id in the launching intent.
 * The detail fills a header cell (subject, time, place, description, contact, partner avatars,
 * photos) above a pull-to-refresh list of comments. Requests go through ClientRequest and name
 * broadcast actions, and the @Receiver methods handle the results and update the shared actDetail
 * and views. Comments are paged by requestMoreData, which asks from the current loaded size, while
 * removeOrAddFooter keeps the loading footer in step. A comment that fails to send is kept in a
 * file and preloaded the next time the editor opens.
 */
package com.taobao.fario.activity.group;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.taobao.fario.Constant;
import com.taobao.fario.R;
import com.taobao.fario.activity.CameraActivity;
import com.taobao.fario.activity.PopWinActivity;
import com.taobao.fario.activity.user.UserProfileEditActivity;
import com.taobao.fario.adapter.GroupDetailAdapter;
import com.taobao.fario.annotation.Receiver;
import com.taobao.fario.beans.PageBean;
import com.taobao.fario.beans.UserInfo;
import com.taobao.fario.beans.UserInteractiveInfo;
import com.taobao.fario.beans.group.ActDetail;
import com.taobao.fario.beans.group.ActivityComment;
import com.taobao.fario.beans.group.ParticipantInfo;
import com.taobao.fario.config.UrlConfig;
import com.taobao.fario.connection.action.ClientRequest;
import com.taobao.fario.persistent.InteractivePersistent;
import com.taobao.fario.touchListener.MoveListener;
import com.taobao.fario.usertrace.DeviceInfo;
import com.taobao.fario.utils.FileUtils;
import com.taobao.fario.utils.ParseJson;
import com.taobao.fario.view.CustomDialog;
import com.taobao.fario.view.PullDownRefreshListView;
import com.taobao.fario.view.RoundImageView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Listens to the list's scroll so that reaching the bottom can load the next comment page. Photo
 * picking and upload results arrive through the CameraActivity callbacks overridden below.
 */
public class GroupDetailActivity extends CameraActivity implements AbsListView.OnScrollListener {
    /**
     * Format for a map marker web page. The two %f slots take latitude and longitude, and the two
     * %s slots take the title and content. createUrl fills it.
     */
    private static final String BAIDU_URL = "http://api.map.baidu.com/marker?location=%f,%f&title=%s&content=%s&output=html";
    /**
     * Collapsed description height in dp. Callers multiply it by device density to get pixels, so
     * at density 2.0 the cap and the show-all threshold are both 200 px.
     */
    private static final int MAX_DETAIL_HEIGHT = 100;
    /**
     * Cap on partner avatars and on activity photos drawn in the header. Items beyond it are still
     * counted but not added as views.
     */
    private static final int MAX_IMAGE_DISPLAY = 8;
    private static final String commentCacheFileEncoding = "utf-8";
    /**
     * Name passed to FileUtils.getRealFile for the single unsent-comment file, whose text is
     * written and read as utf-8.
     */
    private static final String unsaveComment = "unsave_comment.txt";
    /**
     * Null until the first successful detail response and replaced as a whole on each reload.
     * Click handlers read the field at click time, so they always see the latest detail.
     */
    private ActDetail actDetail;

    private View backButton;
    private PullDownRefreshListView mainContentListLayout;
    private View groupDetailFirstCell;
    private TextView subject;
    private TextView groupPositiveCount;
    private TextView groupDetailTime;
    private TextView address;
    private View groupDescriptionLayout;
    private TextView detail;
    private GroupDetailAdapter groupDetailAdapter;
    private ViewGroup partnerContainerLayout;
    private TextView partnerCountLabel;
    private ViewGroup pictureContainerLayout;
    private ViewGroup pictureContainerLayout1;
    private ViewGroup pictureContainerLayout2;
    private TextView groupImageCountLabel;

    /**
     * Captured once in setViewActions and put back one second after a drag on the partner strip
     * opens the partner list, so the strip returns to its starting layout.
     */
    private ViewGroup.LayoutParams partnerLayoutParams;
    private int actId;
    private View commentsLayout;
    private TextView commentsCount;
    private LinearLayout menuAddImage;
    private Button menuShare, menuComment, menuEdit, menuJoin, menuQuit, menuInvate;
    /**
     * Created when the comment editor opens and filled from the editor result. On success it is
     * added to the list, on failure it is written to the unsent file, and it is set back to null
     * in both cases.
     */
    private ActivityComment newComment;
    private PageBean<ActivityComment> commentPageBean;
    private PopupWindow sharePopWin;
    private TextView showOrHideDetail;
    /**
     * Tracks whether the description is expanded. The show/hide toggle flips it after it changes
     * the max height.
     */
    private boolean isShowAll;
    /**
     * Format with two slots, for the start text and the end text, used by setViewData.
     */
    private String timeString;
    private TextView visibleRangeText;
    private View groupContactLayout;
    private TextView phoneText;
    /**
     * Creator's contact phone from the last detail. When it is empty, the contact row is hidden
     * and the call listener shows a toast instead of dialing.
     */
    private String telNum;
    private ImageView positiveIconView;
    private View groupPositiveCountLaout;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters: the layout must exist before views are looked up, and the activity id
        // must be read before any request. Without a login, nothing is requested here and
        // onLoginComplete starts the load instead.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_detail_layout);
        bindExternalData();
        initView();
        setViewActions();
        if (checkLogin()) {
            doIfHasLogin();
        }
    }

    @Override
    protected void initView() {
        // The time format and footer are prepared before the first cell. The first cell is
        // inflated here and later handed to the adapter in initList as the top row of the list.
        timeString = getString(R.string.group_detail_time_from_to);
        footerView = inflater.inflate(R.layout.group_list_footer,null);
        initFirstCell();
        super.initView();
    }

    private void initFirstCell() {
        groupDetailFirstCell = inflater.inflate(R.layout.group_detail_first_cell,null);
        initView(this,groupDetailFirstCell);
    }


    /**
     * The adapter is built on the first detail load and again when a reload brings a new comment
     * list; otherwise it is only notified. Every call ends by asking for the next page of comments
     * when fewer are loaded than the count says.
     */
    private void initList() {
        // Reference comparison: a reload replaces actDetail with a new object holding a new
        // comment list, which forces a fresh adapter. Appending to the same list, as paging and
        // new comments do, only needs a notify.
        if (groupDetailAdapter == null || groupDetailAdapter.getData() != actDetail.getComments()) {
            // The footer state is settled before setAdapter, because older Android versions only
            // accept addFooterView before an adapter is set.
            removeOrAddFooter();
            groupDetailAdapter = new GroupDetailAdapter(this, actDetail.getComments());
            groupDetailAdapter.setFirstCell(groupDetailFirstCell);
            groupDetailAdapter.setImageLoader(imageLoader);
            groupDetailAdapter.setInflater(inflater);
            mainContentListLayout.setAdapter(groupDetailAdapter);
            mainContentListLayout.setOnItemClickListener(groupDetailAdapter);
            mainContentListLayout.setOnScrollListener(this); 
            mainContentListLayout.setVisibility(View.VISIBLE);
            mainContentListLayout.setOnRefreshListener(new PullDownRefreshListView.OnRefreshListener() {
                public void onRefresh() {
                        // Never set back to true, so every later reload, including a retry from
                        // the timeout popup, ends with onRefreshComplete instead of closing a
                        // loading dialog.
                        shouldShowLoading = false;
                        queryInitData();
                    }
                });
        }else{
            groupDetailAdapter.notifyDataSetChanged();
        }
        requestMoreData();
    }

    @Override
    protected void onLoginComplete(int resultCode, Intent data) {
        // Any result other than OK closes the screen, because every request here needs the
        // logged-in user's id.
        if (resultCode == RESULT_OK) {
            doIfHasLogin();
        } else {
            finish();
        }
    }

    private void doIfHasLogin() {
        queryInitData();
        setNeedCut(false);
    }

    @Override
    protected void bindExternalData() {
        // The launching intent must carry extras. When the "groupActId" key is absent, getInt
        // yields 0.
        actId = getIntent().getExtras().getInt("groupActId");
    }

    @Override
    protected void setViewActions() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The same partnerMoveListener is also attached to each avatar view in addPartnerImage, so
        // a drag that starts on an avatar reaches it too.
        partnerLayoutParams = partnerContainerLayout.getLayoutParams();
        partnerMoveListener.setMoveOnY(false);
        partnerMoveListener.setCallbackDistance(50);
        partnerContainerLayout.setOnTouchListener(partnerMoveListener);
    }
    /**
     * Runs after every successful detail load, so all menu and header listeners are set again each
     * time. They read fields such as actDetail and actId when clicked rather than values captured
     * here.
     */
    protected void setDetailViewActions() {
        menuComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commentClickListener.onClick(v);
            }
        });
        phoneText.setOnClickListener(callTelphone);
        View.OnClickListener zanClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set before the request is sent, so repeated taps while it is pending
                // only show the toast. The displayed count is raised later, by the receiver.
                if (actDetail.isPositived()) {
                    displayToast("您已经赞过该结伴！");
                }else{
                    actDetail.setPositived(true);
                    // Both the success and failure actions are handled by
                    // onPositiveActivitySucceed, which checks the parsed result.
                    ClientRequest.httpPost(GroupDetailActivity.this, null, R.string.group_positive_activity, "com.taobao.fario.ACTION_POSITIVE_ACTIVITY_SUCCEED", "com.taobao.fario.ACTION_POSITIVE_ACTIVITY_FAILED", "userId",getCurrentUser().getId(), "activityId",actId);
                }
            }
        };
        groupPositiveCountLaout.setOnClickListener(zanClickListener);
        menuShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a format with three %s slots. Worked through: the subject has full-width
                // spaces turned into plain spaces and is trimmed, then come the time text exactly
                // as displayed and the place.
                StringBuilder sb = new StringBuilder("#我的左右,需要有你#");
                sb.append("有趣热闹的结伴就在你的左右！ 我可不想少了你，赶紧走起一起来嘛~")
                .append("主题：%s")
                .append("，时间：%s")
                .append("，地点：%s")
                .append("。左右客户端下载地址：http://download.example/app");
                String content = String.format(sb.toString(),actDetail.getSubject().replace("　"," ").trim(),groupDetailTime.getText().toString(),actDetail.getPlace());
                Intent it = new Intent(Intent.ACTION_SEND);
                it.setType("image/*");
                // Lists every app that accepts an ACTION_SEND of an image. Matching is by
                // substring, so any package whose name contains "bluetooth" or "gm" is dropped,
                // and each name containing "weibo" is inserted at index 0.
                List<ResolveInfo> resInfo = getPackageManager()
                        .queryIntentActivities(it, 0);
                List<ResolveInfo> targetedShareIntents = new ArrayList<ResolveInfo>();
                if (!resInfo.isEmpty()) {
                    for (ResolveInfo info : resInfo) {
                        ActivityInfo activityInfo = info.activityInfo;
                        if (activityInfo.packageName.contains("bluetooth")
                                || activityInfo.packageName.contains("gm")) {
                            continue;
                        }
                        if (activityInfo.packageName.contains("weibo")) {// 使微博排在第一个
                            targetedShareIntents.add(0, info);
                        } else {
                            targetedShareIntents.add(info);
                        }
                    }
                }
                if (!targetedShareIntents.isEmpty()) {
                    PackageManager pm = getPackageManager();
                    // The shared picture is the file at a fixed path from Constant, sent as a file
                    // Uri alongside the text.
                    File file = new File(Constant.system.FARIO_IMG_SHARE);
                    Uri uri = Uri.fromFile(file);
                    initSharePopWin(pm, targetedShareIntents, uri, content);
                    sharePopWin.setAnimationStyle(R.style.rightToLeft);
                    // Anchored at the bottom-right of the window, 20 px in from the right and 130
                    // px up from the bottom.
                    sharePopWin.showAtLocation(v, Gravity.BOTTOM|Gravity.RIGHT, 20,130);
                } else {
                    displayToast("您尚未安装可供分享的应用!");
                }
            }
        });
        //	添加图片
        menuAddImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picked photo comes back through onImageResult(File), which starts the
                // upload.
                new CameraClickListener(R.string.upload_group_photo_msg).onClick(v);
            }
        });
        //	结伴邀请
        menuInvate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the participant picker in invite mode with request code 8895. The chosen
                // users and contacts are posted in onActivityResult.
                ArrayList<ParticipantInfo> selectedIdList = new ArrayList<ParticipantInfo>();
                actDetail.getPartner();
                Intent intent = new Intent();
                intent.setClass(GroupDetailActivity.this, AddParticipantActivity.class);
                intent.putParcelableArrayListExtra("selected_id", selectedIdList);
                intent.putParcelableArrayListExtra("selected_contact", selectedIdList);
                intent.putExtra("isEdit", true);
                intent.putExtra("isInvite", true);
                intent.putExtra("groupActId", actId);
                startActivityForResult(intent, 8895);
            }
        });
        // Join, quit and edit visibility is recomputed from this load's creator and partner list.
        updateJoinButton(actDetail);
        address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                // Builds the marker page from the activity's latitude and longitude, a fixed title
                // label and the place as content. The page is opened with ACTION_VIEW in a new
                // task.
                Uri uri = Uri.parse(createUrl(actDetail.getLatitude(),actDetail.getLongitude(),"活动地点",actDetail.getPlace()));
                intent.setData(uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        showOrHideDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isShowAll) {
                    // Expanding sets a very large max height instead of removing the cap.
                    // Collapsing restores 100 dp converted to pixels.
                    detail.setMaxHeight(100000);
                    showOrHideDetail.setText(R.string.hide_text);
                }else{
                    detail.setMaxHeight((int) (MAX_DETAIL_HEIGHT*DeviceInfo.getInstance().getDeviceDensity()));
                    showOrHideDetail.setText(R.string.show_all_text);
                }
                isShowAll = !isShowAll;
            }
        });
    }

    private String createUrl(double lati, double longi, String title, String address) {
        // The configuration locale controls how %f renders the coordinates. In the default form,
        // 30.5 becomes 30.500000.
        return String.format(getResources().getConfiguration().locale,BAIDU_URL, lati, longi,title,address);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only OK results are handled here. Request code 8896 is the comment editor and 8895 is
        // the invite picker.
        if (resultCode == RESULT_OK) {
            if (requestCode == 8896) {
                String commentContent = data.getStringExtra("content");
                boolean isPublic = data.getBooleanExtra("isCommentPublic", true);
                // Visibility level 0 means public and 1 means not public. When the extra is
                // absent, the comment is treated as public.
                newComment.setVisibleLevel(isPublic?0:1);
                if (!TextUtils.isEmpty(commentContent)) {
                    // newComment appends this text to any content already on the object and fills
                    // in the author fields. The reply target set by onCommentItemClick is kept.
                    newComment(commentContent);
                    showLoadingDialog();
                    // The result arrives at onAddCommentSucceed or onAddCommentFail, and both of
                    // them close this loading dialog.
                    ClientRequest.httpPostRetry(this, null, R.string.group_add_comment, "com.taobao.fario.ACTION_ADD_COMMENT_SUCCEED", "com.taobao.fario.ACTION_ADD_COMMENT_FAILED", 0, "userId", getUserId(),"activityId",actId,"content",newComment.getContent(),"replyToUserId",newComment.getReplyToUserId(),"replyToNickName",newComment.getReplyToNickName(),"isPublic",isPublic);
                }
            }
            if (requestCode == 8895 && resultCode == RESULT_OK) {
                ArrayList<ParticipantInfo> selectedUserList = data.getParcelableArrayListExtra("selected_id");
                ArrayList<ParticipantInfo> selectedContactList = data.getParcelableArrayListExtra("selected_contact");
                // Each list is joined with commas using the toString of each ParticipantInfo. The
                // success and failure action names are empty, so no receiver here reacts, and the
                // toast appears as soon as the request is posted.
                ClientRequest.httpPost(GroupDetailActivity.this, null, R.string.group_add_pateners, "", "","activityId", actId, "currentUserId",getUserId(), "partners", TextUtils.join(",", selectedUserList.toArray()), "phoneNos", TextUtils.join(",", selectedContactList.toArray()));
                displayToast("结伴邀请发送成功！");
            }
        }
        // Every result, including these two, is passed on to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void queryInitData() {
        // The flag blocks overlapping detail requests. onGetDetailSucceed clears it whether the
        // request succeeded or failed.
        if (!isRequetingDetail) {
            isRequetingDetail = true;
            if (shouldShowLoading) {
                showLoadingDialog();
            }
            ClientRequest.httpPost(this, null, R.string.group_other_act_detail, "com.taobao.fario.ACTION_GET_OTHER_ACT_DETAIL_SUCCEED", "com.taobao.fario.ACTION_GET_OTHER_ACT_DETAIL_FAILED", "activityId",actId,"currentUserId",getUserId());
        }
    }

    /**
     * Updates only local state. The current user is marked joined (state 1), any earlier entry for
     * them is removed, and they are put first in the partner list. Avatars and buttons are then
     * redrawn, and the stored join count goes up by one.
     */
    @Receiver(actions="com.taobao.fario.ACTION_JOIN_ACTIVITY_SUCCEED")
    public void onJoinActivitySucceed(Context context, Intent intent){
        UserInfo currentUser = getCurrentUser();
        currentUser.setState(1);
        removeUser(currentUser,actDetail.getPartner());
        actDetail.getPartner().add(0,currentUser);
        initPartnerContainerLayout(actDetail);
        updateJoinButton(actDetail);
        InteractivePersistent interactivePersistent = new InteractivePersistent(getThis());
        UserInteractiveInfo interactiveInfo = interactivePersistent.getUserInteractiveInfo();
        interactiveInfo.setJoinCount(interactiveInfo.getJoinCount() + 1);
        interactivePersistent.setUserInteractiveInfo(interactiveInfo);
        dismissLoadingDialog();
        displayToast(R.string.join_success);
    }

    @Receiver(actions="com.taobao.fario.ACTION_QUIT_ACTIVITY_RESULT")
    public void onQuitActivitySucceed(Context context, Intent intent){
        dismissLoadingDialog();
        ParseJson parseJson = new ParseJson(intent);
        if (parseJson.isRequestSucceed()) {
            UserInfo currentUser = getCurrentUser();
            // State 0 with removal from the list makes am_i_in_Activity return false, so
            // updateJoinButton shows Join again. The stored join count goes down by one.
            currentUser.setState(0);
            removeUser(currentUser,actDetail.getPartner());
            initPartnerContainerLayout(actDetail);
            updateJoinButton(actDetail);
            InteractivePersistent interactivePersistent = new InteractivePersistent(getThis());
            UserInteractiveInfo interactiveInfo = interactivePersistent.getUserInteractiveInfo();
            interactiveInfo.setJoinCount(interactiveInfo.getJoinCount() -1);
            interactivePersistent.setUserInteractiveInfo(interactiveInfo);
            displayToast(R.string.quit_success);
        }else{
            displayToast(R.string.quit_fail);
        }
    }

    /**
     * Removes only the first entry whose id matches. The break right after the removal keeps the
     * loop from reading past the shortened list, and a null list is left alone.
     */
    private void removeUser(UserInfo u,List<UserInfo> list) {
        int size;
        if (list != null) {
            size = list.size();
        }else{
            return;
        }
        for (int i = 0; i < size; i++) {
            if (list.get(i).getId().equals(u.getId())) {
                list.remove(i);
                break;
            }
        }
    }

    @Receiver(actions="com.taobao.fario.ACTION_JOIN_ACTIVITY_FAILED")
    public void onJoinActivityFail(Context context, Intent intent){
        dismissLoadingDialog();
        displayToast(R.string.join_fail);
    }

    @Receiver(actions={"com.taobao.fario.ACTION_POSITIVE_ACTIVITY_SUCCEED","com.taobao.fario.ACTION_POSITIVE_ACTIVITY_FAILED"},phase="on_resume")
    public void onPositiveActivitySucceed(Context context, Intent intent){
        ParseJson parseJson = new ParseJson(intent);
        if (parseJson.isRequestSucceed()) {
            // Shows the stored count plus one, while the stored count itself is left unchanged.
            groupPositiveCount.setText(String.valueOf(actDetail.getPositiveCount()+1));
            actDetail.setPositived(true);
            positiveIconView.setImageResource(R.drawable.group_positive_blue);
        }
        displayToast(parseJson.getMsg());
    }

    /**
     * Opens the editor with request code 8896 and a 140-character limit. The title comes from the
     * clicked view's tag, or the default comment title when there is none. Any saved unsent text
     * is preloaded, and reading it deletes the file.
     */
    private View.OnClickListener commentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A fresh object drops any reply target from an earlier comment. onCommentItemClick
            // sets the reply fields after this runs.
            newComment = new ActivityComment();
            String unuploadComment = readUnuploadComment();
            Intent intent = new Intent();
            intent.putExtra("editComment", true);
            Object tag = v.getTag();
            intent.putExtra("title", tag==null?getString(R.string.comment):tag.toString());
            intent.putExtra("maxLength", 140);
            intent.setClass(getBaseContext(), GroupDetailItemEditActivity.class);
            intent.putExtra("content",TextUtils.isEmpty(unuploadComment)?"":unuploadComment);
            startActivityForResult(intent, 8896);
            overridePendingTransition(R.anim.activity_enter_right_to_left,R.anim.activity_exit_right_to_left);
        }
    };
    /**
     * True until the first pull-to-refresh. It decides whether a detail load shows and later
     * closes a loading dialog.
     */
    private boolean shouldShowLoading = true;


    @Receiver(actions={"com.taobao.fario.ACTION_GET_OTHER_ACT_DETAIL_SUCCEED","com.taobao.fario.ACTION_GET_OTHER_ACT_DETAIL_FAILED"})
    public void onGetDetailSucceed(Context context, Intent intent){
        isRequetingDetail = false;
        ParseJson parseJson = new ParseJson(intent);
        if (parseJson.isRequestSucceed()) {
            actDetail = parseJson.readValue(ActDetail.class);
            setViewData(actDetail);
            setDetailViewActions();
        }else{
            PopWinActivity.SimplePopupWindow dialog = createNetworkTimeoutDialog();
            dialog.show(partnerContainerLayout);	
        }
        // Ends whichever progress UI queryInitData started: the dialog, or the pull-down refresh
        // header.
        if (shouldShowLoading) {
            dismissLoadingDialog();
        }else{
            mainContentListLayout.onRefreshComplete();
        }
    }

    @Override
    protected boolean onPopupWindowClick(View v,MotionEvent m) {
        // Any tap on the popup sends a new detail request, and the isRequetingDetail guard drops
        // it if one is already pending.
        queryInitData();
        return false;
    }

    /**
     * When a touch on the strip or an avatar is released, it opens the partner list. hasCallback
     * blocks a second launch for one second, after which the saved layout params are restored.
     */
    private MoveListener partnerMoveListener = new MoveListener() {
        boolean hasCallback = false;
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Passes the container instead of the touched view, so a move that starts on an avatar
            // acts on the whole strip.
            return super.onTouch(partnerContainerLayout, event);
        }
        @Override
        protected void onTouchUp() {
            if (!hasCallback) {
                hasCallback = true;
                Intent intent = new Intent();
                intent.setClass(GroupDetailActivity.this, GroupPartnerActivity.class);
                intent.putExtra("groupActId", actId);
                intent.putExtra("am_i_in_Activity", am_i_in_Activity());
                startActivity(intent);
                partnerContainerLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hasCallback = false;
                        partnerContainerLayout.setLayoutParams(partnerLayoutParams);
                    }
                }, 1000);
            }
        }
    };

    @Receiver(actions="com.taobao.fario.ACTION_ADD_COMMENT_SUCCEED")
    public void onAddCommentSucceed(Context context, Intent intent){
        dismissLoadingDialog();
        displayToast(R.string.add_comment_success);
        actDetail.getComments().add(0,newComment);
        actDetail.setCommentCount(actDetail.getCommentCount() + 1 );
        initCommentListLayout(actDetail);
        newComment = null;
    }

    @Receiver(actions="com.taobao.fario.ACTION_ADD_COMMENT_FAILED")
    public void onAddCommentFail(Context context, Intent intent){
        dismissLoadingDialog();
        displayToast(R.string.add_comment_fail);
        saveUnuploadComment(newComment);
        newComment = null;
    }

    /**
     * Null comments and empty text are ignored. An IOException is swallowed, so a failed write
     * leaves nothing saved and raises nothing.
     */
    public static void saveUnuploadComment(ActivityComment comment) {
        if (comment != null && !TextUtils.isEmpty(comment.getContent())) {
            try {
                FileUtils.saveFileToSdCard(FileUtils.getRealFile(unsaveComment), comment.getContent().getBytes(commentCacheFileEncoding));
            } catch (IOException e) {
            }
        }
    }
    /**
     * Returns null when there is no file or the read fails. Deleting the file after reading makes
     * the saved text a one-time restore.
     */
    public static String readUnuploadComment() {
        String result = null;
        try {
            File file = FileUtils.getRealFile(unsaveComment);
            if (file != null && file.exists()) {
                result = FileUtils.readFileToString(file, commentCacheFileEncoding);
                file.delete();
            }
        } catch (Exception e) {
        }
        return result;
    }


    private void setViewData(ActDetail act) {
        // The subject and description pass through Html.fromHtml, so markup in them is rendered.
        // Newlines in the description become <br> because HTML ignores them.
        subject.setText(Html.fromHtml(act.getSubject()));
        if (act.isPositived()) {
            positiveIconView.setImageResource(R.drawable.group_positive_blue);
        }
        groupPositiveCount.setText(String.valueOf(act.getPositiveCount()));
        // Month, day and 24-hour time, with the default locale and time zone. A missing date shows
        // the no-start or no-end text instead.
        SimpleDateFormat dfDateFormat = new SimpleDateFormat("MM月dd日 HH:mm");
        String startTime = "时间: "+ (act.getStartDate() ==null ? getString(R.string.no_start_time) :  dfDateFormat.format(act.getStartDate()));
        String endTime;
        if (act.getEndDate() == null) {
            endTime = getString(R.string.no_end_time);
        } else {
            endTime = dfDateFormat.format(act.getEndDate());
        }
        groupDetailTime.setText(Html.fromHtml(String.format(timeString,startTime,endTime)));
        address.setText(TextUtils.isEmpty(act.getPlace()) ? "未设置" : new StringBuffer("地址: ").append(act.getPlace()).toString());
        if (!TextUtils.isEmpty(act.getDetail())) {
            String detailString = act.getDetail().replace("\n", "<br>");
            detail.setText(Html.fromHtml(detailString));
            groupDescriptionLayout.setVisibility(View.VISIBLE);
        }else{
            groupDescriptionLayout.setVisibility(View.GONE);
        }
        // The height is read 100 ms later so the new text has been laid out. The toggle appears
        // only when the text reaches the cap: at density 3, that means 300 px or more.
        detail.postDelayed(new Runnable() {
            @Override
            public void run() {
                float density = DeviceInfo.getInstance().getDeviceDensity();
                if(detail.getHeight() >= MAX_DETAIL_HEIGHT*density){
                    showOrHideDetail.setVisibility(View.VISIBLE);
                }else{
                    showOrHideDetail.setVisibility(View.GONE);
                }
            }
        }, 100);

        // Reads the field rather than the parameter. The only caller passes the field itself, so
        // they are the same object.
        telNum = actDetail.getContactTel();
        if (TextUtils.isEmpty(telNum)) {
            groupContactLayout.setVisibility(View.GONE);
        } else {
            phoneText.setText(getString(R.string.creator_phone, telNum));
            groupContactLayout.setVisibility(View.VISIBLE);
        }
        String[] visibleRange = getResources().getStringArray(R.array.group_visible_range_value);
        int visibleLevel = act.getVisibleLevel();
        // The visibility level is used as an index into the resource array, so it must fall within
        // that array's bounds.
        visibleRangeText.setText("可见范围: "+visibleRange[visibleLevel]);

        updateJoinButton(act);

        initPartnerContainerLayout(act);
        initActImageLayout(act);
        initCommentListLayout(act);
    }

    /**
     * The creator sees Edit, a joined member sees Quit, and anyone else sees Join. With no current
     * user, visibility is left as it is, but all three click listeners are still set.
     */
    private void updateJoinButton(ActDetail act) {
        UserInfo currentUser = getCurrentUser();
        if (currentUser != null) {
            if (act.getCreateUserId().equals(currentUser.getId())) {
                menuJoin.setVisibility(View.GONE);
                menuQuit.setVisibility(View.GONE);
                menuEdit.setVisibility(View.VISIBLE);
            }else if (am_i_in_Activity() ) {
                menuJoin.setVisibility(View.GONE);
                menuQuit.setVisibility(View.VISIBLE);
                menuEdit.setVisibility(View.GONE);
            }else{
                menuJoin.setVisibility(View.VISIBLE);
                menuQuit.setVisibility(View.GONE);
                menuEdit.setVisibility(View.GONE);
            }
        }
        menuJoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserInfo currentUser = getCurrentUser();
                showLoadingDialog();
                ClientRequest.httpPost(GroupDetailActivity.this, null, R.string.group_join_activity, "com.taobao.fario.ACTION_JOIN_ACTIVITY_SUCCEED", "com.taobao.fario.ACTION_JOIN_ACTIVITY_FAILED", "userId",currentUser.getId(), "activityId",actId);
            }
        });
        menuEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("state", 1);
                intent.putExtra("groupActId", actId);
                intent.setClass(GroupDetailActivity.this, GroupCreateEditActivity.class);
                startActivity(intent);
            }
        });
        menuQuit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserInfo currentUser = getCurrentUser();
                // Membership is checked again at click time, so a tap after leaving sends no
                // request.
                if (am_i_in_Activity()) {
                    showLoadingDialog();
                    // Both outcomes go to onQuitActivitySucceed.
                    ClientRequest.httpPost(GroupDetailActivity.this, null, R.string.group_quit_activity, "com.taobao.fario.ACTION_QUIT_ACTIVITY_RESULT", "com.taobao.fario.ACTION_QUIT_ACTIVITY_RESULT", "userId",currentUser.getId(), "activityId",actId);
                }
            }
        });
    }

    private boolean am_i_in_Activity() {
        return am_i_in_Activity(getCurrentUser(), actDetail);
    }

    /**
     * True for the creator, or for a partner with the same id and state 1. A matching partner with
     * any other state, a null user or a null detail all give false.
     */
    public static boolean am_i_in_Activity(UserInfo currentUser,ActDetail act) {
        boolean result = true;
        if (currentUser == null || act == null) {
            return false;
        }
        if (act.getCreateUserId().equals(currentUser.getId())) {
            return result;
        }
        List<UserInfo>  partnerList = act.getPartner();
        for (UserInfo partner:partnerList) {
            if (partner.getId().equals(currentUser.getId())) {
                if (partner.getState() == 1) {
                    return result;
                }
            }
        }
        return false;
    }

    /**
     * The creator always comes first and is marked state 1. The count starts at 1 for the creator,
     * so partners are added only while the count is below 8: with 10 partners, the creator and the
     * first 7 are drawn.
     */
    private void initPartnerContainerLayout(ActDetail actDetail) {
        partnerCountLabel.setText(String.format(getString(R.string.group_partner_text), actDetail.getPartnerCount()));
        partnerContainerLayout.removeAllViews();
        int count = 1;//默认有1个创建者
        List<UserInfo> partnerList = actDetail.getPartner();
        UserInfo creator = actDetail.getCreateUser();
        creator.setState(1);
        addPartnerImage(creator);
        for (UserInfo partner : partnerList) {
            if (count < MAX_IMAGE_DISPLAY) {
                addPartnerImage(partner);
            }
            count++;
        }
    }

    /**
     * Draws up to 8 photos, taking each original URL from the same index, so the originals list
     * must be at least as long. The image count is reset to the full list size, and the rows shown
     * follow the total, with up to 4 filling one row.
     */
    private void initActImageLayout(ActDetail actDetail) {
        pictureContainerLayout1.removeAllViews();
        pictureContainerLayout2.removeAllViews();
        int count = 0;
        List<String> actPics = actDetail.getImages();
        List<String> originalImages = actDetail.getOriginalImages();
        actDetail.setImageCount(actPics.size());
        for (int i = 0; i < actPics.size(); i++) {
            if (count < MAX_IMAGE_DISPLAY) {
                addActImage(actPics.get(i),originalImages.get(i));
            }
            count++;
        }
        if (count == 0) {//没有图片
            pictureContainerLayout.setVisibility(View.GONE);
        }else if (count <= 4) {//只显示一行
            pictureContainerLayout2.setVisibility(View.GONE);
            pictureContainerLayout.setVisibility(View.VISIBLE);
        }else{
            pictureContainerLayout2.setVisibility(View.VISIBLE);
            pictureContainerLayout.setVisibility(View.VISIBLE);
        }
        groupImageCountLabel.setText(getString(R.string.activity_images, actDetail.getImageCount()));
    }

    /**
     * Drops the last child when the strip already holds 8, keeping the cap. An avatar is 50.6 dp
     * square with an 8.33 dp right gap. The pending mark is hidden only for state 1.
     */
    private void addPartnerImage(final UserInfo user) {
        if (partnerContainerLayout.getChildCount() >= MAX_IMAGE_DISPLAY) {
            partnerContainerLayout.removeViewAt(MAX_IMAGE_DISPLAY - 1);
        }
        View view = inflater.inflate(R.layout.group_partner_image, null);
        view.setOnTouchListener(partnerMoveListener);
        ImageView mark = (ImageView) view.findViewById(R.id.group_partner_image_mark);
        if (1 == user.getState()) {
            mark.setVisibility(View.INVISIBLE);
        }else{
            mark.setVisibility(View.VISIBLE);
        }
        RoundImageView imageView = (RoundImageView) view.findViewById(R.id.group_partner_image);
        float density = DeviceInfo.getInstance().getDeviceDensity();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int)Math.rint(density*50.6), (int)Math.rint(density*50.6));
        lp.rightMargin = (int) (8.33*density);
        lp.gravity = Gravity.LEFT;
        String headImg = user.getHeadImgUrl();
        imageView.setOnTouchListener(partnerMoveListener);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(GroupDetailActivity.this, UserProfileEditActivity.class);
                intent.putExtra("userId", user.getId());
                startActivity(intent);
            }
        });
        imageLoader.loadDrawableFromFario(headImg, imageView, user.getDefaultPhoto());
        partnerContainerLayout.addView(view, lp);
    }

    /**
     * Accepts either a URL string or a Bitmap from an upload. Width is the list width minus five
     * 13.3 dp gaps, split four ways: with a 1080 px list at density 3, (1080 − 199.5) / 4 = 220
     * px.
     */
    private void addActImage(final Object urlOrBitmap,final String originalImageUrl) {
        final int childCount = pictureContainerLayout1.getChildCount();
        if (childCount == MAX_IMAGE_DISPLAY) {
            pictureContainerLayout1.removeViewAt(MAX_IMAGE_DISPLAY-1);
        }
        float density = DeviceInfo.getInstance().getDeviceDensity();
        int imageWidth = Double.valueOf((mainContentListLayout.getWidth()-13.3*density*5)/4).intValue();
        ImageView imageView = new ImageView(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(imageWidth, imageWidth);
        imageView.setScaleType((ImageView.ScaleType.CENTER_CROP));
        lp.rightMargin = (int) (13.3*density);
        lp.gravity = Gravity.LEFT;
        if (urlOrBitmap instanceof String) {
            imageLoader.loadDrawableFromFario((String) urlOrBitmap, imageView, R.drawable.group_default_image);
        }else{
            imageView.setImageBitmap((Bitmap) urlOrBitmap);
        }
        // If the first row's only child is a TextView, that placeholder is removed before the
        // first real image is added.
        if (childCount == 1 && pictureContainerLayout1.getChildAt(0) instanceof TextView) {
            pictureContainerLayout1.removeViewAt(0);
        }
        // The first row takes four images, and later ones go to the second row.
        if (pictureContainerLayout1.getChildCount() >=4) {//第一行显示满
            pictureContainerLayout2.addView(imageView,lp);
        }else{
            pictureContainerLayout1.addView(imageView,lp);
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(GroupDetailActivity.this, GroupImageGalleryActivity.class);
                intent.putExtra("groupActId", actId);
                intent.putExtra("am_i_in_Activity", am_i_in_Activity());
                intent.putExtra("selectedUrl", originalImageUrl);
                startActivity(intent);
            }
        });
    }

    /**
     * The label shows the count in parentheses, and the comment section is hidden at zero.
     * initList then builds or refreshes the list and may request the next page.
     */
    private void initCommentListLayout(ActDetail actDetail) {
        int comCount = actDetail.getCommentCount();
        commentsCount.setText(getString(R.string.comment)+"("+comCount+")");
        if (comCount == 0) {
            commentsLayout.setVisibility(View.GONE);
        }else{
            commentsLayout.setVisibility(View.VISIBLE);
        }
        initList();
    }

    /**
     * Sets the item's tag to the reply prefix plus the nickname for the duration of the click, so
     * the editor title reads as a reply, then puts the old tag back. The reply target is set only
     * after the click has created newComment.
     */
    public void onCommentItemClick(ActivityComment comment,View itemView) {
        Object oriTag = itemView.getTag();
        itemView.setTag(getString(R.string.reply)+comment.getNickName());
        commentClickListener.onClick(itemView);
        itemView.setTag(oriTag);
        newComment.setReplyToUserId(comment.getUserId());
        newComment.setReplyToNickName(comment.getNickName());
    }

    /**
     * Creates the object when it is null and appends text to existing content. The creation time
     * and every author field are set again from the current user on each call.
     */
    private void newComment(String content) {
        if (newComment == null) {
            newComment = new ActivityComment();
        }
        if (newComment.getContent()!=null) {
            newComment.setContent(newComment.getContent()+content);
        }else{
            newComment.setContent(content);
        }
        newComment.setActivityId(actId);
        newComment.setGmtCreated(new Date());
        UserInfo currentUser = getCurrentUser();
        newComment.setHeadImg(currentUser.getHeadImgUrl());
        newComment.setNickName(currentUser.getNickname());
        newComment.setUserId(currentUser.getId());
        newComment.setGender(currentUser.getGender());
    }

    /**
     * Confirms with a dialog showing the number before dialing. ACTION_CALL places the call
     * directly, which Android allows only with the call-phone permission.
     */
    View.OnClickListener callTelphone = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (TextUtils.isEmpty(telNum)) {
                displayToast(R.string.no_tel_num_can_not_to_call);
            }else{
                new CustomDialog.Builder(GroupDetailActivity.this).setTitle(R.string.call_creator)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + telNum));
                        startActivity(call);
                    }
                }).setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setMessage(telNum).create().show();
            }
        }
    };

    /**
     * Holds the picked photo until its upload finishes, when it is shown as a thumbnail. It is
     * recycled if the upload fails.
     */
    private Bitmap bitmapToUpload;
    @Override
    protected void onImageResult(Bitmap bitmap) {
        bitmapToUpload = bitmap;
    }

    @Override
    protected void onUploadSuccess(List<String> urls) {
        addActImage(bitmapToUpload, urls.get(0));
        actDetail.setImageCount(actDetail.getImageCount()+1);
        groupImageCountLabel.setText(getString(R.string.activity_images, actDetail.getImageCount()));
        int count= actDetail.getImageCount();
        if (count == 0) {//没有图片
            pictureContainerLayout.setVisibility(View.GONE);
        }else if (count <= 4) {//只显示一行
            pictureContainerLayout.setVisibility(View.VISIBLE);
            pictureContainerLayout1.setVisibility(View.VISIBLE);
            pictureContainerLayout2.setVisibility(View.GONE);
        }else{
            pictureContainerLayout2.setVisibility(View.VISIBLE);
            pictureContainerLayout1.setVisibility(View.VISIBLE);
            pictureContainerLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onUploadFailue(int count) {
        // recycle on a null bitmap throws, and the empty catch absorbs it along with any other
        // exception.
        try {
            bitmapToUpload.recycle();
        } catch (Exception e) {
        }
        bitmapToUpload = null;
        super.onUploadFailue(count);
    }

    @Override
    protected void onImageResult(File photoFile) {
        // Uploads only after a detail has loaded, since the request needs the activity id. The
        // file is sent as the "pic" part with the user id and activity id, and a progress dialog
        // is attached to the description view.
        if(actDetail != null){
            Map<String,Object> map = new HashMap<String, Object>();
            map.put("userId", getCurrentUser().getId());
            map.put("activityId", actDetail.getId());
            ArrayList<File> files = new ArrayList<File>(1);
            files.add(photoFile);
            imageLoader.uploadFiles(createUploadProgressDialog(detail), files,"pic", UrlConfig.getInstance(this).getCommon().assembleUrl(getString(R.string.group_photo_upload)), "image/jpeg", map);
        }
    }

    private void initSharePopWin( PackageManager pm, List<ResolveInfo> apps, final Uri uri, final String content) {
        View popupWindow_view = inflater.inflate(R.layout.group_share_layout, null);
        // With more than five apps, the window is fixed at 500 px high so the list scrolls.
        // Otherwise it wraps its content.
        if (apps.size()>5) {
            sharePopWin = new PopupWindow(popupWindow_view, ViewGroup.LayoutParams.WRAP_CONTENT, 500, true);
        }else{
            sharePopWin = new PopupWindow(popupWindow_view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        }
        // A background drawable is set because older Android versions need one before a
        // PopupWindow closes on outside touches or the back key.
        ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
        sharePopWin.setBackgroundDrawable(dw);
        sharePopWin.update();
        popupWindow_view.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch reaching the root view closes the window. Returning false lets the
                // event continue to the list.
                if (sharePopWin != null && sharePopWin.isShowing()) {
                    sharePopWin.dismiss();
                }
                return false;
            }
        });
        ListView listView=(ListView)popupWindow_view.findViewById(R.id.share_list_layout);
        adapter = new AppAdapter(pm, apps);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Sends the image Uri and share text straight to the chosen app's component, in a
                // new task.
                ResolveInfo launchable = adapter.getItem(position);
                ActivityInfo activity = launchable.activityInfo;
                ComponentName name = new ComponentName(
                        activity.applicationInfo.packageName, activity.name);
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.putExtra(Intent.EXTRA_TEXT, content);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setType("image/*");
                intent.setComponent(name);
                startActivity(intent);
            }

        });
    }

    /**
     * The share list adapter, replaced each time the popup is built.
     */
    private AppAdapter adapter =null;
    //	分享应用列表
    class AppAdapter extends ArrayAdapter<ResolveInfo> {
        private PackageManager pm=null;
        AppAdapter(PackageManager pm, List<ResolveInfo> apps) {
            super(GroupDetailActivity.this, R.layout.group_share_item_layout,
                    apps);
            this.pm=pm;
        }

        @Override
        public View getView(int position, View convertView,
                            ViewGroup parent) {
            if (convertView == null) {
                convertView=newView(parent);
            }
            bindView(position, convertView);
            return(convertView);
        }
        private View newView(ViewGroup parent) {
            return(getLayoutInflater()
                    .inflate(R.layout.group_share_item_layout,
                            parent, false));
        }
        private void bindView(int position, View row) {
            TextView label=(TextView)row.findViewById(R.id.app_text);
            label.setText(getItem(position).loadLabel(pm));
            ImageView icon=(ImageView)row.findViewById(R.id.app_icon);
            icon.setImageDrawable(getItem(position).loadIcon(pm));
        }
    }

    /**
     * Offset sent with the last page request: the number of comments loaded at that moment.
     */
    private int lastIndex;
    private View footerView;
    private boolean isRequetingDetail;
    private boolean isRequetingComment;

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // Forwards each scroll to the list so its pull-down refresh keeps working. The bottom is
        // reached when the visible range ends at the total: first 5 + visible 6 = total 11.
        mainContentListLayout.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        if (firstVisibleItem + visibleItemCount == totalItemCount&&totalItemCount!=0)// 如果滚动到底部
        {
            isRefreshFoot = true;
        } else {
            isRefreshFoot = false;
        }
    }

    private boolean isRefreshFoot;

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // More comments load only when scrolling comes to rest at the bottom, not on every scroll
        // event.
        if (isRefreshFoot && AbsListView.OnScrollListener.SCROLL_STATE_IDLE == scrollState) {
            requestMoreData();
        }
    }

    /**
     * Asks from the loaded size: with 20 of 45 loaded, the index is 20. The footer is updated even
     * when no request goes out.
     */
    private void requestMoreData() {
        if (!isRequetingComment) {
            if (actDetail != null && actDetail.getComments().size() < actDetail.getCommentCount()) {
                isRequetingComment  = true;
                lastIndex = actDetail.getComments().size();
                // Both outcomes use the same action, so onActCommentResults parses the result to
                // tell them apart.
                ClientRequest.httpPost(this, null, R.string.group_act_comments,"com.taobao.fario.ACTION_ACT_MORE_COMMENTS_SUCCEED", "com.taobao.fario.ACTION_ACT_MORE_COMMENTS_SUCCEED", "activityId",actId,"index",lastIndex,"currentUserId",UserInfo.getCurrentUserId());
            }
            removeOrAddFooter();
        }
    }

    @Receiver(actions={"com.taobao.fario.ACTION_ACT_COMMENTS_SUCCEED","com.taobao.fario.ACTION_ACT_MORE_COMMENTS_SUCCEED"})
    public void onActCommentResults(Context context, Intent intent){
        isRequetingComment = false;
        ParseJson parseJson = new ParseJson(intent, ActivityComment.class);
        if (parseJson.isRequestSucceed()) {
            commentPageBean = parseJson.readValue(PageBean.class);
            if (commentPageBean != null) {
                actDetail.setCommentCount(commentPageBean.getCount());
                if (actDetail.getComments() == null) {
                    actDetail.setComments(new ArrayList<ActivityComment>());
                }
                actDetail.getComments().addAll(commentPageBean.getResults());
                groupDetailAdapter.notifyDataSetChanged();
            }
        }else{
            createNetworkTimeoutDialog().show(mainContentListLayout);
        }
        removeOrAddFooter();
    }

    /**
     * The footer is added only while fewer comments are loaded than the count, and removed only
     * once they are equal. If the loaded size exceeds the count, the footer stays as it was.
     * Without a detail, any footer is removed.
     */
    private void removeOrAddFooter() {
        //		还有未加载的评论时显示footer，否则去除
        int footerViewsCount = mainContentListLayout.getFooterViewsCount();
        if (actDetail != null){
            if(footerViewsCount == 0 && actDetail.getComments().size() < actDetail.getCommentCount()) {
                mainContentListLayout.addFooterView(footerView);
                if(adapter != null){
                    adapter.notifyDataSetChanged();
                }
            }else if(footerViewsCount > 0 && actDetail.getComments().size() == actDetail.getCommentCount()){
                mainContentListLayout.removeFooterView(footerView);
            }
        }else if(footerViewsCount > 0){
            mainContentListLayout.removeFooterView(footerView);
        }
    }
}
