package com.zenrorel.boot;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zenrorel.LogMy;

public class ReviveService extends Service {

    private boolean serviceDestroyed = false;

    private ServiceHelper serviceHelper;

    private boolean shoudStopServices = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        serviceHelper = new ServiceHelper(getApplicationContext());
        beginServiceLoop();
    }

    @Override
    public void onDestroy() {
        // Unless the expiry check has asked for a stop, a destroyed service starts itself again.
        if (!shoudStopServices) {
            Intent startintent = new Intent(this, ReviveService.class);
            startService(startintent);
        }
        serviceDestroyed = true;
        LogMy.i("--:>> LOCKING SERVICE",
                "SERVICE ON DESTROY ... TRY START AGAIN!!!!!!!");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log("onStartCommand");
        // START_STICKY asks the system to recreate the service after it kills the process.
        return Service.START_STICKY;
    }

    private void beginServiceLoop() {
        log("beginServiceLoop");
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop polls every 250 ms, checking expiry first and then whether the services
                // are running.
                while (!Thread.interrupted()) {
                    shoudStopServices = serviceHelper.shoudServicesStop();
                    if (shoudStopServices) {
                        // Setting shoudStopServices before stopSelf keeps onDestroy from starting
                        // the service again.
                        stopSelf();
                        if (!Thread.currentThread().isInterrupted()) {
                            Thread.currentThread().interrupt();
                        }
                        break;
                    }
                    boolean exit = serviceRestarter();
                    if (exit) {
                        break;
                    }
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                        log(e.toString());
                    }
                }
            }
        });
        thread.start();
    }

    private boolean serviceRestarter() {
        boolean serviceDontExist = false;
        Thread currentThread = Thread.currentThread();
        long threadid = currentThread.getId();
        // If this service is no longer listed as running, this loop belongs to an old instance, so
        // it flags itself to exit and leaves checking to the new one.
        if (!serviceHelper.isMyServiceRunning(ReviveService.class)) {
            log("ReviveService has been restarted!");
            // Thread.interrupted() also clears the flag, so the interrupt is set again on the next
            // line.
            if (!Thread.interrupted()) {
                log("Old Thread with id: " + String.valueOf(threadid)
                        + " has been intererrupted");
                currentThread.interrupt();
                serviceDontExist = true;
            }
        }

        if (!serviceHelper.isMyServiceRunning(ServiceHelper.getStartService())) {
            Intent lockingService = new Intent(this,
                    ServiceHelper.getStartService());
            startService(lockingService);
            log("LockingService has been restarted!");
        }

        // The loop also ends once onDestroy has run for this instance.
        if (serviceDontExist || serviceDestroyed) {
            return true;
        } else {
            return false;
        }
    }

    public void log(String line) {
        LogMy.i("REVIVE SERVICE", line);
    }
}
