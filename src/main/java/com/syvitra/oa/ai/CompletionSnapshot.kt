package com.syvitra.oa.ai

/** Latest finished command id per session, counting only done commands whose completion was seen. */
object CompletionSnapshot {
    fun of(commands: List<Command>): Map<String, Long> {
        val latest = mutableMapOf<String, Long>()
        commands.forEach { command ->
            if (command.status == "done" && command.finishedSeen) {
                val current = latest[command.sessionId] ?: 0
                if (command.id > current) latest[command.sessionId] = command.id.toLong()
            }
        }
        return latest
    }
}
