/*
 * Makes new pooled views when ViewPool has no free one.
 */
package com.taobao.fario.viewpool;

/**
 * 池中没有空闲视图时，由它创建新的视图
 */
public interface PoolViewFactory<T> {

	PoolView<T> createPoolView();
}
