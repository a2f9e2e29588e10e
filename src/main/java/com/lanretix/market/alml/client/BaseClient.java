/*
 * Gives clients a check for whether the market app package is on the device, which connect uses
 * before starting or binding its service.
 */
package com.lanretix.market.alml.client;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 基底Clientクラス
 * @see AuthorizeClient
 */
public abstract class BaseClient {

    /**
     * マーケットアプリ(com.lanretix.market)がインストールされているかどうかを判定する。
     * @param context コンテキスト
     * @return アプリがインストールされている場合はtrue、それ以外はfalse
     */
    protected boolean isAppInstalled(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            // Flags 0 asks for no extra data, since only whether the lookup throws matters.
            pm.getApplicationInfo("com.lanretix.market", 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

}
