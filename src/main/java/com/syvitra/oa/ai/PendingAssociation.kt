package com.syvitra.oa.ai

/** A host and the association state still to be applied to it. */
data class PendingAssociation(val host: Int, val desired: Boolean)
