package com.zenrorel.boot;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.zenrorel.LogMy;
import com.zenrorel.data.PersistentDataManager;

public class ServiceHelper {

    /**
     * While false, getStartService returns LockingService and the revive loop is not the service
     * that is started.
     */
    public static final boolean USE_REVIVE_SERVICE = false;

    private Context context;
    private PersistentDataManager persistentDataManager;

    public ServiceHelper(Context context) {
        this.context = context;
        persistentDataManager = new PersistentDataManager(context);
    }

    public static Class getStartService() {
        Class serviceClass = LockingService.class;
        if (USE_REVIVE_SERVICE)
            serviceClass = ReviveService.class;
        return serviceClass;
    }

    /**
     * Compares fully qualified class names against every running service in the system.
     */
    public boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager
                .getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(
                    service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public boolean shoudServicesStop() {
        long expireTime = persistentDataManager.getPackageExpirationTime();
        // The expiration time is treated as seconds, so the current time is converted from
        // milliseconds.
        long actualTime = System.currentTimeMillis() / 1000;
        // Stops only once the expiry has passed; an expiry equal to the current second still runs.
        boolean shouldStop = (expireTime - actualTime) < 0;
        return shouldStop;
    }

    public ServiceConnection lockingServiceConn = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogMy.i("ServiceConnection", "onServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogMy.i("ServiceConnection", "onServiceDisconnected");
        }
    };
}
