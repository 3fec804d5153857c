/*
 * Declares an internal alias that treats a time-mark reading as a Long.
 */
@file:JvmName("MonoTimeSourceKt")

package com.obnenor.minigame.libs.kotlin.time

internal typealias ValueTimeMarkReading = Long
