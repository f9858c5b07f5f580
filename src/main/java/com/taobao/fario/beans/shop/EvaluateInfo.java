/*
 * Holds a batch of evaluation texts together with a count, an index, a success flag and an error
 * message as one result object.
 */
package com.taobao.fario.beans.shop;

import java.util.ArrayList;

public class EvaluateInfo {
    private int counts;
    private String errorMsg;
    private int index;
    private boolean isSucceed;
    /**
     * Starts as an empty list so addEvaluate works without a prior setEvaluates. setEvaluates
     * replaces the list outright, and if it is given null, addEvaluate then throws
     * NullPointerException.
     */
    private ArrayList<String> evaluates = new ArrayList<String>();

    public int getCounts() {
        return counts;
    }

    public void setCounts(int counts) {
        this.counts = counts;
    }

    public void setEvaluates(ArrayList<String> evaluages) {
        this.evaluates = evaluages;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public boolean isSucceed() {
        return isSucceed;
    }

    public void setSucceed(boolean isSucceed) {
        this.isSucceed = isSucceed;
    }

    public ArrayList<String> getEvaluates() {
        return evaluates;
    }

    public void addEvaluate(String evaluate) {
        evaluates.add(evaluate);
    }

}
