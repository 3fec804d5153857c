/*
 * Builds a random full 9×9 grid by backtracking, copies it into the playable grid, then blanks
 * random cells until the difficulty's number of givens remain. Players change blank cells through
 * cycleCell. submit ends the game only when checkWin finds every row, column and box complete, and
 * after that further moves and submits are refused.
 */
package com.obnenor.minigame.sudoku

/**
 * Sudoku game logic — generation, validation, and state management.
 */
class GameSudokuLogic(
    val difficulty: SudokuDifficulty = SudokuDifficulty.EASY,
) {
    val size = 9
    val solution = Array(size) { IntArray(size) }
    /**
     * Every cell starts as a given, and init clears the flag for each cell it blanks.
     */
    val given = Array(size) { BooleanArray(size) { true } }
    val values = Array(size) { IntArray(size) }
    var gameOver = false
    var isWon = false
    var startTime: Long = 0
    var moveCount = 0

    init {
        fillSolution()
        for (r in 0 until size) for (c in 0 until size) values[r][c] = solution[r][c]
        // For example, 36 givens blanks 81 - 36 = 45 cells.
        val removeCount = size * size - difficulty.givens
        val allPos = (0 until size).flatMap { r -> (0 until size).map { c -> Pair(r, c) } }.shuffled()
        for ((r, c) in allPos.take(removeCount)) {
            given[r][c] = false; values[r][c] = 0
        }
        startTime = System.currentTimeMillis()
    }

    // ── Generation ──

    private fun fillSolution(): Boolean {
        // Finds the first empty cell and tries digits in random order. When the rest of the grid
        // cannot be filled, it backtracks by resetting that cell to 0.
        for (r in 0 until size) for (c in 0 until size) {
            if (solution[r][c] == 0) {
                val nums = (1..9).shuffled()
                for (n in nums) {
                    if (isSafe(r, c, n)) {
                        solution[r][c] = n
                        if (fillSolution()) return true
                        solution[r][c] = 0
                    }
                }
                // No digit fits here, so the caller must undo its own choice.
                return false
            }
        }
        return true
    }

    private fun isSafe(r: Int, c: Int, n: Int): Boolean {
        for (i in 0 until size) {
            if (solution[r][i] == n || solution[i][c] == n) return false
        }
        // Top-left corner of the 3×3 box, so r = 5 gives br = 3.
        val br = (r / 3) * 3
        val bc = (c / 3) * 3
        for (dr in 0..2) for (dc in 0..2) {
            if (solution[br + dr][bc + dc] == n) return false
        }
        return true
    }

    // ── Game mechanics ──

    /** Cycle cell value: 0→1→…→9→0. Returns true if the cell could be changed. */
    fun cycleCell(r: Int, c: Int, up: Boolean): Boolean {
        if (gameOver || given[r][c]) return false
        // Adding 9 mod 10 steps down without going negative: 0 becomes 9 and 1 becomes 0.
        values[r][c] = if (up) (values[r][c] + 1) % 10 else (values[r][c] + 9) % 10
        moveCount++
        return true
    }

    /** Submit solution. Returns true if correct. */
    fun submit(): Boolean {
        if (gameOver) return false
        if (checkWin()) {
            gameOver = true
            isWon = true
            return true
        }
        return false
    }

    /** Every row, column and 3×3 box holds 1 to 9, so any valid solution wins, not only the stored one. */
    fun checkWin(): Boolean {
        val digits = (1..size).toSet()
        return (0 until size).all { i ->
            (0 until size).map { values[i][it] }.toSet() == digits &&
                (0 until size).map { values[it][i] }.toSet() == digits &&
                (0 until size).map { values[i / 3 * 3 + it / 3][i % 3 * 3 + it % 3] }.toSet() == digits
        }
    }

    fun filledCount() = values.sumOf { row -> row.count { it != 0 } }
}
