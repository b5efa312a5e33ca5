/*
 * Pairs a server with its indentation depth, which serverLibrary caps at four.
 */
package com.syvitra.oa.ai

data class ServerTreeRow(val server: ManagedServer, val depth: Int)
