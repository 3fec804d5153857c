/*
 * Exercises the enabled plug-in through StandIn console lines: help output, tab completion of game
 * names, the files written to the data folder, and the repeating check that rebuilds a board whose
 * entity was removed.
 */
package com.obnenor.minigame

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.bukkit.entity.BlockDisplay
import org.junit.jupiter.api.Test
import java.io.File

class MinigamePluginTest {
    /**
     * The tab test compares against this exact order joined by commas, so the order must match the
     * plug-in's list.
     */
    private val games = listOf("2048", "사과", "오목", "체스", "야구", "라이츠아웃", "지뢰찾기", "사이먼세이즈", "스도쿠", "가위바위보", "반응속도", "에임히어로")

    @Test
    fun `help is shown with no argument and for an unknown game`() = StandIn().use { s ->
        s.run("join alice")
        val help = s.run("alice: /미니게임")
        assertTrue(help.contains("[alice] " + text("common.help_header")), help.toString())
        assertTrue(help.contains("[alice] " + text("common.help_aimhero")), help.toString())
        // drop(1) skips the first printed line, so the test requires only the rest of the help to
        // be identical for no argument and an unknown game name.
        assertEquals(help.drop(1), s.run("alice: /미니게임 없는게임").drop(1))
    }

    @Test
    fun `tab completion offers the twelve games`() = StandIn().use { s ->
        s.run("join alice")
        assertEquals(listOf("[alice] tab: " + games.joinToString(", ")), s.run("tab alice /미니게임 "))
    }

    @Test
    fun `the config and lang files are saved to the data folder`() {
        val dir = kotlin.io.path.createTempDirectory().toFile()
        StandIn(dir = dir).use { }
        assertTrue(File(dir, "plugins/hanMinigame/config.yml").exists())
        assertTrue(File(dir, "plugins/hanMinigame/lang.yml").exists())
    }

    @Test
    fun `the repeating check rebuilds a board whose base entity was killed`() = StandIn().use { s ->
        s.run("join alice op", "tp alice 0 64 0 0 0", "alice: /미니게임 지뢰찾기 set")
        val world = s.server.getWorld("world")!!
        val count = world.entities.size
        // Waiting one tick short of BOARD_CHECK_TICKS leaves the count one lower; the next tick
        // reaches the check, which puts the count back.
        s.run("kill ${world.entities.first { it is BlockDisplay }.entityId}", "tick ${MinigamePlugin.BOARD_CHECK_TICKS - 1}")
        assertEquals(count - 1, world.entities.size)
        s.run("tick")
        assertEquals(count, world.entities.size)
    }
}
