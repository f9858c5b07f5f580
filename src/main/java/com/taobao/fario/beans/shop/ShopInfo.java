/*
 * Plain holder of one shop's listing details, filled through setters and read through getters with
 * no checks or conversion. Every field is a string that starts as null, so even price, rating and
 * distance are kept as text exactly as supplied.
 */
package com.taobao.fario.beans.shop;

public class ShopInfo {

    /**
     * Each field stays null until its setter runs, so readers must handle null for any detail the
     * source did not provide.
     */
    private String shopId = null;// 商家id
    private String shopName = null;// 商家名字
    private String fecateName = null;// 商家类型
    private String perPrice = null;// 商家平均价格
    private String jpmGoodrate = null;// 商家好评率
    private String address = null;// 商家地址
    /**
     * Stored as given; no unit or formatting is applied here.
     */
    private String distance = null;// 商家到位置的距离
    private String telno = null;//商家电话


    public void setShopId(String shopId) {
        this.shopId = shopId;
    }

    public void setShopName(String shopName) {
        this.shopName = shopName;
    }

    public void setFecateName(String fecateName) {
        this.fecateName = fecateName;
    }

    public void setPerPrice(String perPrice) {
        this.perPrice = perPrice;
    }

    public void setJpmGoodrate(String jpmGoodrate) {
        this.jpmGoodrate = jpmGoodrate;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getShopId() {
        return shopId;
    }

    public String getShopName() {
        return shopName;
    }

    public String getFecateName() {
        return fecateName;
    }

    public String getPerPrice() {
        return perPrice;
    }

    public String getJpmGoodrate() {
        return jpmGoodrate;
    }

    public String getAddress() {
        return address;
    }

    public String getDistance() {
        return distance;
    }

    public String getTelno() {
        return telno;
    }

    public void setTelno(String telno) {
        this.telno = telno;
    }

}
