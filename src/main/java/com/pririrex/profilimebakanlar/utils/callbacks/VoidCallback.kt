/*
 * Signals completion of an operation that returns nothing, or its failure exception.
 */
package com.pririrex.profilimebakanlar.utils.callbacks

interface VoidCallback {
    fun onSuccess()
    fun onFailure(e: Exception)
}
