/*
 * Carries a form's id, owning session id, title and field list.
 */
package com.syvitra.oa.ai

data class PendingForm(val id: String, val sessionId: String, val title: String, val fields: List<FormField>)
