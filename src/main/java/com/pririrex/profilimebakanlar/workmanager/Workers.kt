/*
 * Wraps single repository refreshes as WorkManager workers. Each subclass names one refresh.
 * RefreshWorker.doWork fetches the SDK repository only when the work runs and maps the outcome to
 * a Result.
 */
package com.pririrex.profilimebakanlar.workmanager

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.yazilimekibi.instalib.InstaRepository
import com.yazilimekibi.instalib.InstalibSDK

/** Runs one repository refresh; a failed refresh fails the work, which stops the chain behind it. */
abstract class RefreshWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    abstract fun refresh(repository: InstaRepository)

    /**
     * Any throwable from the refresh becomes Result.failure with no output. Only success or
     * failure is returned, so WorkManager never reruns a failed refresh from here.
     */
    override suspend fun doWork() =
        if (runCatching { refresh(InstalibSDK.repository) }.isSuccess) Result.success() else Result.failure()
}

class RefreshUserFriendshipWorkManager(context: Context, params: WorkerParameters) : RefreshWorker(context, params) {
    override fun refresh(repository: InstaRepository) = repository.refreshFriendship()
}

class QuickFollowerRefreshWorkManager(context: Context, params: WorkerParameters) : RefreshWorker(context, params) {
    /**
     * The growth size comes from the work's input under userDiffCount; work enqueued without that
     * key refreshes with 0.
     */
    override fun refresh(repository: InstaRepository) =
        repository.refreshNewFollowers(inputData.getInt("userDiffCount", 0))
}

class RefreshMediaWorkManager(context: Context, params: WorkerParameters) : RefreshWorker(context, params) {
    override fun refresh(repository: InstaRepository) = repository.refreshMedia()
}

class RefreshLastMediaWorkManager(context: Context, params: WorkerParameters) : RefreshWorker(context, params) {
    override fun refresh(repository: InstaRepository) = repository.refreshLastMedia()
}

class RefreshStoriesWorkManager(context: Context, params: WorkerParameters) : RefreshWorker(context, params) {
    override fun refresh(repository: InstaRepository) = repository.refreshStories()
}

class RefreshUserStatsWorkManager(context: Context, params: WorkerParameters) : RefreshWorker(context, params) {
    override fun refresh(repository: InstaRepository) = repository.refreshStats()
}
