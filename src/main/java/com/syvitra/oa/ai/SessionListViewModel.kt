package com.syvitra.oa.ai

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/**
 * Holds the session list enhancement store for the bound instance. Binding a different
 * instance or changed settings creates a fresh store.
 */
class SessionListViewModel(private val app: Application) : AndroidViewModel(app) {
    private val settings = Settings(app)
    var enhancements by mutableStateOf<SessionListEnhancements?>(null)
        private set

    fun bind(instanceId: Int?) {
        val preferences = settings.snapshot()
        if (enhancements?.instanceId == instanceId && enhancements?.matches(preferences) == true) return
        val store = SessionListEnhancements(app, preferences, instanceId, viewModelScope)
        enhancements = store
        viewModelScope.launch { store.refresh() }
    }

    fun refresh() {
        val store = enhancements ?: return
        viewModelScope.launch { store.refresh() }
    }

    fun save(transform: (SessionGroups) -> SessionGroups) {
        (enhancements ?: SessionListEnhancements(app, settings.snapshot(), null, viewModelScope)
            .also { enhancements = it }).save(transform)
    }

    fun applyPending() {
        val store = enhancements ?: return
        save(store.consumePendingSave() ?: return)
    }
}
