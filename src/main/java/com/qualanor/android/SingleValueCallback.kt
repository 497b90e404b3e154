/*
 * A one-method callback that delivers a single value, which may be null.
 */
package com.qualanor.android

interface SingleValueCallback<T> {
    fun onValue(value: T?)
}
