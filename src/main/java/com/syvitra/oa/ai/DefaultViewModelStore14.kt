/*
 * Supplies the activity's view-model store, read from the activity on every invocation rather than
 * captured once.
 */
package com.syvitra.oa.ai

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class DefaultViewModelStore14(private val activity: ComponentActivity) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        return activity.viewModelStore
    }
}
