@file:JvmName("DurationUnitKt")
@file:JvmMultifileClass

package com.obnenor.minigame.libs.kotlin.time
