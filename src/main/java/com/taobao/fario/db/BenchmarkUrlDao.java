/*
 * Storage contract for speed-test request records, implemented by BenchmarkUrlDaoImpl. Records are
 * inserted, stamped when sent, stamped when complete, then read and deleted by id.
 */
package com.taobao.fario.db;

import com.taobao.fario.beans.BenchmarkUrl;

import java.util.Date;
import java.util.List;

public interface BenchmarkUrlDao {

	void close();

	/**
	 * 插入测速请求记录
	 */
	void insert(String serialNumber, String url, Date date);

	/**
	 * 更新请求时间和网络类型
	 */
	void updateRequestingTime(int id, Date date, String netType);

	/**
	 * 更新完成时间
	 */
	void updateCompleteTime(int id, Date date, String content, int code);

	int requestStatus(String url);

	int requestingStatus(String url);

	int count();

	List<BenchmarkUrl> getBenchmarkUrls();

	void delete(List<BenchmarkUrl> benchmarkUrls);

}
