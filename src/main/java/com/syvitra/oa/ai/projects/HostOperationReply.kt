/*
 * Result of one host operation: returned server, success flag and message.
 */
package com.syvitra.oa.ai.projects

data class HostOperationReply(val server:HostServer, val succeeded:Boolean, val message:String)
