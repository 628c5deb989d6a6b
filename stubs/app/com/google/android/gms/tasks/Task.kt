// Stand-in for Google Play services' Task (com.google.android.gms:play-services-tasks), which is not served
// here: only what the app calls. A finished result handed to its listeners at once.
package com.google.android.gms.tasks

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}

class Task<T>(val result: T?, val exception: Exception? = null) {
    val isSuccessful: Boolean get() = exception == null

    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
        // Here the listener runs at once on the caller's thread; Play services instead posts it to
        // the main thread.
        listener.onComplete(this)
        return this
    }
}
