/*
 * Handles all traffic with the server: form POSTs, multipart file uploads, image downloads and a
 * cache of images on external storage. POSTs share one static Apache HttpClient, built in the
 * static block and rebuilt by httpPost whenever shutdownHttpClient has cleared it. Uploads and
 * image downloads open their own HttpURLConnection instead. Downloaded images that decode are
 * written asynchronously under resourceSdPath, named by urlToFileName, and getImageFromSd,
 * getImageFileFromSdcard and removeImageFromSdCard resolve names against that same directory.
 */
package com.taobao.fario.connection.action;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.taobao.fario.Constant;
import com.taobao.fario.MyApp;
import com.taobao.fario.beans.UserInfo;
import com.taobao.fario.usertrace.ClientInfo;
import com.taobao.fario.usertrace.DeviceInfo;
import com.taobao.fario.usertrace.ServerInfo;
import com.taobao.fario.utils.CacheUtils;
import com.taobao.fario.utils.ErrorHandlerUtils;
import com.taobao.fario.utils.ThreadPoolUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * 与服务端通信的工具类: post请求、文件上传、图片下载及SD卡图片缓存
 */
public class Connector {
	private static final String TAG = "Connector";
	/**
	 * Shared by every httpPost call; it is null after shutdownHttpClient until the next httpPost
	 * builds a new one.
	 */
	private static HttpClient httpClient=null;
	/**
	 * Held only while the client is checked, created or shut down, not while a request runs.
	 */
	private static final ReentrantLock lock = new ReentrantLock();//与服务器通信锁
	static {
		lock.lock();
		try{
			createHttpClient();
		}finally{
			lock.unlock();
		}
	}
	/**
	 * Root directory for every cached image; file names passed to the image methods are resolved
	 * relative to it.
	 */
	private static final String resourceSdPath = Constant.system.FARIO_FILE_PATH;
	
	/**
	 * Builds a fresh array on each call, so the token, user id and device token are read at
	 * request time. The identifier is the IMEI and phone number joined by an underscore.
	 */
	public static Header[] getCommonHeaders() {
		return new BasicHeader[] {
				new BasicHeader("token", MyApp.APP_TOKEN),
				new BasicHeader("identifier", DeviceInfo.getInstance()
						.getImei()
						+ "_"
						+ DeviceInfo.getInstance().getPhoneNumber()),
				new BasicHeader("version", String.valueOf(ClientInfo
						.getInstance().getVersion())),
				new BasicHeader("os", "android" + android.os.Build.VERSION.SDK_INT),
				new BasicHeader("osVersion", android.os.Build.VERSION.RELEASE),
				new BasicHeader("userId", 
						String.valueOf(UserInfo.getCurrentUserId())),
				new BasicHeader("deviceToken", MyApp.gexinCId)
				};
	}
	
	/**
	 * 创建HttpClient
	 */
	private static void createHttpClient() {
			// Called from the static block and from httpPost, each time while lock is held.
			Log.i(TAG, "Create HttpClient...");
			HttpParams params = new BasicHttpParams();

			// Set the timeout in milliseconds until a connection is established.
			// The default value is zero, that means the timeout is not used.
			HttpConnectionParams.setConnectionTimeout(params, 2000); 
			// Set the default socket timeout (SO_TIMEOUT)
			// in milliseconds which is the timeout for waiting for data.
			HttpConnectionParams.setSoTimeout(params, 8000);
			
			//Set protocol parameters
	        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
	        HttpProtocolParams.setContentCharset(params, "UTF-8");
	        HttpProtocolParams.setUseExpectContinue(params, true);

	        //SchemeRegistry-Config
	        SchemeRegistry schReg = new SchemeRegistry();
			schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	        schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
	        // The thread-safe connection manager lets several threads run httpPost on the same
	        // client at once, since the requests run outside the lock.
	        ClientConnectionManager conMgr = new ThreadSafeClientConnManager(params, schReg);
	        
	        //创建请求
	        httpClient = new DefaultHttpClient(conMgr, params);
	}
	
	/**
	 * 关闭HttpClient
	 */
	public static void shutdownHttpClient() {
		lock.lock();
		try{
			// Setting the field to null makes the next httpPost build a fresh client.
			if (httpClient != null && httpClient.getConnectionManager() != null) {
				httpClient.getConnectionManager().shutdown();
				httpClient = null;
			}
		}finally{
			lock.unlock();
		}
	}
	
	/**
	 * Receives upload progress from 0 to 100, together with the index the caller passed to
	 * uploadFile, so one callback can follow several uploads.
	 */
	public static interface UploadCallback {
		public void setPercentage(int percentage, int index);
	}

