package com.syvitra.oa.ai.projects
