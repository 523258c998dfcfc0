/*
 * Maps five third-party platforms to provider strings, kept in a public field that setProvider can
 * change for the whole process.
 */
package com.bradalin.service;

public enum ACThirdPlatform {
    QQ("qq"),
    SINA("weibo"),
    WEIXIN("weixin"),
    JINDONG("jingdong"),
    OTHER("other");

    public String provider;

    public void setProvider(String provider) {
        this.provider = provider;
    }

    ACThirdPlatform(String provider) {
        this.provider = provider;
    }

    /**
     * Every constant prints the same text, listing all five providers rather than its own.
     */
    @Override
    public String toString() {
        return "ACThirdPlatform{" +
               "QQ='" + QQ.provider +
               "'SINA='" + SINA.provider +
               "'WEIXIN='" + WEIXIN.provider +
               "'JINDONG='" + JINDONG.provider +
               "'OTHER='" + OTHER.provider +
               "'}";
    }
}
