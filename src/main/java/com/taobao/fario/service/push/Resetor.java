/*
 * Holds one reconnect request passed through ConnectionRunner's queue: an optional user to switch
 * to, and a flag that forces the reconnect.
 */
package com.taobao.fario.service.push;

public class Resetor {
    private Integer userId = null;
    private Boolean networkingTurnOn = false;

    public Resetor(Integer userId, Boolean networkingTurnOn) {
        // Null, zero and negative ids all leave userId null, which ConnectionRunner reads as no
        // user change.
        if (null != userId && userId > 0) {
            this.userId = userId;
        }
        this.networkingTurnOn = networkingTurnOn;
    }

    public boolean isNetworkingTurnOn() {
        return networkingTurnOn;
    }

    public void setNetworkingTurnOn(boolean networkingTurnOn) {
        this.networkingTurnOn = networkingTurnOn;
    }

    public Integer getUserId() {
        return userId;
    }
}
