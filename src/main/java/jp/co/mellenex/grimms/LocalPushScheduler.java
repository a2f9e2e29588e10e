/*
 * Removes one scheduled local push id from a list kept in private shared preferences as a count
 * plus one int key per index. It then compacts the remaining ids to the front and logs the stored
 * result. The list is read, filtered in memory and written back in a single commit.
 */
package jp.co.mellenex.grimms;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class LocalPushScheduler
{
    public static void removeSchedule(Context context, int id)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences("local_push_schedlue_save_data", Context.MODE_PRIVATE).edit();
        SharedPreferences prefs = context.getSharedPreferences("local_push_schedlue_save_data", Context.MODE_PRIVATE);
        int count = prefs.getInt("local_push_schedlue_count", 0);

        List<Integer> idlists = new ArrayList<Integer>();
        int removeIndex = -1;
        for (int i = 0; i < count; ++i)
        {
            int storedId = prefs.getInt("local_push_schedlue_id_" + i, 0);
            idlists.add(storedId);
            // If the id appears more than once, the last match wins, so only that one occurrence
            // is removed.
            if (id == storedId)
            {
                //このインデックスが削除対象
                removeIndex = i;
            }
        }
        // Nothing is written when the id is absent.
        if (removeIndex > -1)
        {
            idlists.remove(removeIndex);

            //保存内容の整形と保存
            for (int i = 0; i < idlists.size(); ++i)
            {
                editor.putInt("local_push_schedlue_id_" + i, idlists.get(i));
            }
            // Lowering the count is what drops the old last slot: its key stays in the file, but
            // readers that stop at count never reach it. For example, ids [5, 7, 9] minus 7 writes
            // 9 to index 1 and a count of 2, and index 2 still holds 9.
            editor.putInt("local_push_schedlue_count", idlists.size());
            editor.commit();
        }
        //debug
        DebugLogger.logDebug("NotificationPreferences", "local_push_schedlue_count: " + prefs.getInt("local_push_schedlue_count", 0));
        int c = prefs.getInt("local_push_schedlue_count", 0);
        for (int i = 0; i < c; i++)
        {
            DebugLogger.logDebug("NotificationPreferences", "local_push_schedlue_id_: " + prefs.getInt("local_push_schedlue_id_" + i, 0));
        }
    }
}
