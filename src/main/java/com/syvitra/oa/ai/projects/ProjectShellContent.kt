/*
 * Routes the selected project to its matching content lambda, so one shell screen swaps its body
 * as the project changes. Every branch hands its content a callback that sets the shared picker
 * flag to true. The drive and domain branches go through wrappers that add a full-screen surface,
 * while the other three call their lambdas directly.
 */
package com.syvitra.oa.ai.projects

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ProjectShellContent(
    project: AppProject,
    picker: MutableState<Boolean>,
    aiContent: @Composable (onShowProjectPicker: () -> Unit) -> Unit,
    apiContent: @Composable (onShowProjectPicker: () -> Unit) -> Unit,
    hostContent: @Composable (onShowProjectPicker: () -> Unit) -> Unit,
    driveContent: @Composable (onShowProjectPicker: () -> Unit) -> Unit,
    domainContent: @Composable (onShowProjectPicker: () -> Unit) -> Unit
) {
    // With no else branch, each new AppProject entry needs its own branch here.
    when (project) {
        AppProject.AI -> aiContent { picker.value = true }
        AppProject.API -> apiContent { picker.value = true }
        AppProject.HOST -> hostContent { picker.value = true }
        AppProject.DRIVE -> {
            // For DRIVE, DriveContent wraps driveContent in a Surface, and its callback still only
            // sets picker.value to true.
            DriveContent(
                driveContent = driveContent,
                picker = picker
            )
        }
        AppProject.DOMAIN -> {
            DomainContent(
                domainContent = domainContent,
                picker = picker
            )
        }
    }
}
