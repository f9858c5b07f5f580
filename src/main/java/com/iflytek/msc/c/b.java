package com.iflytek.msc.c;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.iflytek.msc.a.e;
import com.iflytek.msc.a.f;
import com.iflytek.msc.a.g;
import com.iflytek.msc.a_2;
import com.iflytek.speech.SpeechError;
import com.iflytek.speech.c;
import com.iflytek.speech.d;

import java.util.ArrayList;

public class b extends Thread {
	
	public static int b = 0;
	
	public static int c_3 = 0;

	protected Context context = null;
	
	private String text = "";
	
	private String params = "";

	private boolean cancelled = false;

	private a session = null;

	private c h = null;

	private ArrayList<byte[]> i = null;
	
	private int j = 0;
	
	private int k = 0;

	private long l = 0;

	private SpeechError m = null;

	private int n = 20 * 1000;// 20s
	
	public b(Context ctx) {
		context = ctx;
		session = new a();	
		i = new ArrayList<byte[]>();
	}
	
	/**
	 * 检查是否超时.
	 * 
	 * @throws SpeechError
	 *             超时则抛出error
	 */
	public static void a(long lastTime, int timeout)
			throws SpeechError {
		// Throws only when strictly more than timeout ms have passed since lastTime. Uses
		// elapsedRealtime, so wall-clock changes do not matter.
		if (SystemClock.elapsedRealtime() - lastTime > timeout) {
			throw new SpeechError(2, 30000);
		}
	}

	/**
	 * Clearing the listener makes run() skip all further callbacks and end the session as "user
	 * abort".
	 */
	public synchronized void a() {
		h = null;
		cancelled = true;
	}

	public void a(String text, String params, c listener) {
		this.text = text;
		this.params = params;
		this.h = listener;

		// Empty text reports error 13 through the listener and the thread is never started.
		if (null == text || TextUtils.isEmpty(text)) {
			this.h.a(new SpeechError(13, 30000));
			return;
		}
		start();
	}
	

	@Override
	public void run() {	
		try {
			if(!a_2.a(params))
				e.a(context);
	        
			a.a(context, d.a());
			
			// 获取timeout等配置信息
			n = f.a(params, "timeout=", n);
	
			// 发送文本数据过程
			l = SystemClock.elapsedRealtime();		
			// Polls every 50 ms until the session opens. Gives up with a timeout n ms after l.
			while (!cancelled
					&& !session.a(context, params, "gb2312")) {
				Thread.sleep(50);
				a(l, n);
			}
			
			if(!cancelled)
				session.a(text.getBytes("gb2312"));
			
			// 获取音频数据过程
			while (!cancelled && !session.d()) {
				byte[] audio = session.b();
				if (null != audio && null != h) {
					// Index is c()/2 - 1, e.g. c() of 10 gives 9. Buffered chunks are delivered
					// only when this index moves on.
					int currentIndex = (session.c() / 2) - 1;
					if(0 != j && currentIndex != j && i.size() > 0) {						
						// Percent of the text reached, e.g. j=5 of a 20-character text gives 25.
						int progress = j * 100 / text.length();
						
						h.a(i, progress, k, j);
						
						i = new ArrayList<byte[]>();
						
						k = j;
					}
					
					// Reset on every chunk, so the timeout counts from the last audio received,
					// not from the session start.
					l = SystemClock.elapsedRealtime();
					j = currentIndex;
				
					i.add(audio);
					
					com.iflytek.msc.a.c.b();
				}
				a(l, n);
				Thread.sleep(30);
			}
			
			if(!cancelled && null != h) {
				// Final flush always reports 100 and ends at the full text length.
				h.a(i, 100, k, text.length());
			}		
			
		} catch (SpeechError e) {
			m = e;
		} catch (Exception e) {
			g.a("Exception = " + e.toString());
			m = new SpeechError(e);
		} finally {			
			// Read in finally so the counters are set even after an error or cancel.
			b = session.b("upflow\0");
			
			c_3 = session.b("downflow\0");
			
			if(null == h) { //cancel()
				session.a("user abort");
			} else if(m != null) {
				session.a("error" + m.getErrorCode());
				g.a("QTts Error Code = " + m.getErrorCode());
			} else {
				session.a("success");
			}
			// Read once: cancel() may clear h from another thread meanwhile.
			c listener = h;
			if(null != listener)
				listener.a(m);
		}

	}
}
