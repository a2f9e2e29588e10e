/*
 * Configures the expansion file download service: h returns BASE64_PUBLIC_KEY, i returns the SALT
 * byte array, and j returns the fully qualified class name of ExpansionFileAlarmReceiver.
 */
package jp.co.mellenex.grimms;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class ExpansionFileDownloaderService extends DownloaderService {
    /** ライセンス確認用の公開鍵 */
    private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
    private static final byte[] SALT = new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20 };

    @Override
    public String h() {
        return BASE64_PUBLIC_KEY;
    }

    @Override
    public byte[] i() {
        return SALT;
    }

    @Override
    public String j() {
        return ExpansionFileAlarmReceiver.class.getName();
    }
}
