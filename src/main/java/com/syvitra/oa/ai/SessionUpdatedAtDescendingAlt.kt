/*
 * Sorts sessions by descending updatedAt, so the most recently updated come first.
 */
package com.syvitra.oa.ai

private val sessionsUpdatedAtDescending = Comparator<Session> { a, b -> b.updatedAt.compareTo(a.updatedAt) }