	/**
	 * 通过post请求和后端服务器交互.
	 * 
	 */
	public static String httpPost(String uri,List<NameValuePair> postPara) {
		// A retries value of 0 means exactly one attempt.
		return httpPost(uri,postPara,0);
	}
	public static String httpPost(String uri,List<NameValuePair> postPara,
			int retries) {
		lock.lock();
		try{
			// Rebuilds the client if shutdownHttpClient ran earlier.
			if (httpClient == null) {
				createHttpClient();
			}
		}finally{
			lock.unlock();
		}
		HttpPost post = null;
		StringBuilder strBuffer = null;
		int retryCount = 0;
		// The loop runs retries + 1 times at most; for example, retries = 2 allows 3 attempts. The
		// three network exceptions fall through to the next attempt, while any other Throwable is
		// reported and ends the loop. If retries is negative, the loop never runs and the method
		// returns null.
		while (retryCount <= retries) {
			retryCount++;
			BufferedReader reader = null;
			HttpResponse httpResponse = null;
			try {
				// 创建请求,设置参数
				post = new HttpPost(uri);
				if (postPara != null) {
					UrlEncodedFormEntity entity = null;
					try {
						// Parameters are URL-encoded as UTF-8 form data.
						entity = new UrlEncodedFormEntity(postPara, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						// never happen
						return null;
					}
					post.setEntity(entity);
				}
				post.setHeaders(getCommonHeaders());
				// 发送请求
				strBuffer = new StringBuilder(2000);
				httpResponse = httpClient.execute(post);//不会为null
				InputStream stream = httpResponse.getEntity().getContent();
				reader = new BufferedReader(new InputStreamReader(stream),8*1024);
				String str = null;
				// readLine strips line breaks, so the response lines are joined without
				// separators.
				while ((str = reader.readLine()) != null) {
					strBuffer.append(str);
				}
				break;
			} catch (SocketException e) {
			} catch (SocketTimeoutException e) {
			} catch (ConnectTimeoutException e) {
			} catch (Throwable e) {
				ErrorHandlerUtils.handle(e);
				break;
			}finally{
				if (reader != null) {
					try {
						reader.close();
					} catch (Throwable e) {
					}
				}
				if (post != null) {
					try {
						// Aborting in finally releases the connection on success and on failure
						// alike.
						post.abort();
					} catch (Throwable e) {
					}
				}	
			}
		} 
		return strBuffer == null ? null : strBuffer.toString();
	}
	
	public static String uploadFile(File file, String param, String requestURL,
			String MIMEType, Map<String, Object> params, UploadCallback callBack, int index) {
		String result = null;
		final String PREFIX = "--";
		final String LINE_END = "\r\n";
		final String CONTENT_TYPE = "multipart/form-data";
		final String CHARSET = "utf-8";
		// A random UUID boundary separates the multipart parts.
		final String BOUNDARY = UUID.randomUUID().toString();
		DataOutputStream dos = null;
		BufferedReader br = null;
		HttpURLConnection conn = null;
		int nowSend = 0;
		long totalLength = 0L;
		try {
			URL url = new URL(requestURL);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(2000);
			conn.setReadTimeout(20000);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			StringBuffer sb = new StringBuffer();
			// part 1
			sb.append(PREFIX);
			sb.append(BOUNDARY);
			sb.append(LINE_END);
			// Each extra parameter becomes one form-data part, followed by a boundary line that
			// opens the next part.
			if(params!=null) {
				for (Map.Entry<String, Object> en : params.entrySet()) {
					sb.append("Content-Disposition: form-data; name=\"" + en.getKey());
					sb.append("\"");
					sb.append(LINE_END);
					sb.append(LINE_END);
					sb.append(en.getValue());
					sb.append(LINE_END);
					sb.append(PREFIX);
					sb.append(BOUNDARY);
					sb.append(LINE_END);
				}
			}
			// part2
			sb.append("Content-Disposition: form-data; name=\"" + param + "\"; filename=\""
					+ file.getName() + "\"" + LINE_END);
			sb.append("Content-Type: " + MIMEType + LINE_END);
			sb.append(LINE_END);
			// The whole header is built first so that its byte length is known before the body is
			// sent.
			byte[] beforeFileByte = sb.toString().getBytes(CHARSET);
			
			// end
			byte[] afterFileByte = (LINE_END + PREFIX + BOUNDARY + PREFIX + LINE_END).getBytes(CHARSET);
			
			// Total body size, needed by fixed-length streaming and by the percentages. For
			// example, a 200-byte header, a 1000-byte file and a 44-byte trailer give 1244. The
			// int cast bounds the body to about 2 GB.
			totalLength = beforeFileByte.length + file.length() + afterFileByte.length;
			conn.setFixedLengthStreamingMode((int)totalLength);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("token", MyApp.APP_TOKEN);
			conn.setRequestProperty("identifier", DeviceInfo.getInstance().getImei()
					+ "_" + DeviceInfo.getInstance().getPhoneNumber());
			conn.setRequestProperty("version", String.valueOf(ClientInfo
					.getInstance().getVersion()));
			conn.setRequestProperty("Charset", CHARSET);
			conn.setRequestProperty("connection", "keep-alive");
			conn.setRequestProperty("Content-Type", CONTENT_TYPE + ";boundary="
					+ BOUNDARY);
			conn.connect();
			if (file != null) {
				/**
				 * 当文件不为空，把文件包装并且上传
				 */
				dos = new DataOutputStream(conn.getOutputStream());
				dos.write(beforeFileByte);
				dos.flush();
				if(callBack!=null) {
					nowSend+=beforeFileByte.length;
					// Progress is the bytes sent over the total, computed in long to avoid
					// overflow; after the 200-byte header of the example, it reports 16.
					callBack.setPercentage((int)((100L*nowSend)/totalLength),index);
				}

				InputStream is = new FileInputStream(file);
				// The file is sent in 1 KB chunks, and each chunk updates the progress.
				byte[] bytes = new byte[1024];
				int len = 0;
				while ((len = is.read(bytes)) != -1) {
					dos.write(bytes, 0, len);
					dos.flush();
					if(callBack!=null) {
						nowSend+=len;
						callBack.setPercentage((int)((100L*nowSend)/totalLength),index);
					}
				}
				is.close();
				dos.write(afterFileByte);
				dos.flush();
				/**
				 * 获取响应的流
				 */
				InputStream input = conn.getInputStream();
				br = new BufferedReader(new InputStreamReader(input, CHARSET));
				StringBuilder builder = new StringBuilder();
				String inline = null;
				while ((inline = br.readLine()) != null) {
					builder.append(inline);
				}
				result = builder.toString();
				if(callBack!=null) {
					// Reports 100 only after the whole response has been read.
					callBack.setPercentage(100,index);
				}
			}
		} catch (Exception e) {
			ErrorHandlerUtils.handle(e);
			
			// After a failure, the bar runs down from the last value in steps of 5, one every 50
			// ms, on the calling thread. For example, 37 gives 37, 32, …, 2, then 0 once i reaches
			// -3.
			int nowValue = totalLength > 0 ? (int)((100L*nowSend)/totalLength) : 0;
			if(nowValue>0 && callBack!=null) {
				for(int i = nowValue;i>=-5;i-=5) {//让用户看完进度条
					callBack.setPercentage(i>0?i:0,index);
					try{Thread.sleep(50);}catch(InterruptedException e2){}
				}
			}
		} finally {
			if (dos != null) {
				try {
					dos.close();
				} catch (Exception e2) {
				}
			}
			if (br != null) {
				try {
					br.close();
				} catch (Exception e2) {
				}
			}
			if (conn != null) {
				try {
					conn.disconnect();
				} catch (Exception e) {
				}
			}
		}
		// The result is null after an exception or when no file body was sent.
		return result;
	}
	
	/**
	 * Strips the configured image host from the URL, leaving a relative path that serves as the
	 * cache file name. Saving and lookup both use it, so they agree on the name.
	 */
	public static String urlToFileName(String url) {
		return url == null ? null : url.replace(ServerInfo.getInstance()
				.getUrlConfig().getCommon().getImageHost(), "");
	}
	
	public static Drawable loadImageFromUrl(String url) {
		Drawable result = null;
		if(TextUtils.isEmpty(url)) {
			return result;
		}
		HttpURLConnection conn = null;
		InputStream is = null;
		try {
			URL imageUrl = new URL(url);
			conn = (HttpURLConnection) imageUrl.openConnection();
			conn.setConnectTimeout(2000);
			conn.setReadTimeout(8000);
			conn.connect();
			
			is = conn.getInputStream();
			// The response is read 8 KB at a time into a ByteBuilder that grows as needed.
			byte[] buffer = new byte[8*1024];
			int read = -1;
			// 缓冲区按实际读取的数据量扩展
			ByteBuilder byteBuilder = new ByteBuilder(buffer.length);
			while((read=is.read(buffer))!=-1) {
				byteBuilder.append(buffer,read);
			}
			byte[] data = byteBuilder.toArray();
			// The builder's array can be longer than the data, so only the first getLength bytes
			// are decoded and saved.
			int dataLength = byteBuilder.getLength();
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, dataLength);
			// Only data that decodes to a bitmap is cached and returned.
			if(bitmap!=null) {
				saveImageToSdCard(data,dataLength,urlToFileName(url));
				result = new BitmapDrawable(bitmap);
			}
		} catch (Exception e) {
		} catch (Throwable t) {
			Log.w(TAG,"loading image fail:"+t.getMessage());
			CacheUtils.onLowMemory();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e2) {
				}
			}
			if (conn != null) {
				try {
					conn.disconnect();
				} catch (Exception e) {
				}
			}
		}
		return result;
	}
	
	private static void saveImageToSdCard(final byte[] data, final int length, final String fileName) {
		// Nothing is written for empty data or when external storage is not mounted.
		if(length == 0 || !Environment.getExternalStorageState()
				.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) { // 如果SD卡不存在或无法使用，则无法保存图像文件
			return;
		}
		// The write runs on the thread pool, so the caller does not wait for it. The runnable
		// keeps the same data array, so the caller must not change it afterwards.
		ThreadPoolUtils.execute2(new Runnable() {
			public void run() {
				FileOutputStream outputStream = null;
					try {
						File file = new File(resourceSdPath,fileName);
						File dir = file.getParentFile();
						// The name can contain path segments taken from the URL, so missing parent
						// directories are created first.
						if(!dir.exists()) {
							dir.mkdirs();
						}
						
						outputStream = new FileOutputStream(file);
						outputStream.write(data, 0, length);
						outputStream.flush();
					} catch (Exception e) {
					} finally {
						if (outputStream != null) {
							try {
								outputStream.close();
							} catch (Exception e) {
							}
						}
					}
				}
		});
	}
	
	
	@SuppressWarnings("resource")
	public static void saveImageToSdCard(final File file, final String fileName) {
		if (file == null || !file.exists() || !Environment.getExternalStorageState()
				.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
			return;
		}
		ThreadPoolUtils.execute2(new Runnable() {
			public void run() {
				FileOutputStream outputStream = null;
				FileInputStream inputStream = null;
				try {
					File f = new File(resourceSdPath, fileName);
					File dir = f.getParentFile();
					if (!dir.exists()) {
						dir.mkdirs();
					}

					outputStream = new FileOutputStream(f);
					inputStream = new FileInputStream(file);
					byte[] bs = new byte[1024];
					int len = -1;
					while ((len = inputStream.read(bs)) != -1) {
						outputStream.write(bs, 0, len);
					}
					outputStream.flush();
				} catch (Exception e) {
				} finally {
					if (outputStream != null) {
						try {
							outputStream.close();
						} catch (Exception ignored) {
						}
					}

					if (inputStream != null) {
						try {
							inputStream.close();
						} catch (Exception e) {
						}
					}
				}
			}
		});
	}
	
	/**
	 * Existence is not checked; the path is returned whether or not the image was cached.
	 */
	public static File getImageFileFromSdcard(String url) {
		return new File(resourceSdPath,urlToFileName(url));
	}
	
	public static Drawable getImageFromSd(String fileName) {
		Drawable drawable = null;
		if(!TextUtils.isEmpty(fileName)) {
			try {
				File imageFile = new File(resourceSdPath, fileName);
				if (imageFile.exists()) {
					// Returns null for a missing file; Drawable.createFromPath decodes the file
					// from disk.
					drawable = Drawable.createFromPath(imageFile.getAbsolutePath());
				}
			}catch(Exception e) {
			}catch(Throwable t) {
				// Errors such as running out of memory return null after asking CacheUtils to free
				// memory.
				CacheUtils.onLowMemory();
			}
		}
		return drawable;
	}
	
	/**
	 * A missing file or a failed delete is silently ignored.
	 */
	public static void removeImageFromSdCard(String fileName) {
		try {
			final File file = new File(resourceSdPath, fileName);
			if (file.exists()) {
				file.delete();
			}
		} catch (Exception ignored) {
		}
	}
	
	/**
	 * A growable byte buffer used to gather a download of unknown length.
	 */
	private static class ByteBuilder {
		private byte[] content ;

		private int length;
		public ByteBuilder(int bufferSize) {
			content = new byte[bufferSize];
		}
		
		/**
		 * Returns the backing array itself, untrimmed; only the first getLength bytes are valid.
		 */
		public byte[] toArray() {
			return content;
		}
		
		private int getLength() {
			return length;
		}
		
		public void append(byte[] data,int dataLength) {
			int totalLength = dataLength + length;
			if (totalLength > content.length) {
				// The new capacity is the larger of the needed size and double the current one.
				// For example, a capacity of 8192 holding 8000 bytes plus an 8192-byte chunk needs
				// 16192, so it grows to 16384.
				byte[] joinedArray = new byte[Math.max(totalLength, content.length * 2)];
				System.arraycopy(content, 0, joinedArray, 0, length);
				System.arraycopy(data, 0, joinedArray, length, dataLength);
				content = joinedArray;
			} else {
				System.arraycopy(data, 0, content, length, dataLength);
			}
			length = totalLength;
		}
	}
	
}
