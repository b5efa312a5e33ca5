/*
 * Orders sessions newest first by comparing updatedAt with the arguments swapped.
 */
package com.syvitra.oa.ai

private val sessionUpdatedAtDescending = Comparator<Session> { a, b -> b.updatedAt.compareTo(a.updatedAt) }
