/*
 * Holds the state of a 7x7 minesweeper round and the rules that change it. Mines are placed only
 * on the first reveal, which keeps the 3x3 block around that cell clear. A reveal flood-opens
 * zero-count regions recursively and then checks for a win. Flags block reveals and lower the
 * remaining-mine count, and once gameOver is set, both reveals and flag toggles are ignored.
 */
package com.obnenor.minigame.minesweeper

import kotlin.math.abs
import kotlin.random.Random

class GameMinesweeperLogic(val difficulty: MinesweeperDifficulty = MinesweeperDifficulty.EASY) {
    val rows = 7
    val cols = 7
    val totalMines = difficulty.mineCount
    val hasMine = Array(rows) { BooleanArray(cols) }
    val revealed = Array(rows) { BooleanArray(cols) }
    val flagged = Array(rows) { BooleanArray(cols) }
    /**
     * Counts only reveals that pass the guard in reveal, not flag toggles.
     */
    var clicks = 0

    var isFirstClick = true
    var gameOver = false
    var isWon = false
    var startTime = 0L

    fun generateMines(startRow: Int, startCol: Int) {
        // The timer starts at the first accepted reveal rather than at construction.
        startTime = System.currentTimeMillis()
        var placedMines = 0
        while (placedMines < totalMines) {
            val r = (0 until rows).random(Random)
            val c = (0 until cols).random(Random)
            // Keep the first clicked cell and its neighbours free of mines
            if (!hasMine[r][c] && (abs(r - startRow) > 1 || abs(c - startCol) > 1)) {
                hasMine[r][c] = true
                placedMines++
            }
        }
        isFirstClick = false
    }

    fun countMinesAround(r: Int, c: Int): Int {
        var count = 0
        for (i in -1..1) for (j in -1..1) {
            val nr = r + i
            val nc = c + j
            if (nr in 0 until rows && nc in 0 until cols && hasMine[nr][nc]) count++
        }
        return count
    }

    /**
     * Returns true only when a mine is hit; a finished game, a flagged cell or an already revealed
     * cell returns false without counting a click.
     */
    fun reveal(r: Int, c: Int): Boolean {
        if (gameOver || flagged[r][c] || revealed[r][c]) return false
        clicks++

        if (isFirstClick) generateMines(r, c)
        if (hasMine[r][c]) {
            gameOver = true
            isWon = false
            return true
        }

        revealCellRecursive(r, c)
        if (checkWin()) {
            gameOver = true
            isWon = true
        }
        return false
    }

    private fun revealCellRecursive(r: Int, c: Int) {
        // Marking the cell revealed before recursing stops neighbours from calling back into it,
        // so each cell is opened at most once.
        if (r !in 0 until rows || c !in 0 until cols || revealed[r][c] || flagged[r][c]) return
        revealed[r][c] = true
        if (countMinesAround(r, c) == 0) {
            for (i in -1..1) for (j in -1..1) {
                if (i != 0 || j != 0) revealCellRecursive(r + i, c + j)
            }
        }
    }

    fun toggleFlag(r: Int, c: Int) {
        if (gameOver || revealed[r][c]) return
        flagged[r][c] = !flagged[r][c]
    }

    fun checkWin(): Boolean {
        for (r in 0 until rows) for (c in 0 until cols) {
            if (!hasMine[r][c] && !revealed[r][c]) return false
        }
        return true
    }

    /**
     * With 10 mines and 12 flags the difference is -2, which is clamped to 0.
     */
    fun getMinesRemaining() = (totalMines - flagged.sumOf { it.count { f -> f } }).coerceAtLeast(0)
}
