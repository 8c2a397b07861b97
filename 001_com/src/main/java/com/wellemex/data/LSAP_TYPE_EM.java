package com.wellemex.data;

/**
 * The shown code sends only TYPE_BOOTAD and TYPE_PATCHAD. Adding constants at the end keeps
 * existing ordinals.
 */
public enum LSAP_TYPE_EM {
    TYPE_BOOTAD,        // 开机广告上报
    TYPE_PATCHAD,      // 挂片广告上报
    TYPE_WEBAD,         // 网页上报
    TYPE_BOOTADURL      // 开机广告返回url上报
}
