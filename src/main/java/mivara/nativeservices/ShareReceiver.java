/*
 * Receives the broadcast sent after a share target is chosen, and reads the chosen app's component
 * from the EXTRA_CHOSEN_COMPONENT extra.
 */
package mivara.nativeservices;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class ShareReceiver extends BroadcastReceiver {
    //用户点击选择分享目标APP之后调用
    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName targetName = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
    }
}
