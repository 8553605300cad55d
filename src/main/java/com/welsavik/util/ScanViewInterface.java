/*
 * Contract for a screen that can restart a preview after a delay in milliseconds and can hand out
 * its Activity.
 */
package com.welsavik.util;

import android.app.Activity;

public interface ScanViewInterface {

    void restartPreviewAfterDelay(long delayMS);
    Activity activity();

}
