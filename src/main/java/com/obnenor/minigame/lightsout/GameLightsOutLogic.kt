package com.obnenor.minigame.lightsout

import kotlin.random.Random

/**
 * 라이츠아웃 게임 로직
 */
class GameLightsOutLogic {

    companion object {
        const val SIZE = 5
    }

    /** grid[r][c] is true when the light is on */
    val grid = Array(SIZE) { BooleanArray(SIZE) }
    var clicks = 0
        private set
    val startTime: Long = System.currentTimeMillis()

    init {
        // Random presses from all-off give a grid that can always be solved.
        do {
            for (r in 0 until SIZE) for (c in 0 until SIZE) if (Random.nextBoolean()) flip(r, c)
        } while (isSolved())
    }

    fun toggle(r: Int, c: Int) {
        flip(r, c)
        clicks++
    }

    fun isSolved(): Boolean = grid.all { row -> row.none { it } }

    private fun flip(r: Int, c: Int) {
        for ((dr, dc) in listOf(0 to 0, -1 to 0, 1 to 0, 0 to -1, 0 to 1)) {
            val nr = r + dr
            val nc = c + dc
            if (nr in 0 until SIZE && nc in 0 until SIZE) grid[nr][nc] = !grid[nr][nc]
        }
    }
}
