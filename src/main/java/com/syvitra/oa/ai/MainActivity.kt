/*
 * Hosts the Compose UI for several projects (AI, API, host, drive, domain) and keeps their view
 * models in step with the activity lifecycle. Each model is created lazily through its accessor,
 * which also sets a created flag, so lifecycle code touches only models the UI has asked for.
 * onStart and onStop flip appStarted, and visibleProject uses it to mark only the selected
 * project's model active. Login screens and document pickers report back through registered result
 * launchers, and pending fields carry context from each launch to its callback.
 */
package com.syvitra.oa.ai

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.syvitra.oa.ai.projects.ApiQuotaViewModel
import com.syvitra.oa.ai.projects.AppProject
import com.syvitra.oa.ai.projects.DomainViewModel
import com.syvitra.oa.ai.projects.DriveViewModel
import com.syvitra.oa.ai.projects.HostViewModel
import com.syvitra.oa.ai.projects.ProjectLoginActivity
import com.syvitra.oa.ai.projects.ProjectPreferences
import com.syvitra.oa.ai.projects.UnifiedLoginActivity
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Receives WeCom login tickets through TicketHolder. Both onWeComTicket and onTicket switch to the
 * AI project and then log in with the ticket.
 */
class MainActivity : ComponentActivity(), TicketHolder {
    internal val updateModel: AppUpdateViewModel by viewModels()
    private val appIdentitySession: AppIdentitySession by viewModels()
    internal val viewModel: AppViewModel by viewModels()
    internal val quotaModel: ApiQuotaViewModel by viewModels()
    internal val hostViewModel: HostViewModel by viewModels()
    internal val driveViewModel: DriveViewModel by viewModels()
    internal val domainViewModel: DomainViewModel by viewModels()
    private lateinit var projectPreferences: ProjectPreferences
    /**
     * Compose state, so a change here recomposes the UI. It is set only by selectProject and by
     * onCreate, which restores the saved value.
     */
    internal var project by mutableStateOf(AppProject.AI)
        private set
    /**
     * Holds a ticket from the launch intent until the UI reads it once through
     * consumePendingTicket.
     */
    private var pendingTicket: String? = null
    private var pendingSaveFile: File? = null
    /**
     * The pending drive fields are set just before a picker launches and read in its callback.
     * pendingDrivePolicy is never reset, so it keeps the last policy chosen, starting from "skip".
     */
    private var pendingDriveParent: String? = null
    private var pendingDriveOwner: String? = null
    private var pendingDrivePolicy = "skip"
    private var pendingDriveDownload: JSONObject? = null
    /**
     * True only between onStart and onStop. visibleProject activates nothing while this is false.
     */
    internal var appStarted = false
    /**
     * Each created flag becomes true the first time its accessor runs and never goes back to
     * false. These flags keep lifecycle code from touching, and so creating, models the UI has not
     * used.
     */
    internal var apiCreated = false
    internal var hostCreated = false
    internal var driveCreated = false
    internal var domainCreated = false
    internal var aiCreated = false
    /**
     * Non-null only after registration succeeds. observeNetwork uses it to avoid registering
     * twice, and onStop uses it to unregister.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    internal var networkRecoveryJob: Job? = null

    /**
     * Resumes the quota connection whatever the result code, but only if the API model already
     * exists.
     */
    private val apiLogin = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (apiCreated) quotaModel.resumeConnection()
    }
    /**
     * Resumes the AI identity only on RESULT_OK with the AI model created. visibleProject always
     * runs afterwards to reapply active states.
     */
    private val unifiedAccountLogin = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK && aiCreated) viewModel.resumeAppIdentity()
        visibleProject()
    }
    private val hostLogin = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        visibleProject()
    }
    /**
     * Drive and domain are forced inactive before visibleProject, so the selected one goes through
     * a fresh false-to-true change. For example, with DRIVE selected and the app started, the
     * drive model gets setActive(false) and then setActive(true).
     */
    private val independentLogin = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (driveCreated) driveViewModel.setActive(false)
        if (domainCreated) domainViewModel.setActive(false)
        visibleProject()
    }
    private val driveUpload = registerForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { uris ->
        val parent = pendingDriveParent
        pendingDriveParent = null
        // The parent was read and cleared first, so a stale parent cannot reach a later pick. The
        // owner must match the current identity string, so files picked under one account are not
        // uploaded after the account or cookie changed. A cancelled picker gives an empty list,
        // and nothing happens.
        if (uris.isNotEmpty() && parent != null && pendingDriveOwner == driveOwner() && driveCreated) {
            // A failure to persist the read grant is ignored, and the upload still goes ahead.
            uris.forEach { runCatching { contentResolver.takePersistableUriPermission(it, Intent.FLAG_GRANT_READ_URI_PERMISSION) } }
            driveViewModel.uploadFiles(uris, parent, pendingDrivePolicy)
        }
        // The owner is cleared whether or not the upload ran.
        pendingDriveOwner = null
    }
    private val driveFolder = registerForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { uri ->
        val parent = pendingDriveParent
        pendingDriveParent = null
        // Same guards as the multi-file upload, applied to a single picked folder tree.
        if (uri != null && parent != null && pendingDriveOwner == driveOwner() && driveCreated) {
            runCatching { contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
            driveViewModel.uploadFolder(uri, parent, pendingDrivePolicy)
        }
        pendingDriveOwner = null
    }
    private val driveDownload = registerForActivityResult(
        ActivityResultContracts.CreateDocument("*/*")
    ) { uri ->
        val item = pendingDriveDownload
        pendingDriveDownload = null
        // The row captured by chooseDriveDownload is written to the created document only under
        // the same owner that started the pick.
        if (uri != null && item != null && pendingDriveOwner == driveOwner() && driveCreated) {
            driveViewModel.download(item, uri)
        }
        pendingDriveOwner = null
    }

    /**
     * Callers should take models through these accessors rather than the fields, or the lifecycle
     * handling will skip them.
     */
    internal fun driveModel(): DriveViewModel {
        driveCreated = true
        return driveViewModel
    }

    internal fun domainModel(): DomainViewModel {
        domainCreated = true
        return domainViewModel
    }

    internal fun hostModel(): HostViewModel {
        hostCreated = true
        return hostViewModel
    }

    /**
     * Also marks the AI model as having an external update coordinator, on every call.
     */
    internal fun aiModel(): AppViewModel {
        aiCreated = true
        viewModel.setExternalUpdateCoordinator(true)
        return viewModel
    }

    internal fun apiModel(): ApiQuotaViewModel {
        apiCreated = true
        return quotaModel
    }

    internal fun openAccountLogin() {
        unifiedAccountLogin.launch(android.content.Intent(this, UnifiedLoginActivity::class.java))
    }

    internal fun openApiLogin() {
        // With no unified identity, the user is sent to the account login instead of the project
        // login.
        if (Settings(this).unifiedIdentity() == null) openAccountLogin()
        else apiLogin.launch(android.content.Intent(this, ProjectLoginActivity::class.java))
    }

    internal fun openHostLogin() {
        if (Settings(this).unifiedIdentity() == null) openAccountLogin()
        else hostLogin.launch(android.content.Intent(this, ProjectLoginActivity::class.java).putExtra("project", AppProject.HOST.id))
    }

    internal fun openIndependentLogin(value: AppProject) {
        // For drive or domain, a created model whose state needs login sends the user back to the
        // unified account login even when an identity exists. For example, DRIVE with needsLogin
        // true calls openAccountLogin.
        val retryLogin = when (value) {
            AppProject.DRIVE -> driveCreated && driveViewModel.state.value.needsLogin
            AppProject.DOMAIN -> domainCreated && domainViewModel.state.value.needsLogin
            else -> false
        }
        if (Settings(this).unifiedIdentity() == null || retryLogin) openAccountLogin()
        else independentLogin.launch(
            android.content.Intent(this, ProjectLoginActivity::class.java)
                .putExtra("project", value.id)
        )
    }

    /**
     * Combines uid and cookie, so a new cookie for the same uid counts as a different owner. The
     * result is null when there is no identity.
     */
    private fun driveOwner(): String? = Settings(this).unifiedIdentity()?.let { "${it.uid}:${it.cookie}" }

    /**
     * The pending fields are filled before launch, because the result callback reads them.
     */
    internal fun chooseDriveFolder(parent: String, policy: String) {
        pendingDriveOwner = driveOwner()
        pendingDriveParent = parent
        pendingDrivePolicy = policy
        driveFolder.launch(null)
    }

    internal fun chooseDriveUpload(parent: String, policy: String) {
        pendingDrivePolicy = policy
        pendingDriveOwner = driveOwner()
        pendingDriveParent = parent
        driveUpload.launch(arrayOf("*/*"))
    }

    internal fun chooseDriveDownload(row: JSONObject) {
        pendingDriveOwner = driveOwner()
        pendingDriveDownload = row
        // The suggested file name comes from the row's "name", or "download.zip" if it has none,
        // and is then sanitised.
        driveDownload.launch(row.optString("name", "download.zip").safeName())
    }

    /**
     * Reselecting the current project does nothing. Otherwise every created model is deactivated
     * and the choice is saved. This method activates nothing; visibleProject does that.
     */
    internal fun selectProject(value: AppProject) {
        if (project == value) return
        if (aiCreated) viewModel.setForeground(false)
        if (apiCreated) quotaModel.setActive(false)
        if (hostCreated) hostViewModel.setActive(false)
        if (driveCreated) driveViewModel.setActive(false)
        if (domainCreated) domainViewModel.setActive(false)
        project = value
        projectPreferences.selected = value
    }

    /**
     * Each created model is active only while started and selected. For example, after onStart
     * with HOST selected, the host model gets true and every other created model gets false. The
     * API model also receives the uid as a string, or null.
     */
    internal fun visibleProject() {
        if (aiCreated) viewModel.setForeground(appStarted && project == AppProject.AI)
        if (apiCreated) quotaModel.setActive(
            appStarted && project == AppProject.API,
            Settings(this).unifiedIdentity()?.uid?.toString()
        )
        if (hostCreated) hostViewModel.setActive(appStarted && project == AppProject.HOST)
        if (driveCreated) driveViewModel.setActive(appStarted && project == AppProject.DRIVE)
        if (domainCreated) domainViewModel.setActive(appStarted && project == AppProject.DOMAIN)
    }

    private fun observeNetwork() {
        if (networkCallback != null) return
        // If the connectivity service is unavailable, no callback is registered.
        val connectivity = getSystemService(ConnectivityManager::class.java) ?: return
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: android.net.Network) {
                // Every time a default network becomes available, recoverNetwork is launched in
                // the lifecycle scope.
                lifecycleScope.launch { recoverNetwork(this@MainActivity) }
            }
        }
        // If registration fails, networkCallback stays null, so the next onStart tries again.
        runCatching { connectivity.registerDefaultNetworkCallback(callback) }
            .onSuccess { networkCallback = callback }
    }

    fun openUnifiedLogin() {
        // Blocks a second launch while a result is still outstanding. The unifiedLogin callback
        // resets the flag.
        if (unifiedLoginPending) return
        unifiedLoginPending = true
        unifiedLogin.launch(android.content.Intent(this, HostedLoginActivity::class.java))
    }

    override fun onUserInteraction() {
        super.onUserInteraction()
        if (project == AppProject.AI && aiCreated) viewModel.recordHumanActivity()
        // Projects other than AI report activity to the identity session, and only while the app
        // is started.
        if (appStarted && project != AppProject.AI) appIdentitySession.humanActivity(interactionAction(this))
        if (project == AppProject.DRIVE && driveCreated) driveViewModel.recordHumanActivity()
        if (project == AppProject.DOMAIN && domainCreated) domainViewModel.recordHumanActivity()
        if (project == AppProject.API && apiCreated) quotaModel.recordHumanActivity()
        if (project == AppProject.HOST && hostCreated) hostViewModel.recordHumanActivity()
    }

    private var unifiedLoginPending = false
    private val unifiedLogin = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        unifiedLoginPending = false
        // aiModel() here also marks the AI model as created before it resumes.
        if (it.resultCode == RESULT_OK) aiModel().resumeUnifiedLogin()
    }
    private val notificationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) NativeNotifications.ensureScheduled(this)
        else viewModel.notice("通知未开启，可在设置中随时开启")
    }

    /**
     * The notification channel is created first. On API 33+ without permission, the "prompted"
     * preference records that a request was made. An automatic call returns quietly if a request
     * was made before. A manual call asks again when the app never asked or a rationale should
     * show; otherwise it opens the app's notification settings, since the system would not show
     * the dialog. For example, a manual call with prompted true and no rationale opens settings.
     */
    fun enableNotifications(automatic: Boolean = false) {
        NativeNotifications.createChannel(this)
        val prefs = getSharedPreferences("notification-ui", MODE_PRIVATE)
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            val neverAsked = !prefs.getBoolean("prompted", false)
            if (automatic && !neverAsked) return
            if (automatic || neverAsked || shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                prefs.edit().putBoolean("prompted", true).apply()
                notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                startActivity(android.content.Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS).putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, packageName))
            }
        } else if (!automatic) startActivity(android.content.Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS).putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, packageName)) else NativeNotifications.ensureScheduled(this)
    }

    override fun onWeComTicket(ticket: String) { selectProject(AppProject.AI); aiModel().loginWithTicket(ticket) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before the project is read, and before selectProject, which writes to these
        // preferences.
        projectPreferences = ProjectPreferences(this)
        project = projectPreferences.selected
        Updater.registerContext(applicationContext)
        enableEdgeToEdge()
        // A ticket in the launch intent is kept for the UI to consume later and selects the AI
        // project right away.
        pendingTicket = if (savedInstanceState == null) ticketFromIntent(intent) else null
        // A picker opened before a recreation still finds what its result is for.
        savedInstanceState?.run {
            pendingSaveFile = getString("pendingSaveFile")?.let(::File); pendingDriveParent = getString("pendingDriveParent")
            pendingDriveOwner = getString("pendingDriveOwner"); pendingDrivePolicy = getString("pendingDrivePolicy") ?: pendingDrivePolicy
            pendingDriveDownload = getString("pendingDriveDownload")?.let(::JSONObject)
        }
        if (pendingTicket != null) selectProject(AppProject.AI)
        consumeNotification(intent)
        setContent {
            OaTheme {
                MainActivityContent(this)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("pendingSaveFile", pendingSaveFile?.path); outState.putString("pendingDriveParent", pendingDriveParent)
        outState.putString("pendingDriveOwner", pendingDriveOwner); outState.putString("pendingDrivePolicy", pendingDrivePolicy)
        outState.putString("pendingDriveDownload", pendingDriveDownload?.toString())
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that later getIntent calls see this one. A ticket arriving
        // here is used at once instead of being kept as pending.
        setIntent(intent)
        ticketFromIntent(intent)?.let { onTicket(it) }
        consumeNotification(intent)
    }

    private fun consumeNotification(intent: Intent?) {
        if (intent == null) return
        // instance_id defaults to 0. Both session_id and notification_identity must be present.
        val instanceId = intent.getIntExtra("instance_id", 0)
        val sessionId = intent.getStringExtra("session_id") ?: return
        val identity = intent.getStringExtra("notification_identity") ?: return
        NativeNotifications.markSessionRead(this, instanceId, sessionId, identity)
        selectProject(AppProject.AI)
        aiModel().openNotification(instanceId, sessionId, identity)
        // Removing session_id makes a second pass over the same intent return early.
        intent.removeExtra("session_id")
    }

    override fun onStart() {
        super.onStart()
        // appStarted is set before visibleProject so the selected model can become active. The
        // progress service is stopped while the UI is visible.
        appStarted = true; updateModel.setForeground(true); RunProgressService.stop(this); visibleProject()
        observeNetwork()
    }

    override fun onPause() {
        // When the activity leaves for a reason other than a configuration change, the progress
        // service starts if a run is in progress. This happens only if the AI model exists.
        if (aiCreated && !isChangingConfigurations) {
            RunProgressService.startIfRunning(this)
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume(); visibleProject(); updateModel.setForeground(true); RunProgressService.stop(this)
    }

    override fun onStop() {
        // Clears appStarted, deactivates every created model, cancels network recovery, and
        // unregisters the callback. Nulling the callback lets observeNetwork register again on the
        // next onStart.
        appStarted = false; updateModel.setForeground(false); if (aiCreated) viewModel.setForeground(false)
        if (apiCreated) quotaModel.setActive(false)
        if (hostCreated) hostViewModel.setActive(false)
        if (driveCreated) driveViewModel.setActive(false)
        if (domainCreated) domainViewModel.setActive(false)
        networkRecoveryJob?.cancel()
        networkCallback?.let { callback ->
            runCatching { getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(callback) }
        }
        networkCallback = null
        super.onStop()
    }

    private fun ticketFromIntent(intent: Intent?): String? {
        val uri = intent?.data ?: return null
        // Only URIs with scheme guangsuanoa and host wecom-login yield a ticket. Everything else
        // gives null.
        return if (uri.scheme == "guangsuanoa" && uri.host == "wecom-login") WeComLogin.ticketFrom(uri) else null
    }

    fun onTicket(ticket: String) { selectProject(AppProject.AI); aiModel().loginWithTicket(ticket) }
    /**
     * Returns the ticket once; a second call returns null.
     */
    fun consumePendingTicket(): String? = pendingTicket.also { pendingTicket = null }

    private val saveLauncher = registerForActivityResult(
        ActivityResultContracts.CreateDocument("*/*")
    ) { uri ->
        if (uri != null) saveToUri(uri); if (uri == null) pendingSaveFile = null
    }

    internal fun openFile(file: File) {
        android.app.AlertDialog.Builder(this)
            .setTitle(file.name)
            .setItems(arrayOf("打开", "分享", "保存到…")) { _, which ->
                runCatching {
                    // The dialog indexes 0, 1 and 2 map to open, share and save. A failure in any
                    // of them becomes a notice.
                    when (which) {
                        // The content URI comes from the package's "fileprovider" authority and
                        // carries a read grant for the viewer.
                        0 -> startActivity(Intent(Intent.ACTION_VIEW)
                            .setDataAndType(FileProvider.getUriForFile(this, "$packageName.fileprovider", file), file.mimeOf())
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
                        1 -> shareFile(file)
                        2 -> saveFile(file)
                    }
                }.onFailure { viewModel.notice("无法完成文件操作：${it.message}") }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    fun shareFile(file: File) {
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = file.mimeOf()
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        runCatching { startActivity(Intent.createChooser(intent, "分享文件")) }
            .onFailure { viewModel.notice("无法分享：${file.name}") }
    }

    fun saveFile(source: File) {
        pendingSaveFile = source
        saveLauncher.launch(source.name.safeName())
    }

    private fun saveToUri(uri: Uri) {
        // The pending file is used once and cleared before the write begins.
        val source = pendingSaveFile ?: return
        pendingSaveFile = null
        lifecycleScope.launch {
            runCatching {
                // The copy runs on the IO dispatcher. Its success or failure is reported as a
                // notice back in the lifecycle scope.
                withContext(Dispatchers.IO) { writeFileToUri(this@MainActivity, uri, source) }
            }.onSuccess { viewModel.notice("已保存：${source.name}") }
                .onFailure { viewModel.notice("保存失败：${it.message}") }
        }
    }

    /**
     * Replaces / \ : * ? " < > | with underscores, then trims. For example, "a/b:c.txt" becomes
     * "a_b_c.txt", and a blank name becomes "file".
     */
    private fun String.safeName(): String =
        replace(Regex("[/\\\\:*?\"<>|]"), "_").trim().ifBlank { "file" }

    private fun File.mimeOf(): String = android.webkit.MimeTypeMap.getSingleton()
        .getMimeTypeFromExtension(extension.lowercase()) ?: "*/*"
}
