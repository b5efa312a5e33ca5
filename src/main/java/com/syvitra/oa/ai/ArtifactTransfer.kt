/*
 * Streams bytes between two streams in 32 KiB chunks, keeping a running total and aborting once
 * that total passes a limit.
 */
package com.syvitra.oa.ai

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * 附件/下载流式拷贝保护纯逻辑：按已读字节硬停到 limit，
 * 不把超大响应无上限写入输出端。
 */
object ArtifactTransfer {
    /** 客户端硬上限 128 MiB。 */
    const val LIMIT = 128L * 1024 * 1024

    /** 流式转移 [input] 到 [output]（不关闭两端，由调用方 use）；超 [limit] 抛出。 */
    @Throws(IOException::class)
    fun copy(
        input: InputStream,
        output: OutputStream,
        limit: Long = LIMIT,
        progress: (Long) -> Unit = {}
    ) {
        val buffer = ByteArray(32 * 1024)
        var copied = 0L
        while (true) {
            val read = input.read(buffer)
            // End of stream returns normally; an input of exactly limit bytes succeeds, because
            // only copied > limit fails.
            if (read < 0) return
            copied += read
            // 先判后写：会越过 limit 的那一块不写入
            if (copied > limit) {
                // Raises IllegalArgumentException rather than IOException, and the message cites
                // 128MiB whatever limit is passed.
                throw IllegalArgumentException(
                    "文件超过手机端128MiB下载上限".toString()
                )
            }
            output.write(buffer, 0, read)
            // Receives the cumulative byte count after each written chunk.
            progress(copied)
        }
    }
}
