/*
 * Keeps a bounded list of action strings, oldest first, and joins the most recent ones into one
 * string. addAction skips empty text and drops the oldest entry once the list is full; getHistory
 * picks the last entries and joins them with a separator.
 */
package com.taobao.fario.usertrace;

import android.text.TextUtils;

import java.util.ArrayList;

/**
 * 记录动作
 */
public class History {
    private static final String DEFAULT_SEPARATOR = ",";
    private ArrayList<String> actionHistroy = new ArrayList<String>();
    /**
     * Stays -1 until setMaxTextSize is called; it is checked only in the branch that returns fewer
     * entries than are stored.
     */
    private int maxTextSize = -1;
    private int listSize = 50;

    /**
     * 分隔符   需要返回的条目数量
     */
    public String getHistory(int aAmount, String aSeparator) {
        String ret = "";
        boolean first = true;
        if (TextUtils.isEmpty(aSeparator)) {
            aSeparator = DEFAULT_SEPARATOR;
        }
        if (aAmount <= 0){ //返回数量为0或者负数时，返回空字符串
            ret = "";
        }else if (aAmount < this.actionHistroy.size()){
            // E.g. with 8 stored and 3 requested, start is 5, so entries 5, 6 and 7 are joined in
            // order.
            int start = this.actionHistroy.size() - aAmount; //取记录的后几条

            for (int i = start; i < this.actionHistroy.size(); i++) { //从头取到尾
                String action = this.actionHistroy.get(i);
                // Stops at the first entry that would push the text past maxTextSize, counting the
                // text so far but not the separator; e.g. with limit 10 and ret "abcdef", a
                // 4-character action makes 10 and is kept, while a 5-character one ends the loop.
                if (action.length() + ret.length() > this.maxTextSize) {
                    break;
                } else if (!TextUtils.isEmpty(action)) {
                    if (!first)
                        ret += aSeparator;
                    ret += action;
                    first = false;

                }
            }
        } else { //取记录中的所有条目
            // Taken when aAmount is at least the stored count; this branch ignores maxTextSize.
            for (String log : this.actionHistroy) {
                if (!first)
                    ret += aSeparator;
                ret += log;
                first = false;
            }
        }


        return ret;
    }

    public void addAction(String aAction) {
        if (!TextUtils.isEmpty(aAction)) {
            // Once listSize entries are held, each add first removes index 0, so the newest
            // entries remain.
            if (this.actionHistroy.size() >= this.listSize) {
                this.actionHistroy.remove(0); //每次移除第0个条目
            }
            this.actionHistroy.add(aAction);
        }
    }

    public void clear() {
        if (this.actionHistroy != null) {
            this.actionHistroy.clear();
        }
    }

    public void setMaxTextSize(int aSize) {
        this.maxTextSize = aSize;
    }

    public void setListSize(int aSize) {
        // Zero or negative sizes are ignored, and the previous size is kept.
        if (aSize > 0) {
            this.listSize = aSize;
        }
    }
}
