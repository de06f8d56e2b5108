/*
 * Immutable result of a successful account binding: the user ID, whether this was the first
 * binding, and the scene the request was made with.
 */
package com.zenvovel.asdk.functionsdk.framework.function.bindaccount.entity;

/**
 * 账号绑定结果
 */
public class AccountInfo {
    private final String userId;
    private final boolean firstBind;
    private final int scene;

    public AccountInfo(String userId, boolean firstBind, int scene) {
        this.userId = userId;
        this.firstBind = firstBind;
        this.scene = scene;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isFirstBind() {
        return firstBind;
    }

    public int getScene() {
        return scene;
    }
}
