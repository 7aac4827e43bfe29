package com.dranotra.agent

import android.content.Context

/** SKELETON: device actions. */
class Executor(private val context: Context)
