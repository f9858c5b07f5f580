/*
 * Shows a shop's reviews as a paged list. onCreate registers initReceiver for the first-page
 * broadcasts and posts a request with index 0. On success, the parsed EvaluateInfo builds the
 * title, the load-more footer and the SimpleAdapter. The footer button posts a request carrying
 * lastIndex. Its reply comes back through receiver, which is registered only between onResume and
 * onPause and appends the new reviews. evaluateList holds the raw review strings and listItems
 * holds the adapter's row maps; the two grow in step, one row per string.
 */
package com.taobao.fario.activity.shop;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.taobao.fario.R;
import com.taobao.fario.beans.shop.EvaluateInfo;
import com.taobao.fario.connection.action.ClientRequest;
import com.taobao.fario.utils.CodecUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShopEvaluteActivity extends Activity{
	private static final String TAG = "ShopEvaluteActivity";
	/**
	 * Backing list of the adapter: rows are appended to this same object and then
	 * notifyDataSetChanged is called, so it must never be replaced by a new list.
	 */
	private List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
	private ImageButton back;
	private TextView title;
	private TextView errorMsg;
	private ProgressBar initBar;
	private List<String> evaluateList;
	private ListView evaluateListView;
	private SimpleAdapter adapter;
	private LayoutInflater inflater;
	private View loadMoreView;
	private Button loadMoreButton;
	private ProgressBar loadingBar;
	private Handler handler;
	/**
	 * Server-supplied paging cursor, first taken from the initial reply and sent as the "index"
	 * parameter of the next load-more request.
	 */
	private int lastIndex;
	private String id;
	
	/**
	 * Handles load-more replies; every branch hides the footer progress bar that the button click
	 * made visible.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver(){
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d(TAG,"receive "+action);
			if(action.equalsIgnoreCase("com.taobao.fario.GET_EVALUATE_FAILED")){
				Toast.makeText(ShopEvaluteActivity.this, R.string.querying_timeout, Toast.LENGTH_SHORT).show();
				loadingBar.setVisibility(View.GONE);
			}else if(action.equalsIgnoreCase("com.taobao.fario.GET_EVALUATE_SUCCEED")){
				Bundle bundle = intent.getExtras();
				String result = bundle.getString("results");
				EvaluateInfo evaluate = CodecUtils.parseEvaluate(result);
				int count = evaluate.getIndex();
				// A returned index of 0 means no further page; lastIndex is left as it was, so the
				// next tap resends the same cursor.
				if(count==0){
					Toast.makeText(ShopEvaluteActivity.this, R.string.no_more_evaluate, Toast.LENGTH_SHORT).show();
					loadingBar.setVisibility(View.GONE);
				}else{
					// Example: with 10 reviews shown and 5 returned, start is 10 and end is 15, so
					// loadMoreData turns positions 10 to 14 into rows before the adapter is
					// notified.
					int startPosition = evaluateList.size();
					evaluateList.addAll(evaluate.getEvaluates());
					int endPosition = evaluateList.size();
					loadingBar.setVisibility(View.GONE);
			    	loadMoreData(startPosition,endPosition);
					adapter.notifyDataSetChanged();
					lastIndex = evaluate.getIndex();
				}
			}
		}
	};
	
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it covers the whole lifetime,
	 * unlike receiver.
	 */
	private BroadcastReceiver initReceiver = new BroadcastReceiver(){
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d(TAG,"receive "+action);
			if(action.equalsIgnoreCase("com.taobao.fario.GET_INIT_EVALUATE_FAILED")){
				initBar.setVisibility(View.GONE);
				errorMsg.setVisibility(View.VISIBLE);
			}else if(action.equalsIgnoreCase("com.taobao.fario.GET_INIT_EVALUATE_SUCCEED")){
				Bundle bundle = intent.getExtras();
				String result = bundle.getString("results");
				EvaluateInfo evaluate = CodecUtils.parseEvaluate(result);
				boolean isSucceed = evaluate.isSucceed();
				// Only the success path calls init; on failure the footer, handler and adapter are
				// never created and only the error text is shown.
				if(isSucceed){
					init(evaluate);
					initBar.setVisibility(View.GONE);
					evaluateListView.setVisibility(View.VISIBLE);
					
				}
				else{
					initBar.setVisibility(View.GONE);
					errorMsg.setVisibility(View.VISIBLE);
				}
			}
			
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop_evaluate_layout);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.taobao.fario.GET_INIT_EVALUATE_FAILED");
		filter.addAction("com.taobao.fario.GET_INIT_EVALUATE_SUCCEED");
		registerReceiver(initReceiver,filter);
		initBar =  (ProgressBar)findViewById(R.id.shop_eva_progressbar);
		errorMsg = (TextView)findViewById(R.id.shop_eva_errormsg);
		// The shopId extra is kept in the id field and sent again with every load-more request.
		id = getIntent().getExtras().getString("shopId");
		queryInitData(id);
	}
	
	private void queryInitData(String id){
		
		// The reply is delivered as a broadcast carrying one of the two action strings given here;
		// index "0" asks for the first page.
		ClientRequest.httpPost(this, null, R.string.speak_get_shop_eva,
				"com.taobao.fario.GET_INIT_EVALUATE_SUCCEED","com.taobao.fario.GET_INIT_EVALUATE_FAILED", "id",id,"index", "0");
	 
	}
	/**
	 * Converts evaluateList entries in the half-open range [start, end) into rows, so evaluateList
	 * must already have been extended.
	 */
	private void loadMoreData( int startPosition, int endPosition){
		for (int i = startPosition; i < endPosition; i++) {
			Map<String, Object> listItem = new HashMap<String, Object>();
			String evaluateWord = evaluateList.get(i);
			putDataToList(listItem, evaluateWord);
			listItems.add(listItem);
		}
	}
	/**
	 * These keys must match the "from" array given to SimpleAdapter in fillList. The user name,
	 * grade and price are fixed literals, so every row shows the same three values.
	 */
	private void putDataToList(Map<String, Object> listItem,String evaluateWord){
		listItem.put("evaluateContent", evaluateWord);
		listItem.put("shopEvaUserName", "测试用户");
		listItem.put("shopEvaGrade", getGrade("好"));
		listItem.put("shopEvaPrice", getPrice("66"));
	}
	
	/**
	 * Fills the string resource's format slot with the grade, then parses the result as HTML into
	 * styled text for the row's TextView.
	 */
	private Spanned getGrade(String grade){
		return Html.fromHtml(String.format(getString(R.string.shop_eva_grade),grade));
	}
	
	private Spanned getPrice(String price){
		return Html.fromHtml(String.format(getString(R.string.shop_eva_price),price));
	}
	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(receiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.taobao.fario.GET_EVALUATE_FAILED");
		filter.addAction("com.taobao.fario.GET_EVALUATE_SUCCEED");
		registerReceiver(receiver,filter);
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		unregisterReceiver(initReceiver);
	}
	
	private void init(EvaluateInfo evaluate){
		lastIndex = evaluate.getIndex();
		// Created on the main thread; the load-more click posts its request here, so the request
		// runs after the click handler returns.
		handler = new Handler();
		back = (ImageButton)findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		title = (TextView)findViewById(R.id.title);
		String string = getString(R.string.eva_count_static);
		title.setText(String.format(string, evaluate.getCounts()));		
		initList(evaluate);
	}
	
	private void initList(EvaluateInfo evaluate){
		inflater = getLayoutInflater();
		evaluateListView = (ListView) findViewById(R.id.shop_evaluate_list);
		
		loadMoreView = inflater.inflate(R.layout.list_loadmore_layout, null);
		loadMoreButton = (Button) loadMoreView.findViewById(R.id.list_load_more_btn);
		loadingBar = (ProgressBar) loadMoreView.findViewById(R.id.list_load_more_progress);
		
		// The footer is attached before fillList sets the adapter.
		evaluateListView.addFooterView(loadMoreView);
		loadMoreButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				loadingBar.setVisibility(View.VISIBLE);
				handler.post(new Runnable(){
					@Override
					public void run() {
						// lastIndex is read when the runnable runs, so the newest cursor from the
						// latest reply is used.
						requestMoreData(lastIndex);
					}
				});
			}
		});
		fillList(evaluate);
	}
	
	private void requestMoreData(int index){
		ClientRequest.httpPost(this, null, R.string.speak_get_shop_eva,
				"com.taobao.fario.GET_EVALUATE_SUCCEED","com.taobao.fario.GET_EVALUATE_FAILED", "id",id,"index", String.valueOf(index));
	}

	private void fillList(EvaluateInfo evaluate){
	    
		// Keeps the list object returned by EvaluateInfo; later pages are appended to it with
		// addAll.
		evaluateList = evaluate.getEvaluates();
	    for (String evaluateWord : evaluateList) {
			Map<String, Object> listItem = new HashMap<String, Object>();
			putDataToList(listItem, evaluateWord);
			listItems.add(listItem);
		}  
		// SimpleAdapter pairs each key with the view id at the same array position; the Spanned
		// grade and price values are set as TextView text.
		adapter = new SimpleAdapter(this, listItems,
				R.layout.shop_evaluate_item_layout,
				new String[] { "shopEvaUserName", "shopEvaGrade", "shopEvaPrice","evaluateContent" },
				new int[] { R.id.shop_eva_userinfo_name, R.id.shop_eva_grade, R.id.shop_eva_price,R.id.evaluate_content });
		evaluateListView.setAdapter(adapter);
	}

}
