/*
 * Views that ViewPool recycles: data is bound on checkout and released on return.
 */
package com.taobao.fario.viewpool;

/**
 * 可放入ViewPool复用的视图：取出时绑定数据，归还时释放数据
 */
public interface PoolView<T> {

	void initializeData(T data);

	void finalizeData();
}
