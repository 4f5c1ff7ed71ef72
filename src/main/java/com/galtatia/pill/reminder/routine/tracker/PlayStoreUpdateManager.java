/*
 * Wraps the Play in-app update API for one activity. checkForUpdates asks Play for update info
 * and, when an update is available, starts a flexible flow if that type is allowed or else an
 * immediate one. checkPendingUpdate restarts an immediate flow that Play reports as
 * developer-triggered and still in progress. Both lookups are asynchronous, and each flow reports
 * its outcome to the bound activity under UPDATE_REQUEST_CODE.
 */
package com.galtatia.pill.reminder.routine.tracker;

import android.app.Activity;
import android.content.IntentSender;
import android.util.Log;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

public class PlayStoreUpdateManager {

    private static final String TAG = "CustomLog.PlayStoreUpdateManager";

    /**
     * This is the request code the activity receives in its result callback for either flow type.
     */
    public static final int UPDATE_REQUEST_CODE = 500;

    private final Activity activity;
    private final AppUpdateManager appUpdateManager;

    /**
     * The activity serves both as the context for creating the update manager and as the host that
     * launches each flow.
     */
    public PlayStoreUpdateManager(Activity activity) {
        this.activity = activity;
        this.appUpdateManager = AppUpdateManagerFactory.create(activity);
    }

    public void checkForUpdates() {
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                // Flexible is preferred. If neither type is allowed, no flow starts and nothing is
                // logged.
                if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                    Log.i(TAG, "checkForUpdates: FLEXIBLE UPDATE AVAILABLE. STARTING FLOW.");
                    startUpdate(appUpdateInfo, AppUpdateType.FLEXIBLE);

                } else if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                    Log.i(TAG, "checkForUpdates: IMMEDIATE UPDATE AVAILABLE. STARTING FLOW.");
                    startUpdate(appUpdateInfo, AppUpdateType.IMMEDIATE);
                }
            } else {
                Log.d(TAG, "checkForUpdates: NO UPDATE AVAILABLE.");
            }

        }).addOnFailureListener(e ->
                Log.e(TAG, "checkForUpdates: FAILED TO CHECK FOR UPDATES.", e)
        );
    }

    /**
     * Only a SendIntentException from starting the flow is caught and logged; the flow's own
     * result arrives later through the activity.
     */
    private void startUpdate(AppUpdateInfo appUpdateInfo, int updateType) {
        try {
            appUpdateManager.startUpdateFlowForResult(
                    appUpdateInfo,
                    updateType,
                    activity,
                    UPDATE_REQUEST_CODE
            );
        } catch (IntentSender.SendIntentException e) {
            Log.e(TAG, "startUpdate: EXCEPTION WHILE STARTING UPDATE FLOW.", e);
        }
    }

    public void checkPendingUpdate() {
        // Unlike checkForUpdates, this has no failure listener, and only the developer-triggered
        // in-progress state leads to a flow.
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(info -> {
            if (info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                Log.i(TAG, "checkPendingUpdate: RESUMING PENDING IMMEDIATE UPDATE.");
                startUpdate(info, AppUpdateType.IMMEDIATE);
            }
        });
    }
}
