/*
 * Writes the given library with PUT, then returns the library parsed from a fresh GET.
 */
package com.syvitra.oa.ai

suspend fun PromptLibraryController.saveAndReload(next: PromptLibrary): PromptLibrary {
    check(current())
    call("PUT", url(), next.json())
    return PromptLibrary.parse(call("GET", url()))
}
