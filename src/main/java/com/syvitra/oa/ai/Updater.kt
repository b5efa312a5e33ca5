/*
 * Checks a fixed release site for an update manifest, downloads the APK it names, and hands the
 * checked file to the system installer. Callers are expected to call registerContext first, then
 * fetch (which uses parseRelease and resolveRelease), then download, then installIntent with the
 * returned file. download checks the manifest fields, and downloadInternal streams the body into a
 * temporary .part file in the cache. It then checks the file's size, SHA-256, package name,
 * version and signing certificates before moving it to its final name. appContext is the only
 * mutable state.
 */
package com.syvitra.oa.ai

import com.syvitra.oa.ai.projects.ProjectTransport
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.net.URI
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

/**
 * 客户端自更新：从发布站点读取更新清单，校验后下载 APK 并交由系统安装器安装。
 */
object Updater {
    const val RELEASE_ORIGIN = "https://app.oa-vendor.example"
    private const val MANIFEST = "/downloads/app-release.json"

    /**
     * 256 MiB (268,435,456 bytes) is the largest size download accepts from the manifest.
     */
    private const val MAX_RELEASE_BYTES = 256L * 1024 * 1024

    /**
     * Redirects and retries are off, so openRedirectChain sees every 3xx response and can check
     * each Location itself.
     */
    private val releaseClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(180, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .addInterceptor(ProjectTransport.Sites)
        .build()

    /**
     * Holds the application context rather than the caller's component; while it is null,
     * requireContext throws update_no_context.
     */
    private var appContext: Context? = null

    /** 保存应用 Context，供下载与安装包校验使用。 */
    fun registerContext(context: Context) {
        appContext = context.applicationContext
    }

    private fun requireContext(): Context = appContext
        ?: throw OaException(0, "update_no_context", "更新组件未初始化，请重启应用")

    /**
     * mkdirs runs on every call and its result is ignored, so a directory that cannot be created
     * only fails later at createTempFile.
     */
    private fun updateCacheDir(context: Context): File =
        File(context.cacheDir, "oa-app-update").also { it.mkdirs() }

    /** 只接受与发布站点同源的 HTTPS 安装包地址，否则返回 null。 */
    fun resolveRelease(url: String, baseUrl: String): String? = runCatching {
        if (url.isBlank()) return null
        val base = URI("${baseUrl.trimEnd('/')}/")
        // normalize removes "." and ".." segments before the .apk path check.
        val resolved = base.resolve(url).normalize()
        if (
            base.scheme != "https" ||
            resolved.scheme != "https" ||
            resolved.host?.equals(base.host, ignoreCase = true) != true ||
            resolved.userInfo != null ||
            resolved.fragment != null ||
            // 只允许不带查询参数的 .apk 路径
            !resolved.path.endsWith(".apk", ignoreCase = true) ||
            resolved.query != null
        ) null else {
            val basePort = base.port.takeIf { it >= 0 } ?: 443
            val resolvedPort = resolved.port.takeIf { it >= 0 } ?: 443
            if (basePort != resolvedPort) null else resolved.toString()
        }
    }.getOrNull()

    internal fun manifestRequest(): Request =
        Request.Builder().url("$RELEASE_ORIGIN$MANIFEST").get().build()

    fun parseRelease(text: String, baseUrl: String): ReleaseInfo {
        val m = try {
            JSONObject(text)
        } catch (e: Exception) {
            throw OaException(0, "bad_update_manifest", "更新清单格式无效")
        }
        // optInt and optString give 0 and "" for missing keys, and both fail the check below.
        val versionCode = m.optInt("version_code")
        val versionName = m.optString("version_name").trim()
        val url = resolveRelease(m.optString("url"), baseUrl)
        if (versionCode <= 0 || versionName.isBlank() || url == null) {
            throw OaException(0, "bad_update_manifest", "更新清单缺少有效版本或安装包地址")
        }
        // The hash and size may still be absent here (null when blank or not positive); download
        // is what requires both.
        val sha256 = m.optString("sha256").trim().ifBlank { null }
        val size = m.optLong("size").takeIf { it > 0 }
        return ReleaseInfo(
            versionCode,
            versionName,
            url,
            m.optString("notes"),
            m.optBoolean("mandatory"),
            sha256,
            size,
        )
    }

    /** 读取更新清单；网络、HTTP 或格式错误时抛出 OaException。 */
    fun fetch(): ReleaseInfo {
        val response = try {
            releaseClient.newCall(manifestRequest()).execute()
        } catch (e: IOException) {
            throw OaException(0, "update_network", "检查更新失败：${e.message ?: "网络连接失败"}")
        }
        // use closes the response on every path, including the throw for a non-2xx code.
        return response.use {
            if (!it.isSuccessful) {
                throw OaException(it.code, "update_http", "检查更新失败（${it.code}）")
            }
            // A missing body parses as "", which JSONObject rejects as bad_update_manifest.
            parseRelease(it.body?.string().orEmpty(), RELEASE_ORIGIN)
        }
    }

    /**
     * 下载安装包，返回本地文件 [File]；完成后调用 [installIntent] 拉起安装器。
     * [onProgress] 在下载线程回报 (已下载字节, 总字节)，总字节未知时为 -1。
     */
    fun download(info: ReleaseInfo, onProgress: (downloaded: Long, total: Long) -> Unit): File {
        // parseRelease already stored the resolved form, so resolving it again returns the same
        // string only for a same-origin .apk URL. These require checks throw
        // IllegalArgumentException, not OaException.
        require(resolveRelease(info.url, RELEASE_ORIGIN) == info.url) { "安装包必须来自官方 App 发布站点" }
        require(info.newer) { "更新版本必须高于当前版本" }
        val expectedSize = info.size
        val expectedSha256 = info.sha256
        require(
            expectedSize != null &&
                expectedSize in 1..MAX_RELEASE_BYTES &&
                expectedSha256?.matches(Regex("[a-fA-F0-9]{64}")) == true
        ) {
            "更新清单缺少有效的 SHA-256 或文件大小"
        }
        // verifyApk is passed in as the verify step, so downloadInternal can also be called with
        // another checker.
        return downloadInternal(releaseClient, requireContext(), info, onProgress, ::verifyApk)
    }

    internal fun downloadInternal(
        client: OkHttpClient,
        context: Context,
        info: ReleaseInfo,
        onProgress: (downloaded: Long, total: Long) -> Unit,
        verify: (Context, File, ReleaseInfo) -> Unit,
    ): File {
        val cacheDir = updateCacheDir(context)
        // The final name depends only on versionCode, so downloading the same version again
        // replaces the earlier file.
        val destination = File(cacheDir, "vendoroa-${info.versionCode}.apk")
        // The temp file sits in the same directory as destination, so the later ATOMIC_MOVE stays
        // on one filesystem.
        val staged = File.createTempFile("update-${info.versionCode}-", ".part", cacheDir)
        return try {
            // Redirects are checked against the origin of the package URL itself, so every hop
            // must stay on its host and port.
            openRedirectChain(client, info.url, originOf(info.url)).use { resp ->
                if (!resp.isSuccessful) {
                    throw OaException(resp.code, "", "下载新版本失败（${resp.code}）")
                }
                val body = resp.body ?: throw OaException(0, "empty_file", "下载内容为空")
                // contentLength is -1 when the server sends no length, and onProgress receives
                // that value as total.
                val total = body.contentLength()
                body.byteStream().use { input ->
                    staged.outputStream().use { output ->
                        val buf = ByteArray(65_536)
                        var downloaded = 0L
                        while (true) {
                            val read = input.read(buf)
                            if (read <= 0) break
                            downloaded += read
                            // The limit is checked before writing, so oversized data is never
                            // written. With size 1000, reads of 600 and 600 make 1200 and throw
                            // before the second write.
                            require(downloaded <= (info.size ?: MAX_RELEASE_BYTES)) {
                                "安装包超过清单大小或下载上限"
                            }
                            output.write(buf, 0, read)
                            onProgress(downloaded, total)
                        }
                    }
                }
            }
            val expectedSize = info.size
            // A file that is too long already fails in the loop; this check catches one that is
            // too short.
            if (expectedSize != null && staged.length() != expectedSize) {
                throw OaException(0, "update_size_mismatch", "安装包大小与清单不符")
            }
            val expectedSha256 = info.sha256
            // sha256Of returns lowercase hex, so ignoring case lets the manifest use uppercase
            // digits.
            if (expectedSha256 != null && !sha256Of(staged).equals(expectedSha256, ignoreCase = true)) {
                throw OaException(0, "update_hash_mismatch", "安装包校验失败，可能被篡改")
            }
            verify(context, staged, info)
            // Only a file that passed every check ever appears under the destination name.
            Files.move(
                staged.toPath(),
                destination.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
            destination
        } catch (e: Exception) {
            // On any failure only the partial file is removed, and destination is left as it was.
            staged.delete()
            throw e
        }
    }

    private fun openRedirectChain(
        client: OkHttpClient,
        initialUrl: String,
        baseUrl: String,
    ): Response {
        var currentUrl = initialUrl
        var redirections = 0
        var current: Response? = null

        return try {
            // 最多发出 5 次请求，每次重定向都必须仍指向同源安装包地址
            while (redirections < 5) {
                val request = Request.Builder().url(currentUrl).get().build()
                // The previous redirect response is closed before the next request.
                current?.close()
                current = try {
                    client.newCall(request).execute()
                } catch (e: IOException) {
                    throw OaException(0, "update_network", "下载失败：${e.message ?: "网络连接失败"}")
                }
                val response = current

                // Any non-3xx response is returned still open, errors included; downloadInternal
                // checks isSuccessful and closes it.
                if (response.code !in 300..399) return response

                val location = response.header("Location")
                    ?: throw OaException(0, "update_redirect", "下载重定向缺少地址")
                // A relative Location resolves against baseUrl and must pass the same HTTPS, host,
                // port and .apk rules as the first URL.
                currentUrl = resolveRelease(location, baseUrl)
                    ?: throw OaException(0, "update_redirect", "下载重定向指向非同源地址，已中止")
                redirections++
            }
            throw OaException(0, "update_redirect", "下载重定向次数过多")
        } catch (e: Exception) {
            // On success the returned response stays open for the caller; here the open response
            // is closed only on failure.
            current?.close()
            throw e
        }
    }

    private fun originOf(url: String): String {
        val uri = Uri.parse(url) ?: return url
        val port = if (uri.port >= 0) ":${uri.port}" else ""
        return "${uri.scheme}://${uri.host}$port"
    }

    internal fun sha256Of(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // Hashes in 64 KiB chunks, so the whole APK is never held in memory.
        file.inputStream().use { input ->
            val buffer = ByteArray(65_536)
            while (true) {
                val read = input.read(buffer)
                if (read <= 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes two lowercase hex digits (byte -1 becomes "ff"), which gives 64
        // characters in all.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun verifyApk(context: Context, file: File, info: ReleaseInfo) {
        val pm = context.packageManager
        // The same flags are reused for the installed package in signaturesMatch, so both sides
        // yield certificate lists of the same kind.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION")
            PackageManager.GET_SIGNATURES
        }
        // A file that PackageManager cannot parse as an APK returns null here.
        val packageInfo = pm.getPackageArchiveInfo(file.absolutePath, flags)
            ?: throw OaException(0, "update_apk_invalid", "安装包无法解析")

        require(packageInfo.packageName == context.packageName) {
            throw OaException(0, "update_apk_package", "安装包包名与本应用不符")
        }
        val apkVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode.toInt()
        } else {
            @Suppress("DEPRECATION")
            packageInfo.versionCode
        }
        require(apkVersionCode == info.versionCode && apkVersionCode > 103) {
            throw OaException(0, "update_apk_version", "安装包版本与清单不符")
        }
        // Compares the installed app's signing certificates with those of the downloaded file.
        require(signaturesMatch(pm, context.packageName, file.absolutePath, flags)) {
            throw OaException(0, "update_apk_signature", "安装包签名与本应用不符")
        }
    }

    private fun signaturesMatch(
        pm: PackageManager,
        installedPkg: String,
        apkPath: String,
        flags: Int,
    ): Boolean {
        return try {
            // Any exception, such as the package not being found, makes signaturesMatch return
            // false rather than throw.
            val installed = pm.getPackageInfo(installedPkg, flags)
            val archive = pm.getPackageArchiveInfo(apkPath, flags) ?: return false
            val installedSigs = certificateBytes(installed, flags)
            val apkSigs = certificateBytes(archive, flags)
            signaturesEqual(installedSigs, apkSigs)
        } catch (e: Exception) {
            false
        }
    }

    private fun certificateBytes(info: PackageInfo, flags: Int): List<ByteArray> {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
            flags and PackageManager.GET_SIGNING_CERTIFICATES != 0
        ) {
            // A missing signingInfo yields an empty list, which signaturesEqual treats as no
            // match.
            info.signingInfo
                ?.apkContentsSigners
                ?.map { it.toByteArray() }
                ?: emptyList()
        } else {
            @Suppress("DEPRECATION")
            info.signatures?.map { it.toByteArray() } ?: emptyList()
        }
    }

    /**
     * The comparison depends on order: the same certificates in a different order do not match,
     * and two empty lists never match.
     */
    internal fun signaturesEqual(a: List<ByteArray>, b: List<ByteArray>): Boolean =
        a.isNotEmpty() && b.isNotEmpty() && a.size == b.size && a.zip(b).all { (x, y) -> x.contentEquals(y) }

    /** 下载完成后生成安装 Intent，交由系统安装器安装 APK。 */
    fun installIntent(context: Context, file: File): Intent {
        // The authority must match a FileProvider declared as "<package>.fileprovider", and
        // getUriForFile throws for files outside that provider's configured paths.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            file,
        )
        // NEW_TASK lets the intent start from a non-activity context, and the read grant lets the
        // installer open the content URI.
        return Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_GRANT_READ_URI_PERMISSION,
            )
    }
}
