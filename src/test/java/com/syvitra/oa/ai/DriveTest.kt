/*
 * Drives DriveViewModel, DriveScreen and MainActivity's drive pickers against a Backend reached
 * through the oa.sites property, with a unified account adopted before each test. Each call to
 * drive makes a new view model whose client and transfers share one OkHttp client. That client's
 * interceptor counts part PUTs, can fail one of them and can lose one write's reply, which is how
 * the tests reach interrupted uploads and unconfirmed writes. Uploads read local files through
 * Uri.fromFile, or read documents and trees through the Picked provider and registered input
 * streams. Tests wait on the listing with listed and on transfer rows with states.
 */
package com.syvitra.oa.ai

import android.app.Application
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.syvitra.oa.ai.projects.AppProject
import com.syvitra.oa.ai.projects.DriveScreen
import com.syvitra.oa.ai.projects.DriveViewModel
import com.syvitra.oa.ai.projects.NativeProject
import com.syvitra.oa.ai.projects.NativeProjectClient
import com.syvitra.oa.ai.projects.ProjectTransport
import com.syvitra.oa.ai.projects.jsonObjects
import com.syvitra.oa.ai.projects.trustedDriveTransfer
import com.syvitra.oa.stub.Backend
import com.syvitra.oa.stub.User
import java.io.File
import java.time.Duration
import java.io.IOException
import java.util.zip.ZipInputStream
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DriveTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val backend = Backend()
    private val models = ViewModelStore()
    private val scenarios = mutableListOf<ActivityScenario<*>>()
    /**
     * A counter shared by view-model keys and download file names, so neither repeats within a
     * test.
     */
    private var made = 0

    /** The network under the app: counts part PUTs, loses PUT number `failPut`, and loses the reply to a write to path `drop`. */
    @Volatile private var puts = 0
    /**
     * Zero never matches, because puts is already 1 at the first PUT. Setting it to n makes the
     * nth PUT throw before it reaches the server.
     */
    @Volatile private var failPut = 0
    @Volatile private var drop: String? = null
    private val http = ProjectTransport.client.newBuilder().addInterceptor { chain ->
        val request = chain.request()
        // Every PUT is counted, the failing one included: failPut 2 on a two-part upload counts 2
        // and loses the second part.
        if (request.method == "PUT" && ++puts == failPut) throw IOException("connection lost")
        // The write is applied on the server and its response closed before the app is told the
        // reply was lost; drop is reset so only one write is hit.
        if (request.url.encodedPath == drop) { drop = null; chain.proceed(request).close(); throw IOException("reply lost") }
        chain.proceed(request)
    }.build()

    @Before
    fun start() {
        System.setProperty("oa.sites", backend.start())
        adoptUnifiedAccount(app, backend, "ann@example.test", "pw")
    }

    @After
    fun stop() {
        scenarios.forEach { it.close() }
        models.clear()
        backend.stop()
        System.clearProperty("oa.sites")
    }


    /** The drive as the screen gets it, connected with the unified account. */
    private fun drive(): DriveViewModel = ViewModelProvider(models, object : ViewModelProvider.Factory {
        // Each call uses a new key, so every call gets a new view model that loads the drive on
        // its own.
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>) = DriveViewModel(app, NativeProjectClient(NativeProject.DRIVE, http), http) as T
    })["drive${made++}", DriveViewModel::class.java].also { vm ->
        vm.setActive(true)
        // Ready once connected and the first listing has items.
        waitFor("the drive") { vm.state.value.connected && vm.state.value.data.has("items") }
    }

    private fun show(vm: DriveViewModel, onDownload: (JSONObject) -> Unit = {}) {
        // Downloads started from the screen are handed to onDownload as their request object.
        launchScreen(app) { DriveScreen(vm, {}, onDownload, { _, _ -> }, { _, _ -> }) }.also(scenarios::add)
        // Waiting for Compose to idle moves the looper clock on while anything animates, and with it the 30 s
        // refresh loop; the frames are advanced by hand instead.
        compose.mainClock.autoAdvance = false
        frames()
    }

    /**
     * The first listed item with that name, or null.
     */
    private fun row(vm: DriveViewModel, name: String) = jsonObjects(vm.state.value.data.optJSONArray("items")).firstOrNull { it.optString("name") == name }

    private fun listed(vm: DriveViewModel, name: String, check: (JSONObject) -> Boolean = { true }): JSONObject {
        // Also waits until no write or load is in flight, then lets the screen catch up before the
        // row is read again.
        waitFor("$name listed") { row(vm, name)?.let(check) == true && !vm.state.value.writing && !vm.state.value.loading }
        frames()
        return row(vm, name)!!
    }

    /**
     * Writes the bytes to a cache file and returns its file URI.
     */
    private fun uri(name: String, bytes: ByteArray): Uri = Uri.fromFile(File(app.cacheDir, name).apply { writeBytes(bytes) })

    private fun upload(vm: DriveViewModel, name: String, bytes: ByteArray, parent: String = "", policy: String = "skip") {
        vm.uploadFiles(listOf(uri(name, bytes)), parent, policy)
        // Done when no transfer is busy and the listing is not reloading.
        waitFor("the upload of $name") { !vm.transfers.value.busy && !vm.state.value.loading }
    }

    /** A few frames: the main clock and the looper (which lays out the views and windows) move on by hand, never near the 30 s refresh. */
    private fun frames() {
        // Four 50 ms steps, 200 ms in all.
        repeat(4) { compose.mainClock.advanceTimeBy(50); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
        compose.waitForIdle()
    }

    private fun tap(node: SemanticsNodeInteraction) { node.performSemanticsAction(SemanticsActions.OnClick); frames() }

    private fun tap(text: String) = tap(compose.onNodeWithText(text))

    private fun more(name: String, action: String) {
        // The more button is the one whose parent holds the item's name, and the action is taken
        // only from inside the dialog it opens.
        tap(compose.onNode(hasContentDescription("更多") and hasParent(hasText(name))))
        tap(compose.onNode(hasText(action) and hasAnyAncestor(isDialog())))
    }

    /**
     * The name and state of each transfer row, in row order.
     */
    private fun states(vm: DriveViewModel) = vm.transfers.value.rows.map { it.optString("name") to it.optString("state") }

    @Test
    fun theScreenBrowsesAndManagesFiles() {
        val vm = drive()
        upload(vm, "plan.txt", "plan".toByteArray())
        show(vm)
        tap(compose.onNodeWithContentDescription("添加"))
        tap("新建文件夹")
        compose.onNode(hasSetTextAction()).performTextInput("归档")
        tap("确定")
        // The folder's id is kept to check the move later.
        val folder = listed(vm, "归档")
        more("plan.txt", "重命名")
        compose.onNode(hasSetTextAction()).performTextReplacement("方案.txt")
        tap("确定")
        listed(vm, "方案.txt")
        more("方案.txt", "移动")
        tap(compose.onNode(hasText("归档") and hasAnyAncestor(isDialog())))
        tap("移动到这里")
        // The move puts the file under the folder.
        listed(vm, "方案.txt") { it.optString("parent") == folder.getString("id") }
        tap("归档")
        compose.onNodeWithText("方案.txt").assertExists()
        tap("最近")
        compose.onNodeWithText("方案.txt").assertExists()
        // The recent view lists the file but not the folder.
        compose.onNodeWithText("归档").assertDoesNotExist()
        more("方案.txt", "收藏")
        listed(vm, "方案.txt") { it.optBoolean("starred") }
        tap("收藏")
        compose.onNodeWithText("方案.txt").assertExists()
        more("方案.txt", "移到回收站")
        listed(vm, "方案.txt") { it.optString("status") == "trashed" }
        tap("回收站")
        more("方案.txt", "还原")
        tap("还原到这里")
        // Restoring here puts the file back at the root, whose parent is empty.
        listed(vm, "方案.txt") { it.optString("status") == "ready" && it.optString("parent") == "" }
        tap("文件")
        tap("全部文件")
        more("方案.txt", "移到回收站")
        listed(vm, "方案.txt") { it.optString("status") == "trashed" }
        tap("回收站")
        more("方案.txt", "彻底删除")
        // Purging removes the row entirely, and no write is left pending.
        waitFor("the purge") { row(vm, "方案.txt") == null }
        assertEquals(0, vm.state.value.pending.length())
    }

    @Test
    fun aFileIsUploadedInPartsAndListed() {
        val vm = drive()
        // 8 shl 20 is 8,388,608, so the file is 8,389,608 random bytes.
        val bytes = Random.nextBytes((8 shl 20) + 1000)
        upload(vm, "big.bin", bytes)
        assertEquals(bytes.size.toLong(), listed(vm, "big.bin").getLong("size"))
        // The upload took exactly two part PUTs.
        assertEquals(2, puts)
        assertEquals(listOf("big.bin" to "completed"), states(vm))
    }

    @Test
    fun anInterruptedUploadIsResumedOrCancelled() {
        val vm = drive()
        val bytes = Random.nextBytes((8 shl 20) + 1000)
        // The second PUT, the last part of first.bin, is lost, which leaves the upload submitted.
        failPut = 2
        upload(vm, "first.bin", bytes)
        assertEquals(listOf("first.bin" to "submitted"), states(vm))
        upload(vm, "other.bin", bytes)
        // While that upload is unfinished, a second upload adds no transfer row.
        assertEquals(1, states(vm).size)
        vm.resume(vm.transfers.value.rows.single())
        waitFor("the resume") { !vm.transfers.value.busy }
        // Resuming sends only the missing part: two PUTs before, the failed one included, plus
        // one.
        assertEquals(3, puts)
        // The resumed file downloads byte for byte.
        assertArrayEquals(bytes, download(vm, listed(vm, "first.bin")))
        // With puts at 3, failPut 4 loses the first part of second.bin.
        failPut = puts + 1
        upload(vm, "second.bin", bytes)
        vm.abort(vm.transfers.value.rows.first { it.optString("name") == "second.bin" })
        waitFor("the cancel") { !vm.transfers.value.busy }
        assertTrue("second.bin" to "aborted" in states(vm))
        // Aborting leaves no listed file, and the row is marked aborted.
        assertEquals(null, row(vm, "second.bin"))
    }

    private fun download(vm: DriveViewModel, row: JSONObject): ByteArray {
        // A fresh empty file per download; the drive writes into it through its file URI.
        val target = File(app.cacheDir, "saved-${made++}").apply { createNewFile() }
        vm.download(row, Uri.fromFile(target))
        waitFor("the download") { !vm.transfers.value.busy }
        return target.readBytes()
    }

    @Test
    fun aFileAndAZipArchiveAreDownloadedToADocument() {
        val vm = drive()
        upload(vm, "a.txt", "alpha".toByteArray())
        upload(vm, "b.txt", "beta".toByteArray())
        assertEquals("alpha", String(download(vm, listed(vm, "a.txt"))))
        // An archive request is an object with a zip name and the ids to pack.
        val archive = JSONObject().put("name", "两个.zip").put("archive_ids", JSONArray(listOf(row(vm, "a.txt")!!.getString("id"), row(vm, "b.txt")!!.getString("id"))))
        assertEquals(mapOf("a.txt" to "alpha", "b.txt" to "beta"), unzip(download(vm, archive)))
    }

    private fun unzip(bytes: ByteArray) = ZipInputStream(bytes.inputStream()).use { zip ->
        generateSequence { zip.nextEntry }.associate { it.name to String(zip.readBytes()) }
    }

    @Test
    fun anImageIsPreviewed() {
        val vm = drive()
        val bytes = Random.nextBytes(3000)
        upload(vm, "photo.png", bytes)
        vm.openPreview(listed(vm, "photo.png"))
        waitFor("the preview") { vm.preview.value != null }
        // The type is image/png even though the bytes are random.
        assertEquals("image/png", vm.preview.value!!.mime)
        assertArrayEquals(bytes, vm.preview.value!!.file.readBytes())
    }

    @Test
    fun aTextFileIsEditedOnTheScreenAndReadBack() {
        val vm = drive()
        upload(vm, "memo.txt", "第一版".toByteArray())
        listed(vm, "memo.txt")
        show(vm)
        more("memo.txt", "编辑")
        // Opening the editor stamps visited_at on the file.
        listed(vm, "memo.txt") { it.optLong("visited_at") > 0 }
        waitFor("the editor") { vm.state.value.selected?.has("content") == true && !vm.state.value.loading }
        frames()
        compose.onNode(hasText("第一版") and hasSetTextAction()).performTextReplacement("第二版")
        tap("保存")
        waitFor("the save") { vm.state.value.selected?.optString("status") == "completed" }
        // The new text is three characters of three UTF-8 bytes each, so the saved file is 9
        // bytes.
        assertEquals("第二版", String(download(vm, listed(vm, "memo.txt") { it.optLong("size") == 9L })))
        assertEquals(0, vm.state.value.pending.length())
    }

    @Test
    fun transferUrlsOffTheTrustedDriveHostAreRefused() {
        // The accepted URL is https on that host, with no port, user info or fragment, and the
        // part path. Each refused URL changes one of these.
        assertTrue(trustedDriveTransfer("https://downloads.drive-host.example/v2/part?t=1"))
        listOf("http://downloads.drive-host.example/v2/part", "https://downloads.drive-host.example.evil/v2/part",
            "https://downloads.drive-host.example:8443/v2/part", "https://u@downloads.drive-host.example/v2/part",
            "https://downloads.drive-host.example/v2/other", "https://downloads.drive-host.example/v2/part#x").forEach {
            assertFalse(it, trustedDriveTransfer(it))
        }
    }

    @Test
    fun policySkipLeavesAnExistingNameAndAWrongSizeLeavesTheDocument() {
        val vm = drive()
        upload(vm, "same.txt", "original".toByteArray())
        upload(vm, "same.txt", "replacement".toByteArray())
        // With policy skip, the second upload of the same name is skipped and the first file
        // stays.
        assertEquals(listOf("completed", "skipped"), states(vm).map { it.second }.sorted())
        val row = listed(vm, "same.txt")
        assertEquals("original", String(download(vm, row)))
        // A row claiming 3 bytes fails verification. The target document stays empty, and the
        // message reports that the drive file is untouched.
        assertEquals("", String(download(vm, JSONObject(row.toString()).put("size", 3))))
        assertEquals("下载或核验未完成，未修改网盘原文件", vm.transfers.value.message)
        upload(vm, "same.txt", "refused".toByteArray(), policy = "error")
        // With policy error, the upload of an existing name stays submitted until it is aborted.
        vm.abort(vm.transfers.value.rows.first { it.optString("state") == "submitted" })
        waitFor("the cancel") { !vm.transfers.value.busy }
        upload(vm, "next.txt", "next".toByteArray(), policy = "error")
        // Four rows in all: a later upload under the same policy with a new name completes.
        assertEquals(listOf("aborted", "completed", "completed", "skipped"), states(vm).map { it.second }.sorted())
    }

    @Test
    fun anUnconfirmedWriteHoldsBackOthersUntilItIsCheckedByItsOriginalId() {
        val vm = drive()
        upload(vm, "keep.txt", "keep".toByteArray())
        val id = listed(vm, "keep.txt").getString("id")
        drop = "/api/drive/manage"
        // A fixed request id, so the scope and the read-back path can be written out.
        val request = "a".repeat(32)
        // The reply to this star is lost, so its record stays pending under create: plus the id.
        vm.submit("/api/drive/manage", JSONObject().put("request_id", request).put("action", "star").put("ids", JSONArray().put(id)), "create:$request", request, readback = "/api/drive/manage/$request")
        waitFor("the lost reply") { !vm.state.value.writing }
        assertEquals(1, vm.state.value.pending.length())
        // A different write is refused while that record is pending.
        vm.submit("/api/drive/manage", JSONObject().put("request_id", "b".repeat(32)).put("action", "trash").put("ids", JSONArray().put(id)), "create:other")
        assertEquals("原操作结果尚未确认，请先核对原任务", vm.state.value.error)
        upload(vm, "new.txt", "new".toByteArray())
        // Uploads are held back too.
        assertEquals("请先核对原文件操作，再添加上传", vm.transfers.value.message)
        // Checking the original by its scope reads the result back and clears the record.
        vm.resumeOriginal("create:$request")
        waitFor("the check") { vm.state.value.pending.length() == 0 }
        assertTrue(listed(vm, "keep.txt").optBoolean("starred"))
        // The star was applied once, and the refused trash never ran.
        assertEquals("ready", row(vm, "keep.txt")!!.optString("status"))
    }

    @Test
    fun aFilePickedInTheActivityIsUploadedOnlyForTheOwnerWhoPickedIt() {
        // Set before the activity launches, so the screen does not advance the clock while the
        // drive loads.
        compose.mainClock.autoAdvance = false
        val scenario = ActivityScenario.launch(MainActivity::class.java).also(scenarios::add)
        lateinit var activity: MainActivity
        scenario.onActivity { activity = it; it.selectProject(AppProject.DRIVE) }
        val vm = activity.driveModel()
        fun connected() {
            activity.visibleProject()
            waitFor("the drive") { vm.state.value.connected && !vm.state.value.loading }
        }
        // Starts the picker, lets between run while it is open, then answers it with a file whose
        // content is its own name.
        fun pick(name: String, between: () -> Unit = {}) {
            activity.chooseDriveUpload("", "skip")
            val request = shadowOf(activity).nextStartedActivityForResult
            between()
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri(name, name.toByteArray())))
            waitFor("the upload of $name") { !vm.transfers.value.busy && !vm.state.value.loading }
        }
        connected()
        pick("mine.txt")
        listed(vm, "mine.txt")
        // While stale.txt is being picked, a new sign-in is saved into Settings and the drive
        // reconnects, so the pick belongs to the earlier session.
        pick("stale.txt") {
            val settings = Settings(app)
            val token = synchronized(backend) { backend.signIn(backend.users[0], "oa.example") }
            settings.saveIdentity(DirectAiLogin.Identity(settings.userId, "ops_session=$token", synchronized(backend) { backend.logins.getValue(token).csrf }))
            connected()
        }
        // Only mine.txt was uploaded; the stale pick left no row.
        assertEquals(listOf("mine.txt" to "completed"), states(vm))
        // The download destination is a document under cache/picked, served by Picked.
        Robolectric.setupContentProvider(Picked::class.java, "picked")
        File(app.cacheDir, "picked").mkdirs()
        activity.chooseDriveDownload(listed(vm, "mine.txt"))
        // The picker answers with a document URI that Picked maps to cache/picked/saved.txt.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://picked/saved.txt")))
        waitFor("the download") { !vm.transfers.value.busy }
        assertEquals("已保存到所选位置", vm.transfers.value.message)
        // The saved text is the file name, as uri wrote it on upload.
        assertEquals("mine.txt", File(app.cacheDir, "picked/saved.txt").readText())
    }

    /** The system picker's documents: files under cache/picked, by name or (in a tree) by their path as document id, read or written. */
    class Picked : ContentProvider() {
        /**
         * The id is the segment after document in a document URI, or else the last segment, so a
         * plain picked/saved.txt URI gives saved.txt.
         */
        private fun id(uri: Uri) = uri.pathSegments.let { if ("document" in it) it[it.indexOf("document") + 1] else it.last() }
        private fun file(id: String) = File(context!!.cacheDir, "picked/$id")
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) = MatrixCursor(projection).apply {
            val id = id(uri)
            // A children query lists the folder in sorted order, one row per child, with
            // folder/child as the first column. Any other query gives one row of the projected
            // columns, with null for columns it does not know.
            if (uri.lastPathSegment == "children") file(id).list()!!.sorted().forEach { addRow(arrayOf("$id/$it")) }
            else addRow(projection!!.map { mapOf(Document.COLUMN_DOCUMENT_ID to id, Document.COLUMN_DISPLAY_NAME to file(id).name,
                Document.COLUMN_MIME_TYPE to if (file(id).isDirectory) Document.MIME_TYPE_DIR else "application/octet-stream")[it] }.toTypedArray())
        }
        /**
         * Files open in the mode the caller asks for, so the same provider serves reads and
         * writes.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file(id(uri)), ParcelFileDescriptor.parseMode(mode))
        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun aBatchOfFilesAndAFolderAreUploaded() {
        Robolectric.setupContentProvider(Picked::class.java, "picked")
        val picked = File(app.cacheDir, "picked").apply { File(this, "相册/sub").mkdirs() }
        mapOf("one.txt" to "1", "two.txt" to "2", "相册/a.jpg" to "A", "相册/sub/b.txt" to "B").forEach { (path, text) -> File(picked, path).writeText(text) }
        val tree = DocumentsContract.buildTreeDocumentUri("picked", "相册")
        val files = listOf("one.txt", "two.txt").associateBy { Uri.parse("content://picked/$it") } +
            listOf("相册/a.jpg", "相册/sub/b.txt").associateBy { DocumentsContract.buildDocumentUriUsingTree(tree, it) }
        // The shadow resolver hands out each document's file when the app opens its URI.
        files.forEach { (uri, path) -> shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { File(picked, path).inputStream() } }
        val vm = drive()
        // The first two keys are the plain documents, since the map keeps insertion order.
        vm.uploadFiles(files.keys.take(2), "", "skip")
        waitFor("the batch") { !vm.transfers.value.busy && !vm.state.value.loading }
        listed(vm, "one.txt")
        listed(vm, "two.txt")
        // The tree upload rebuilds the folder: the album at the root, sub inside it, and each file
        // under its parent.
        vm.uploadFolder(tree, "", "skip")
        waitFor("the folder") { !vm.transfers.value.busy && !vm.state.value.loading }
        val album = listed(vm, "相册").getString("id")
        val sub = listed(vm, "sub") { it.optString("parent") == album }.getString("id")
        listed(vm, "a.jpg") { it.optString("parent") == album }
        assertEquals("B", String(download(vm, listed(vm, "b.txt") { it.optString("parent") == sub })))
        // The folder batch ends completed.
        assertEquals("completed", vm.folderBatch.value!!.getString("state"))
        var saving: JSONObject? = null
        show(vm) { saving = it }
        more("相册", "下载")
        // Downloading a folder from the screen asks for a zip named after it, whose entries keep
        // the folder path.
        assertEquals("相册.zip", saving!!.getString("name"))
        assertEquals(mapOf("相册/a.jpg" to "A", "相册/sub/b.txt" to "B"), unzip(download(vm, saving!!)))
    }
}
