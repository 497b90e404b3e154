/*
 * Callback that receives a built service object once it is ready.
 */
package com.qualanor.android.services

fun interface OnReady<T> {
    fun ready(methods: T)
}
