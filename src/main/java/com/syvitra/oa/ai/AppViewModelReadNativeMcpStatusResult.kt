/*
 * Stores a successfully read native MCP status on the view model, then passes it to onResult with
 * an empty message.
 */
package com.syvitra.oa.ai

internal class AppViewModelReadNativeMcpStatusResult(
            private val viewModel: AppViewModel,
            private val status: NativeMcpStatus,
            private val onResult: (NativeMcpStatus?, String) -> Unit,
        ) {

    fun run() {
        viewModel.nativeMcp = status
        onResult(status, "")
            }
        }
