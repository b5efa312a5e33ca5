package com.syvitra.oa.ai.projects

import android.app.Application

class DomainViewModel @JvmOverloads constructor(
    app: Application,
    client: NativeProjectClient = NativeProjectClient(NativeProject.DOMAIN),
) : NativeProjectViewModel(app, NativeProject.DOMAIN, client)
