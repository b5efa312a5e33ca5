/*
 * Treats a session as protected when any session under its root, the root included, is running or
 * needs attention.
 */
package com.syvitra.oa.ai

object SessionProtection {
    fun isProtected(session: Session, tree: SessionTree, runningIds: Set<String>, attentionIds: Set<String>): Boolean {
        val root = tree.root(session.id)
        val ids = tree.descendants(root) + root
        return ids.any { runningIds.contains(it) } || ids.any { attentionIds.contains(it) }
    }
}
