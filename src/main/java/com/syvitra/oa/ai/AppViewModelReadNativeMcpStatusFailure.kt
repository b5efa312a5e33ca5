/*
 * Reports a failed native MCP status read as a null status with a fixed message.
 */
package com.syvitra.oa.ai

internal class AppViewModelReadNativeMcpStatusFailure(private val onResult: (NativeMcpStatus?, String) -> Unit,) {

    fun run() {
        onResult(null, "原生 MCP 状态读取失败，请检查连接器版本、当前权限或稍后重试。")
                }
            }
