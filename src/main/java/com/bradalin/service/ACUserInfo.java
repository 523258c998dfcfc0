/*
 * Read-only pair of a user's numeric id and nickname, fixed at construction; toString prints both.
 */
package com.bradalin.service;

/**
 * A signed-in user: id and nickname.
 */
public class ACUserInfo {
    private long userId;
    private String nickName;

    public ACUserInfo(long userId, String nickName) {
        this.userId = userId;
        this.nickName = nickName;
    }

    public long getUserId() {
        return userId;
    }

    public String getNickName() {
        return nickName;
    }

    @Override
    public String toString() {
        return "ACUserInfo{userId=" + userId + ", nickName=" + nickName + "}";
    }
}
