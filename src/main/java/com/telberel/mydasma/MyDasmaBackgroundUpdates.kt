/*
 * Keeps one uniquely named periodic WorkManager job that runs MyDasmaStatusWorker while the user
 * is signed in and can receive notifications. Each call either cancels the job or re-enqueues it
 * with an interval chosen from the push setup.
 */
package com.telberel.mydasma

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object MyDasmaBackgroundUpdates {
    private const val WORK_NAME = "mydasma-private-status-updates"

    fun updateSchedule(context: Context) {
        val workManager = WorkManager.getInstance(context)
        val store = SecureSessionStore(context)
        // With no notification permission or no stored session, the job is cancelled so that no
        // status polling runs.
        if (!MyDasmaNotifications.canPost(context) || store.readSession() == null) {
            workManager.cancelUniqueWork(WORK_NAME)
            return
        }

        // When push is both built in and ready for this session, polling only backs it up hourly.
        // Otherwise it polls every 15 minutes, which is WorkManager's minimum periodic interval.
        val intervalMinutes = if (MyDasmaFcm.configuredAtBuild() && store.pushDeliveryReadyForCurrentSession()) {
            60L
        } else {
            15L
        }
        val request = PeriodicWorkRequestBuilder<MyDasmaStatusWorker>(
            intervalMinutes,
            TimeUnit.MINUTES
        )
            .setInitialDelay(intervalMinutes, TimeUnit.MINUTES)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .build()
        workManager.enqueueUniquePeriodicWork(
            WORK_NAME,
            ExistingPeriodicWorkPolicy.UPDATE,
            request
        )
    }
}
