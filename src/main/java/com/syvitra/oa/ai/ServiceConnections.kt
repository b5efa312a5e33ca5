/*
 * Renders the app's three connection endpoints in a Compose column and checks a typed connection
 * address locally. ServiceConnections uses fixed addresses or the given account origin, depending
 * on DirectConnections.official. connectionEntryError returns a message for an address it can
 * judge locally, otherwise null.
 */
package com.syvitra.oa.ai

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.net.URI

@Composable
fun ServiceConnections(accountOrigin: String) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        ConnectionInfo(
            title = "官网与更新",
            url = "https://app.vendor.example",
            desc = "云帆工作台的官方下载与更新入口，与账号服务分开。"
        )
        // This one flag picks the addresses for both the account entry and the AI entry.
        val official = DirectConnections.official(accountOrigin)
        ConnectionInfo(
            title = "统一账号服务",
            url = if (official) "https://oa.vendor.example" else accountOrigin,
            desc = if (official) "OA只负责统一身份核验；其凭据不会转发给AI业务。" else "使用当前自定义服务的账号体系。"
        )
        ConnectionInfo(
            title = "AI 工作台模块",
            url = (if (official) "https://ai.vendor.example" else accountOrigin.trimEnd('/')) + "/api/v1",
            desc = if (official) "会话、记事、产物与服务器关联直接访问独立AI，不经OA业务代理。" else "按自定义服务连接，不向其他域转发登录凭据。"
        )
    }
}

@Composable
private fun ConnectionInfo(title: String, url: String, desc: String) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(title, fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
        Text(url, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 15.sp)
        Text(desc, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
    }
}

/** 只给出本地即可确定的非法说明。 */
fun connectionEntryError(raw: String): String? {
    if (raw.isBlank()) return null
    val candidate = raw.trim().let { if (it.contains("://")) it else "https://$it" }
    // A string that URI cannot parse gives a null host, which fails the comparison below and
    // returns null.
    val host = runCatching { URI(candidate).host }.getOrNull()
    // Any message from businessSiteError is returned before the host check runs.
    DirectConnections.businessSiteError(candidate)?.let { return it }
    return if (host.equals("app.vendor.example", true)) {
        "这是官网与更新地址，不提供业务接口，请使用AI业务服务地址。"
    } else null
}
