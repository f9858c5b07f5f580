package com.taobao.fario.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 广播接收注解<br>
 * 标注在方法上，声明要注册的广播action及注册阶段
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Receiver {
	/**
	 * 在onCreate初始化。
	 */

	String PHASE_ON_CREATE = "on_create";
	/**
	 * 在onResume初始化。
	 */
	String PHASE_ON_RESUME = "on_resume";
	/**
	 * 注册广播action列表
	 */
	String[] actions();
	/**
	 * 在onCreate或者onResume初始化。
	 */
	String phase() default PHASE_ON_CREATE;
}
