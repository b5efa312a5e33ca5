/*
 * Records the latest session page for the current instance and identity. Once the workspace is
 * verified, it also stores each session's updatedAt by id, with its scope and instance, as the
 * verified catalog.
 */
package com.syvitra.oa.ai

import kotlin.jvm.internal.Ref

internal fun recordVerifiedCatalog(
    gen: Long, viewModel: AppViewModel, identity: Settings.AuthSnapshot,
    verifiedPages: Ref.ObjectRef<List<Session>>, page: List<Session>,
    workspaceVerified: Ref.BooleanRef, instance: Instance,
) {
    if (gen == viewModel.generation.instance && viewModel.settings.isCurrent(identity)) verifiedPages.element =
        page
    if (workspaceVerified.element && gen == viewModel.generation.instance && viewModel.settings.isCurrent(
            identity
        )
    ) viewModel.verifiedCatalog =
        Triple(
            viewModel.catalogScope(identity),
            instance.id,
            page.associate { it.id to it.updatedAt })
}
