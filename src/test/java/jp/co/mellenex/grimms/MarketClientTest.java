/*
 * Checks AlmlManager and AuthorizeClient under Robolectric, where there is nothing to bind to.
 * Binding fails, connect reports -1, and authorizing without a connection reports -99 through
 * onAuthorized.
 */
package jp.co.mellenex.grimms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.lanretix.market.alml.client.AuthorizeClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MarketClientTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void absentMarketAppIsRefused()
    {
        AlmlManager manager = AlmlManager.getInstance();
        // The shared instance gets the application context before bind is tried.
        manager.setContext(app);
        assertFalse(manager.bind());
        assertEquals(-1, manager.getAlmlClient().connect(app));
    }

    @Test
    public void authorizeWithoutConnectionReportsMinus99()
    {
        final List<Integer> results = new ArrayList<Integer>();
        // Only onAuthorized records anything, so the count below sees that path alone.
        new AuthorizeClient().authorize(app.getPackageName(), new AuthorizeClient.AuthorizeListener() {
            public void onAuthorized(int errorCode, String accountId, String authItemId, Map<String, Object> data) {
                results.add(errorCode);
            }
            public void onUpdated(int errorCode, String accountId, String authItemId, Map<String, Object> data) {}
            public void onFailed(int errorCode, String accountId, String authItemId, Map<String, Object> data) {}
            public void onSessionResult(int errorCode, Map<String, Object> data) {}
        }, "item", "name", "");
        // Idles the main looper so a result posted there reaches the listener before counting.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
        // Exactly one callback, with error code -99.
        assertEquals(-99, (int) results.get(0));
    }
}
