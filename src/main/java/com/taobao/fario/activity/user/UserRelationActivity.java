/*
 * Shows the following or follower list of one user. The rows come from a local relation store,
 * which is refreshed from the server when at least a day has passed since the last successful
 * save. onCreate runs setup in a fixed order: bindExternalData reads the target user and starting
 * tab, may start a network fetch, and posts the starting tab to the handler; setViewActions then
 * wires the controls. Every list reload goes through the handler, whose message code (10 or 8)
 * picks the relation passed to loadRelation. The fetch result arrives in onRelation, which stores
 * it on a pool thread and posts the current tab back to the handler, so the list redraws from the
 * store.
 */
package com.taobao.fario.activity.user;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.taobao.fario.R;
import com.taobao.fario.activity.BaseActivity;
import com.taobao.fario.adapter.RelationAdapter;
import com.taobao.fario.annotation.Receiver;
import com.taobao.fario.beans.UserInfo;
import com.taobao.fario.comparator.BaseComparator;
import com.taobao.fario.connection.action.ClientRequest;
import com.taobao.fario.db.UserRelationDao;
import com.taobao.fario.db.UserRelationDaoImpl;
import com.taobao.fario.utils.AsyncImageLoader;
import com.taobao.fario.utils.ParseJson;
import com.taobao.fario.utils.PinyinUtils;
import com.taobao.fario.utils.ThreadPoolUtils;
import com.taobao.fario.view.SideLetterBar;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户关注或者粉丝关系列表
 */
public class UserRelationActivity extends BaseActivity implements SideLetterBar.OnTouchingLetterChangedListener {
    
	
    /**
     * Containers for the two sliding indicator buttons; bindExternalData makes only the one
     * holding selectedButton visible.
     */
    private LinearLayout         leftLayout;
    private LinearLayout         rightLayout;
    
    private ImageView            backBtn;
    private ImageView            searchFriendImageView;
    
    private EditText             searchEditText;
    private ImageView            deleteInputBtn;
    
    private RadioButton          followButton;           // 关注
    private RadioButton          followedButton;         // 被关注
    
    /**
     * Sliding indicator over the two tabs; bindExternalData assigns it the right button for range
     * 10 and the left one otherwise, so it is null until then.
     */
    private Button               selectedButton;
    
    private ListView             relationListView;
    
    private SideLetterBar        addParSidebar;
    private TextView             addParCurrentLetter;
    
    /**
     * Field names handed to ParseJson so each server record maps onto a UserInfo.
     */
    private static final List<String> ATTRS = new ArrayList<String>();
    static {
        ATTRS.add("id");
        ATTRS.add("headImgUrl");
        ATTRS.add("nickname");
        ATTRS.add("profession");
        ATTRS.add("birthday");
        ATTRS.add("status");
        ATTRS.add("gender");
    }
    
    // 10 为关注, 8 为被关注
    private int                  relationRange;
    
    /**
     * Backing list given to the adapter; loadRelation clears and refills this same object rather
     * than replacing it, so the adapter keeps seeing current data.
     */
    private List<UserInfo>       relationList = new ArrayList<UserInfo>();
    
    private String               nickname;
    /**
     * Id of the user whose relations are shown; stays 0 when the extra is absent.
     */
    private int                  userId;
    
    private RelationAdapter      relationAdapter;
    
