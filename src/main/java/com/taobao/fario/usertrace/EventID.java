/*
 * Integer codes for tracked events, grouped by range: system events near 1000, page events near
 * 2000 and page-control events near 2100.
 */
package com.taobao.fario.usertrace;

public class EventID {
    private static final int SYSTEM = 1000;
    private static final int PAGE = 2000;
    static final int PAGE_CTL = 2100;

    //common
    public static final int SYS_BACKGROUND = 1010; //APP置后台

    public static final int PAGE_ENTER = 2001; //切换页面

    public static final int PAGE_CTL_CLICKED = 2101; //控件点击

    public static final int PAGE_CTL_ITEM_SELECTED = 2102; //选中的控件

}
