package com.syvitra.oa.ai

// Progress is applied only while this artifact is still the one being downloaded.
fun AppViewModel.applyArtifactDownloadBytes(artifact: Artifact, bytes: Long) {
    // A late update from an earlier download is ignored.
    if (artifactDownloadId.value == artifact.id) artifactDownloadBytes.value = bytes
}
