/*
 * Holds an immutable pair of a name and a URI string, compared and copied by value.
 */
package com.syvitra.oa.ai

data class CommandImage(
    val name: String,
    val uri: String,
)
