package com.brivevo.coopMIS.Utils;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service started alongside the SIM toolkit (AppUtils.launchSimToolkit); it keeps no binding.
 */
public class FloatingWindow extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means no client can bind, so this works only as a started service.
        return null;
    }
}