    // 图片缓存线程
    private AsyncImageLoader     headImageLoader = new AsyncImageLoader();
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_relation_layout);
        
        // bindExternalData must run before setViewActions: it assigns selectedButton, which
        // setViewActions dereferences, and its setChecked call happens before the check listeners
        // exist, so it starts no slide animation or second reload. initData runs last and sets the
        // tab labels.
        initView();
        
        menuFragment();
        
        bindExternalData();
        
        setViewActions();
        
        initData();
    }
    
    @Override
    protected void setViewActions() { 
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        searchFriendImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserRelationActivity.this, FriendMenuActivity.class);
                intent.putExtra("userId", UserInfo.getCurrentUserId());
                startActivity(intent);
            }
        });
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The adapter exists only after the first local load, so text typed before then
                // filters nothing.
                if (relationAdapter != null) {
                    relationAdapter.getFilter().filter(s.toString());
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {                
            }
            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(s.toString())) {
                    deleteInputBtn.setVisibility(View.GONE);
                } else {
                    deleteInputBtn.setVisibility(View.VISIBLE);
                }
            }
        });
        deleteInputBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires the watcher, which runs the filter with empty text and
                // hides this button.
                searchEditText.getEditableText().clear();
            }
        });
        addParSidebar.setOnTouchingLetterChangedListener(this);
        followButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    TranslateAnimation translateAnimationRight;
                    // The follow tab sits on the right. For range 10 selectedButton is the right
                    // button, so it slides in from one width to the left back to its own place;
                    // otherwise the left button slides one width right. With width 200 and no
                    // scroll: from -200 to 0, or from 0 to 200.
                    if (relationRange == 10) {
                        translateAnimationRight = new TranslateAnimation(selectedButton.getScrollX() - selectedButton.getWidth(), selectedButton.getScrollX(), selectedButton.getScrollY(), selectedButton.getScrollY());
                    } else {
                        translateAnimationRight = new TranslateAnimation(selectedButton.getScrollX(), selectedButton.getScrollX() + selectedButton.getWidth(), selectedButton.getScrollY(), selectedButton.getScrollY());
                    }
                    translateAnimationRight.setDuration(500);
                    // Fill-after keeps the button drawn at the end offset, since a view animation
                    // does not move the view itself.
                    translateAnimationRight.setFillAfter(true);
                    selectedButton.startAnimation(translateAnimationRight);
                    translateAnimationRight.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            selectedButton.setText(followButton.getText());
                        }
                        @Override
                        public void onAnimationRepeat(Animation animation) {                            
                        }
                        
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            selectedButton.setText(followButton.getText());
                        }
                    });
                    // Message code 10 makes the handler reload the following list from the local
                    // store.
                    final Message message = handler.obtainMessage(10);
                    handler.sendMessage(message);
                }
            }            
        });
        
        followedButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    TranslateAnimation translateAnimationLeft;
                    // Mirror of the follow case: the right button slides one width left, or the
                    // left button returns from one width right to its place; width 200 gives 0 to
                    // -200, or 200 to 0.
                    if (relationRange == 10) {
                        translateAnimationLeft = new TranslateAnimation(selectedButton.getScrollX(), selectedButton.getScrollX() - selectedButton.getWidth(), selectedButton.getScrollY(), selectedButton.getScrollY());
                    } else {
                        translateAnimationLeft = new TranslateAnimation(selectedButton.getScrollX() + selectedButton.getWidth(), selectedButton.getScrollX(), selectedButton.getScrollY(), selectedButton.getScrollY());
                    }
                    translateAnimationLeft.setDuration(500);
                    translateAnimationLeft.setFillAfter(true);
                    selectedButton.startAnimation(translateAnimationLeft);
                    translateAnimationLeft.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            selectedButton.setText(followedButton.getText());
                        }
                        @Override
                        public void onAnimationRepeat(Animation animation) {                            
                        }
                        @Override
                        public void onAnimationEnd(Animation animation) {
                        }
                    });
                    // Code 8 reloads the follower list.
                    final Message message = handler.obtainMessage(8);
                    handler.sendMessage(message);
                }
            }            
        });
        
        selectedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // relationRange never changes after bindExternalData, so it tells where the button
                // was laid out. Clicking switches tabs only when follow is checked and the range
                // is not 10, or follower is checked and the range is not 8.
                if (followButton.isChecked()) {
                    if (10 != relationRange) {
                        followedButton.performClick();
                    }
                } else {
                    if (8 != relationRange) {
                        followButton.performClick();
                    }
                }
            }            
        });
    }
    
    @Override
    protected void bindExternalData() {
        Intent intent = getIntent();
        final Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // The server fetch starts here, before relationRange is read; it does not depend on
            // it.
            if (bundle.containsKey("userId")) {
                userId = bundle.getInt("userId");
                loadNewRelation();
            }
            
            if (bundle.containsKey("nickname")) {
                nickname = bundle.getString("nickname");
            }
            
            if (bundle.containsKey("relation_range")) {
                relationRange = bundle.getInt("relation_range");
            } else {
                // A missing extra defaults to the follower list.
                relationRange = 8;
            }
            
            if (relationRange == 10) {
                selectedButton = (Button) findViewById(R.id.right_selected_button);
                if (userInfoIsCurrentUser()) {
                    selectedButton.setText(R.string.my_following);
                } else {
                    selectedButton.setText("TA关注的");
                }
                rightLayout.setVisibility(View.VISIBLE);
                // No check listener is set yet, so this only marks the tab.
                followButton.setChecked(true);
            } else {
                selectedButton = (Button) findViewById(R.id.left_selected_button);
                if (userInfoIsCurrentUser()) {
                    selectedButton.setText(R.string.my_followers);
                } else {
                    selectedButton.setText("关注TA的");
                }
                leftLayout.setVisibility(View.VISIBLE);
                followedButton.setChecked(true);
            }
            
            // Loads the starting tab from the local store at once, so cached rows show while any
            // fetch is in flight.
            final Message message = handler.obtainMessage(relationRange);
            handler.sendMessage(message);
        }
    }
    
    /**
     * Labels the two tabs; the text depends on whether the shown user is the signed-in one.
     */
    public void initData() {
        if (userInfoIsCurrentUser()) {
            followButton.setText(R.string.my_following);
            followedButton.setText(R.string.my_followers);
        } else {
            followButton.setText("TA关注的");
            followedButton.setText("关注TA的");
        }
    }
    
    /**
     * 对比当前登录用户是否为正在操作的用户
     */
    private boolean userInfoIsCurrentUser() {
        return userId == getCurrentUser().getId();
    }
    
    @Override
    public void onTouchingLetterChanged(String s) {
        addParCurrentLetter.setText(s);
        addParCurrentLetter.setVisibility(View.VISIBLE);
        // Each touch posts its own hide after 1000 ms, so an earlier touch's hide can remove a
        // newer letter in less than a second.
        addParCurrentLetter.postDelayed(new Runnable() {
            @Override
            public void run() {
                addParCurrentLetter.setVisibility(View.GONE);
            }
        }, 1000);
        
        // 0 means either no match or a match at the first row; both leave the scroll position
        // alone.
        int positon = alphaIndexer(s);
        if (positon > 0) {
            relationListView.setSelection(positon);
        }
    }
    
    /**
     * 返回姓名首字母对应的位置
     */
    private int alphaIndexer(String s) {
        int position = 0;
        for (int i = 0; i < relationList.size(); i++) {
            // Matches the toneless pinyin of each entry's toString against the lower-cased letter,
            // so a name starting with a Chinese character is found under its pinyin initial; the
            // search follows relationList's stored order.
            final String item = relationList.get(i).toString();
            if (PinyinUtils.getWithoutTone(item).startsWith(s.toLowerCase())) {
                position = i;
                break;
            }
        }
        return position;
    }
    
    /**
     * 从本地数据库加载关注关系列表
     */
    private void loadRelation(int relationRange) {
        // Called only from the handler, so the query and the list update run on the main thread.
        final UserRelationDao userRelationDao = UserRelationDaoImpl.getUserRelationDao(getThis());             
        relationList.clear();
        relationList.addAll(userRelationDao.users(userId, relationRange));
        initRelationListView();
    }
    
    /**
     * 从API接口获取关注关系保存到本地
     */
    private void loadNewRelation() {
        showLoadingDialog();
        
        final SharedPreferences preferences = getSharedPreferences("user_info", MODE_PRIVATE);
        // The key is per user; the default 0 makes the first visit look many days stale.
        final long lastTime = preferences.getLong("user_id_" + userId, 0);
        // Integer division by one day: 30 hours since the last save gives 1 and fetches, 20 hours
        // gives 0 and skips. A clock set back gives a negative count and also skips.
        final long days = (System.currentTimeMillis() - lastTime) / DateUtils.DAY_IN_MILLIS; // 一天更新接口          
        if (days >= 1) {
            // Asks for up to 500 related users; the reply is broadcast with the action onRelation
            // listens for.
            ClientRequest.httpPost(this, null, R.string.user_close_friends, "com.taobao.fario.ACTION_GET_RELATION_IMAGE_SUCCEED", "com.taobao.fario.ACTION_GET_RELATION_IMAGE_SUCCEED", "userId", userId, "limit", 500);
        } else {
            dismissLoadingDialog();
        }
    }

    /**
     * 处理从接口返回的数据
     */    
    @Receiver(actions = "com.taobao.fario.ACTION_GET_RELATION_IMAGE_SUCCEED", phase = "on_resume")
    public void onRelation(Context context, Intent intent) {
        // The dialog is closed at the end in every case, even before the pool thread has saved
        // anything.
        final Bundle bundle = intent.getExtras();
        if (bundle != null) {
            final String result = bundle.getString("results");
            final ParseJson parseJson = new ParseJson(result, UserInfo.class, ATTRS);
            if (parseJson.isRequestSucceed()) {
                // Saving to the store and to preferences runs off the main thread.
                ThreadPoolUtils.execute2(new Runnable() {
                    @Override
                    public void run() {
                        final UserRelationDao userRelationDao = UserRelationDaoImpl.getUserRelationDao(getThis());             
                        try {
                            userRelationDao.save(userId, parseJson.readValue(List.class));
                            final SharedPreferences preferences = getSharedPreferences("user_info", MODE_PRIVATE);
                            // The timestamp is written only after save returns, so an exception
                            // there leaves the old time and the next visit fetches again.
                            preferences.edit().putLong("user_id_" + userId, System.currentTimeMillis()).commit();                
                            // The handler was created on the main thread, so loadRelation runs
                            // there even though this message is sent from the pool thread. It
                            // reloads the tab now selected.
                            final Message message = handler.obtainMessage(followButton.isChecked() ? 10 : 8);
                            handler.sendMessage(message);
                        } catch (Exception e) {
                            handle(e);
                        }
                    }                    
                });
            }
        }
        dismissLoadingDialog();
    }

    
    /**
     * Each message code is a relation range, passed straight to loadRelation.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            loadRelation(msg.what);
        };
    };  
  
    /**
     * 初始化ListView, 已初始化时重新排序并刷新列表
     */
    private void initRelationListView() {
        // Adapter, image loader and click handling are set up once; later loads only re-sort with
        // BaseComparator and notify, relying on the shared list already holding the new rows.
        if (relationAdapter == null) {
            relationAdapter = new RelationAdapter(this, relationList);
            relationAdapter.sort(new BaseComparator<UserInfo>());
            relationAdapter.setImageLoader(headImageLoader);
            relationAdapter.setInflater(inflater);
            relationListView.setAdapter(relationAdapter);
            relationListView.setOnItemClickListener(relationAdapter);
        } else {
            relationAdapter.sort(new BaseComparator<UserInfo>());
            relationAdapter.notifyDataSetChanged();
        }
    }
}
