package com.umeng.socialize.bean;

/**
 * Stand-in for the Umeng social SDK's platform enum (not served here), with only the platforms the
 * app names. toString() gives the constant name, which the login code compares against.
 */
public enum SHARE_MEDIA {
    WEIXIN,
    WEIXIN_CIRCLE,
    QQ,
    SINA
}
