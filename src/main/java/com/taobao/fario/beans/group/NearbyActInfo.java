package com.taobao.fario.beans.group;

/**
 * Element type of NearbyActInfos; no member of it is used.
 */
public class NearbyActInfo {
}
