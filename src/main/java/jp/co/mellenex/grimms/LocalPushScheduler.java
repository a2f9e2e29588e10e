package jp.co.mellenex.grimms;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps scheduled local-push IDs in private preferences as a compact list: a count, plus keys
 * suffixed 0..count-1.
 */
public class LocalPushScheduler
{
    public static void removeSchedule(Context context, int ID)
    {
        SharedPreferences.Editor sp = context.getSharedPreferences("local_push_schedlue_save_data", Context.MODE_PRIVATE).edit();
        SharedPreferences spRead = context.getSharedPreferences("local_push_schedlue_save_data", Context.MODE_PRIVATE);
        int count = spRead.getInt("local_push_schedlue_count", 0);

        List<Integer> idlists = new ArrayList<Integer>();
        int removeIndex = -1;
        // If the ID appears more than once, only the last index is removed. If it is not found,
        // nothing is written.
        for (int i = 0; i < count; ++i)
        {
            int _ID = spRead.getInt("local_push_schedlue_id_" + i, 0);
            idlists.add(_ID);
            if (ID == _ID)
            {
                //このインデックスが削除対象
                removeIndex = i;
            }
        }
        if (removeIndex > -1)
        {
            // This removes by index. The remaining IDs are then rewritten from 0 with no gap, so
            // [5,7,9] minus 7 gives id_0=5, id_1=9, count=2.
            idlists.remove(removeIndex);

            //保存内容の整形と保存
            for (int i = 0; i < idlists.size(); ++i)
            {
                sp.putInt("local_push_schedlue_id_" + i, idlists.get(i));
            }
            sp.putInt("local_push_schedlue_count", idlists.size());
            // commit updates the preferences before returning, so the reads below see the new
            // count.
            sp.commit();
        }
        //debug
        DebugLogger.logDebug("NotificationPreferences", "local_push_schedlue_count: " + spRead.getInt("local_push_schedlue_count", 0));
        int c = spRead.getInt("local_push_schedlue_count", 0);
        for (int i = 0; i < c; i++)
        {
            DebugLogger.logDebug("NotificationPreferences", "local_push_schedlue_id_: " + spRead.getInt("local_push_schedlue_id_" + i, 0));
        }
    }
}
