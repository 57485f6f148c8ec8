/*
 * Runnable that sets a view to GONE when it runs, unless cancel was called first; BatteryActivity
 * posts it with a delay and keeps it in the view's tag.
 */
package com.cynelin.apps.airbatt;

import android.view.View;

class HideViewTask implements Runnable {
    View view;
    boolean stopped = false;

    HideViewTask(View view) {
        this.view = view;
    }

    void cancel() {
        stopped = true;
    }

    @Override
    public void run() {
        if (!stopped) {
            if (view.getVisibility() != View.GONE) {
                view.setVisibility(View.GONE);
            }
        }
    }
}
