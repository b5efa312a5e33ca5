/*
 * Reports whether a URL string parses and uses https on one fixed host with the default port, has
 * no user info or fragment, and has one of four exact paths; a parse failure gives false.
 */
package com.syvitra.oa.ai.projects

import java.net.URI

fun trustedDriveTransfer(url: String) =
    runCatching {
        val uri = URI(url)
        uri.scheme == "https" &&
            uri.host == "downloads.drive-host.example" &&
            uri.port in listOf(-1, 443) &&
            uri.userInfo == null &&
            uri.fragment == null &&
            (
                uri.path == "/v1/oss" ||
                    uri.path in setOf("/v2/part", "/v2/zip", "/v2/preview")
                )
    }.getOrDefault(false)
