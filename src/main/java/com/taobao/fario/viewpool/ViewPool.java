/*
 * Recycles views: getView reuses the oldest free view or asks the factory for one, then binds the
 * data last set. freeView releases the data and keeps the view only while fewer than capacity
 * views are free.
 */
package com.taobao.fario.viewpool;

import java.util.LinkedList;

/**
 * 视图池：先setData，再getView取得已绑定该数据的视图；用完后freeView归还，最多保留capacity个空闲视图
 */
public class ViewPool<T> {

	private PoolViewFactory<T> factory;
	private int capacity;
	private LinkedList<PoolView<T>> freeViews = new LinkedList<PoolView<T>>();
	private T data;

	public ViewPool(PoolViewFactory<T> factory, int capacity) {
		this.factory = factory;
		this.capacity = capacity;
	}

	public void setData(T data) {
		this.data = data;
	}

	public PoolView<T> getView() {
		PoolView<T> view = freeViews.isEmpty() ? factory.createPoolView() : freeViews.removeFirst();
		view.initializeData(data);
		return view;
	}

	public void freeView(PoolView<T> view) {
		view.finalizeData();
		if (freeViews.size() < capacity) {
			freeViews.add(view);
		}
	}
}
