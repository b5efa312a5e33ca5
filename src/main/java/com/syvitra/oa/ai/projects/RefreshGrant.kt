/*
 * Builds a grant by verifying the owner's SSO exchange for the project origin, interruptible on
 * cancellation.
 */
package com.syvitra.oa.ai.projects

import com.syvitra.oa.ai.DirectAiLogin

import kotlinx.coroutines.runInterruptible

internal suspend fun NativeProjectViewModel.refreshGrant(owner: DirectAiLogin.Identity): NativeGrant = runInterruptible { client.verify(ProjectSso.exchange(owner, project.origin), owner.uid.toString()) }
