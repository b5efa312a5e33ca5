/*
 * Single-method callback that receives a ticket string; as a fun interface, a lambda can implement
 * it.
 */
package com.syvitra.oa.ai

fun interface TicketHolder {
    fun onWeComTicket(ticket: String)
}
