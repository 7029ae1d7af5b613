// Stands in for Huawei's Task: a finished result whose listeners run at once.
package com.huawei.hmf.tasks

class Task<T>(private val result: Result<T>) {
    /**
     * Listeners run at once on the caller's thread, whereas HMS tasks call them when the work
     * completes.
     */
    fun addOnSuccessListener(listener: (T) -> Unit) = apply { result.onSuccess(listener) }
    fun addOnFailureListener(listener: (Exception) -> Unit) = apply { result.onFailure { listener(it as Exception) } }
}
