// Stands in for Firebase Crashlytics: a recorded exception is printed to stderr.
package com.google.firebase.crashlytics

class FirebaseCrashlytics {
    /**
     * Only prints the stack trace, whereas Crashlytics queues a non-fatal report for upload.
     */
    fun recordException(e: Throwable) = e.printStackTrace()

    companion object {
        private val instance = FirebaseCrashlytics()
        @JvmStatic fun getInstance() = instance
    }
}
