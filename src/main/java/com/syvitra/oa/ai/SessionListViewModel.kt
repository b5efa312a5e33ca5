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

    private val layoutStore = SessionLayoutStore(app)
    /** The list order ("按分组" / "按时间"), kept per account and instance. */
    val layout = mutableStateOf(SessionListLayout.GROUP)
    /** The view the chips and the view filter choose; shared by both layouts. */
    val view = mutableStateOf(SessionView.ALL)
    private val directoryKey = mutableStateOf("")
    val workspaceDirectoryKey: String get() = directoryKey.value
    /** How many sessions the list shows; it grows a page at a time. */
    var sessionLimit by mutableStateOf(SESSION_PAGE); private set
    /** How many sessions pass the filters; the screen sets it so paging knows when it is done. */
    var matchingSessions by mutableStateOf(0)

    fun sessionListSort(): SessionListLayout = layout.value
    fun setSessionListSort(value: SessionListLayout) {
        layout.value = value
        layoutStore.save(settings.snapshot(), enhancements?.instanceId, value)
    }
    fun setWorkspaceDirectoryKey(key: String) { directoryKey.value = key; sessionLimit = SESSION_PAGE }
    fun setSessionView(next: SessionView) { view.value = next; sessionLimit = SESSION_PAGE }
    // The catalogue is read whole, page by page, by the session load; showing more is immediate.
    fun loadingMoreSessions(): Boolean = false
    fun sessionListExhausted(): Boolean = sessionLimit >= matchingSessions
    fun loadMoreSessions() { sessionLimit += SESSION_PAGE }
    fun sessionListIsFiltered(): Boolean = workspaceDirectoryKey.isNotBlank() || view.value != SessionView.ALL

    fun bind(instanceId: Int?) {
        val preferences = settings.snapshot()
        if (enhancements?.instanceId == instanceId && enhancements?.matches(preferences) == true) return
        layout.value = layoutStore.load(preferences, instanceId)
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

    companion object {
        const val SESSION_PAGE = 50
    }
}
