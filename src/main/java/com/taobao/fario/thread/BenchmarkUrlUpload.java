package com.taobao.fario.thread;

import android.content.Context;
import android.os.SystemClock;

import com.taobao.fario.R;
import com.taobao.fario.beans.BenchmarkUrl;
import com.taobao.fario.connection.action.ClientRequest;
import com.taobao.fario.db.BenchmarkUrlDao;
import com.taobao.fario.db.BenchmarkUrlDaoImpl;
import com.taobao.fario.utils.ErrorHandlerUtils;
import com.taobao.fario.utils.NetworkUtils;
import com.taobao.fario.utils.ParseJson;

import java.util.HashMap;
import java.util.List;

/**
 * 上送基准url参数
 * 
 * 
 */
public class BenchmarkUrlUpload extends Thread
{
	// 上送时间间隔5min
	private static final int UPLOAD_INTERVAL = 300 * 1000; 

	private Context context;

	public BenchmarkUrlUpload(Context context)
	{
		super();
		this.context = context;
	}

	@Override
	public void run()
	{
		// Runs for the life of the process. Each pass uploads the stored rows until a post fails,
		// then waits five minutes (300 * 1000 ms), whether or not the device was online.
		while (true)
		{
			try
			{
				if (NetworkUtils.isConnected(this.context))
				{
					BenchmarkUrlDao benchmarkUrlDao = BenchmarkUrlDaoImpl.getBenchmarkUrlDao(this.context);
					boolean continueRead = true;
					// Reads and posts batches until the DAO returns an empty list, a post fails
					// or the connection drops.
					while (continueRead && NetworkUtils.isConnected(this.context))
					{
						List<BenchmarkUrl> benchmarkUrls = benchmarkUrlDao.getBenchmarkUrls();
						if (!benchmarkUrls.isEmpty())
						{
							HashMap<String, Object> params = new HashMap<String, Object>();
							params.put("auth", "fario");
							params.put("benchmarkUrlInfo", ParseJson.objectToJson(benchmarkUrls));
							String response = ClientRequest.httpPost(context.getString(R.string.upload_benchmark_url), params);
							ParseJson resultJson = new ParseJson(response);
							if (resultJson.isRequestSucceed())
							{
								// Rows are deleted only after the server reports success. A failed
								// post leaves them to be sent again after the interval.
								benchmarkUrlDao.delete(benchmarkUrls);
							}
							else
							{
								continueRead = false;
							}
						}
						else
						{
							continueRead = false;
						}
					}
				}
				Thread.sleep(UPLOAD_INTERVAL);
			}
			catch (Exception e)
			{
				// A failed pass waits out the interval too, rather than retrying at once.
				ErrorHandlerUtils.handle(e);
				SystemClock.sleep(UPLOAD_INTERVAL);
			}
		}
	}

}
