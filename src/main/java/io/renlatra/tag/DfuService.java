/*
 * Firmware update service from the Nordic DFU library whose notifications open Main when tapped.
 */
package io.renlatra.tag;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

public class DfuService extends DfuBaseService {
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return Main.class;
    }
}
