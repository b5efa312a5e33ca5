/*
 * Shows one conversation image by turning a source string or an artifact into an image model off
 * the main thread, then rendering it with Coil. A keyed LaunchedEffect resolves the model. An
 * inline data URI is decoded directly. An artifact is downloaded once into a cache file and
 * reused. Anything else fails with a message. The effect writes the model or error into shared
 * state. The Column reads that state and shows the image, an error with a retry button, or a
 * loading line.
 */
package com.syvitra.oa.ai

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun ConversationImageView(
    source: String,
    artifact: Artifact?,
    scopeKey: String,
    onOpen: (Any) -> Unit,
) {
    val context = LocalContext.current
    // All three states are recreated when the artifact id, source or scopeKey changes, so values
    // from the previous inputs are not shown.
    val model = remember(artifact?.id, source, scopeKey) { mutableStateOf<Any?>(null) }
    val error = remember(artifact?.id, source, scopeKey) { mutableStateOf("") }
    var retry by remember(artifact?.id, source, scopeKey) { mutableStateOf(0) }
    // With unchanged inputs, incrementing retry is the only way to rerun the load; any key change
    // cancels and restarts the effect.
    LaunchedEffect(source, artifact?.id, scopeKey, retry) {
        // Clearing both values first makes the loading text appear while a retry is running.
        error.value = ""
        model.value = null
        val settings = Settings(context)
        // The snapshot is taken before the IO work, so a result that arrives late can be checked
        // against it.
        val requestScope = settings.snapshot()
        // Exceptions from either branch, including download errors, become error text; a result or
        // error is dropped when isCurrent rejects the captured snapshot.
        runCatching {
            withContext(Dispatchers.IO) {
                when {
                    source.startsWith("data:", ignoreCase = true) ->
                        decodeInlineImage(source)
                            ?: throw IllegalStateException("图片编码无效")
                    artifact != null -> {
                        // Cache files are namespaced per account by a hash of the auth key
                        val digest = MessageDigest.getInstance("SHA-256")
                            .digest(requestScope.key.toByteArray(Charsets.UTF_8))
                            .joinToString("") { "%02x".format(it) }
                            .take(24)
                        val output = File(context.cacheDir, "oa-artifacts/$digest-image-${artifact.id}")
                        // The download runs only when the file is absent, so later loads read the
                        // cached copy.
                        if (!output.exists()) Api(settings).downloadArtifact(artifact.id, artifact.name, output)
                        output
                    }
                    else -> throw IllegalStateException("图片正在等待私有归档，可稍后重试")
                }
            }
        }.onSuccess { if (settings.isCurrent(requestScope)) model.value = it }
            .onFailure { if (settings.isCurrent(requestScope)) error.value = it.message ?: "图片读取失败" }
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (model.value != null) {
            // When Coil fails to decode, onError sets the error while the model stays set, so the
            // error and retry button appear below the image slot.
            AsyncImage(
                model = model.value,
                contentDescription = artifact?.name ?: "会话图片，点击放大",
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 96.dp, max = 320.dp)
                    .clickable { model.value?.let(onOpen) },
                contentScale = ContentScale.Fit,
                onError = { error.value = "图片解码失败，请重新加载" },
            )
        }
        // Error text takes precedence over the loading line.
        if (error.value.isNotBlank()) {
            Text(error.value, fontSize = 14.sp, color = MaterialTheme.colorScheme.error)
            TextButton(onClick = { retry += 1 }) { Text("重试") }
        } else if (model.value == null) {
            Text("正在读取图片…", fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
