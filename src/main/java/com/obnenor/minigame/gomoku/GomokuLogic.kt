/*
 * Holds the state of one gomoku game on a 15 by 15 grid and restricts black with overline,
 * four-four and three-three fouls. placeStone checks the move and asks checkForbidden whether
 * black's stone is a foul. It then writes the stone and either records a win, ends the game on a
 * full board, or passes the turn. checkForbidden briefly puts the stone on the shared board so the
 * line counter and the nine-cell pattern scanners see it.
 */
package com.obnenor.minigame.gomoku

class GomokuLogic {
    companion object {
        const val SIZE = 15
        const val EMPTY = 0
        const val BLACK = 1
        const val WHITE = 2
    }

    /**
     * Indexed board[row][column]; each cell holds EMPTY, BLACK or WHITE.
     */
    val board = Array(SIZE) { IntArray(SIZE) }
    var currentTurn = BLACK
    var winner = EMPTY
    var isGameOver = false

    /**
     * Set only when placeStone rejects a black move as a foul and cleared at the start of every
     * placeStone call, so it describes the latest attempt.
     */
    var lastForbiddenType: ForbiddenType? = null

    enum class ForbiddenType {
        THREE_THREE,
        FOUR_FOUR,
        OVERLINE
    }

    /**
     * Returns false without changing the board or turn when the game is over, the cell is off the
     * board or taken, or black's move is a foul. On a win the turn is not passed, so currentTurn
     * still names the winner. A full board without a win ends the game with winner left EMPTY.
     */
    fun placeStone(r: Int, c: Int): Boolean {
        lastForbiddenType = null
        if (isGameOver) return false
        if (r !in 0 until SIZE || c !in 0 until SIZE) return false
        if (board[r][c] != EMPTY) return false

        if (currentTurn == BLACK) {
            val forbidden = checkForbidden(r, c)
            if (forbidden != null) {
                lastForbiddenType = forbidden
                return false
            }
        }

        board[r][c] = currentTurn
        lastForbiddenType = null

        if (checkWin(r, c, currentTurn)) {
            winner = currentTurn
            isGameOver = true
        } else if (isBoardFull()) {
            isGameOver = true
        } else {
            currentTurn = if (currentTurn == BLACK) WHITE else BLACK
        }
        return true
    }

    private fun isBoardFull(): Boolean {
        for (r in 0 until SIZE) {
            for (c in 0 until SIZE) {
                if (board[r][c] == EMPTY) return false
            }
        }
        return true
    }

    /**
     * Black needs exactly five in one line, so a line of six or more never wins for black, while
     * white wins with five or more.
     */
    fun checkWin(r: Int, c: Int, type: Int): Boolean {
        val directions = listOf(Pair(0, 1), Pair(1, 0), Pair(1, 1), Pair(1, -1))
        for ((dr, dc) in directions) {
            val count = countContinuousStones(r, c, dr, dc, type)
            if (type == BLACK) {
                if (count == 5) return true
            } else {
                if (count >= 5) return true
            }
        }
        return false
    }

    /**
     * Counts the cell at (r, c) itself, without reading it, plus the unbroken run of type stones
     * in both directions along (dr, dc). Example: black at columns 3, 4, 6 and 7 of a row and a
     * stone at 5 gives 1 + 2 + 2 = 5.
     */
    private fun countContinuousStones(r: Int, c: Int, dr: Int, dc: Int, type: Int): Int {
        var count = 1
        var nr = r + dr
        var nc = c + dc
        while (nr in 0 until SIZE && nc in 0 until SIZE && board[nr][nc] == type) {
            count++
            nr += dr
            nc += dc
        }
        nr = r - dr
        nc = c - dc
        while (nr in 0 until SIZE && nc in 0 until SIZE && board[nr][nc] == type) {
            count++
            nr -= dr
            nc -= dc
        }
        return count
    }

    fun checkForbidden(r: Int, c: Int): ForbiddenType? {
        // The stone is placed temporarily so the pattern checks see it; every return resets the
        // cell to EMPTY, so callers must pass an empty cell. Overline is checked before four-four
        // and three-three, and the first match is reported; a move that makes exactly five is no
        // foul once overline is ruled out.
        board[r][c] = BLACK

        val directions = listOf(Pair(0, 1), Pair(1, 0), Pair(1, 1), Pair(1, -1))

        // 1. Check Overline
        for ((dr, dc) in directions) {
            val count = countContinuousStones(r, c, dr, dc, BLACK)
            if (count >= 6) {
                board[r][c] = EMPTY
                return ForbiddenType.OVERLINE
            }
        }

        // Exactly five wins even where the move also makes a four or two open threes
        if (directions.any { (dr, dc) -> countContinuousStones(r, c, dr, dc, BLACK) == 5 }) {
            board[r][c] = EMPTY
            return null
        }

        // 2. Check Four-Four
        var fourCount = 0
        // Counts directions, not fours, so two fours along the same line count once.
        for ((dr, dc) in directions) {
            if (isOpenFour(r, c, dr, dc) || isClosedFour(r, c, dr, dc)) {
                fourCount++
            }
        }
        if (fourCount >= 2) {
            board[r][c] = EMPTY
            return ForbiddenType.FOUR_FOUR
        }

        // 3. Check Three-Three
        var threeCount = 0
        // As with fours, at most one open three is counted per direction.
        for ((dr, dc) in directions) {
            if (isOpenThree(r, c, dr, dc)) {
                threeCount++
            }
        }
        if (threeCount >= 2) {
            board[r][c] = EMPTY
            return ForbiddenType.THREE_THREE
        }

        board[r][c] = EMPTY
        return null
    }

    /**
     * Copies the nine cells centred on the placed stone (index 4) along (dr, dc). Off-board cells
     * become -1, so they fail both the EMPTY and BLACK tests, just as white stones do.
     */
    private fun isOpenThree(r: Int, c: Int, dr: Int, dc: Int): Boolean {
        val pattern = IntArray(9)
        for (i in -4..4) {
            val nr = r + i * dr
            val nc = c + i * dc
            if (nr in 0 until SIZE && nc in 0 until SIZE) {
                pattern[i + 4] = board[nr][nc]
            } else {
                pattern[i + 4] = -1
            }
        }

        // 1. _XXX_ with the placed stone inside the three
        for (start in 0..4) {
            if (pattern[start] == EMPTY && pattern[start + 1] == BLACK && pattern[start + 2] == BLACK && pattern[start + 3] == BLACK && pattern[start + 4] == EMPTY) {
                // Together these ranges allow only start 1 to 3, the offsets at which index 4 is
                // one of the three black cells.
                if (4 in start..(start + 3) && 4 in (start + 1)..4) return true
            }
        }
        // 2. _X_XX_ with the placed stone on one of the three
        for (start in 0..3) {
            if (pattern[start] == EMPTY && pattern[start + 1] == BLACK && pattern[start + 2] == EMPTY && pattern[start + 3] == BLACK && pattern[start + 4] == BLACK && pattern[start + 5] == EMPTY) {
                if (4 == start + 1 || 4 == start + 3 || 4 == start + 4) return true
            }
        }
        // 3. _XX_X_ with the placed stone on one of the three
        for (start in 0..3) {
            if (pattern[start] == EMPTY && pattern[start + 1] == BLACK && pattern[start + 2] == BLACK && pattern[start + 3] == EMPTY && pattern[start + 4] == BLACK && pattern[start + 5] == EMPTY) {
                if (4 == start + 1 || 4 == start + 2 || 4 == start + 4) return true
            }
        }
        return false
    }

    private fun isOpenFour(r: Int, c: Int, dr: Int, dc: Int): Boolean {
        val pattern = IntArray(9)
        for (i in -4..4) {
            val nr = r + i * dr
            val nc = c + i * dc
            if (nr in 0 until SIZE && nc in 0 until SIZE) {
                pattern[i + 4] = board[nr][nc]
            } else {
                pattern[i + 4] = -1
            }
        }

        // _XXXX_ with the placed stone inside the four
        for (start in 0..3) {
            if (pattern[start] == EMPTY && pattern[start + 1] == BLACK && pattern[start + 2] == BLACK && pattern[start + 3] == BLACK && pattern[start + 4] == BLACK && pattern[start + 5] == EMPTY) {
                // Both ranges hold for every start from 0 to 3, since the black cells start+1 to
                // start+4 always include index 4.
                if (4 in start..(start + 4) && 4 in (start + 1)..4) return true
            }
        }
        return false
    }

    private fun isClosedFour(r: Int, c: Int, dr: Int, dc: Int): Boolean {
        val pattern = IntArray(9)
        for (i in -4..4) {
            val nr = r + i * dr
            val nc = c + i * dc
            if (nr in 0 until SIZE && nc in 0 until SIZE) {
                pattern[i + 4] = board[nr][nc]
            } else {
                pattern[i + 4] = -1
            }
        }

        // Any five-cell window through the placed stone with four black stones and one gap, unless it is an open four
        for (start in 0..4) {
            var blackCount = 0
            var emptyCount = 0
            var hasWallOrWhite = false
            for (i in 0..4) {
                when (pattern[start + i]) {
                    EMPTY -> emptyCount++
                    BLACK -> blackCount++
                    else -> hasWallOrWhite = true
                }
            }
            // Example: X X _ X X gives four black and one empty; a wall or white stone anywhere in
            // the window rejects it.
            if (blackCount == 4 && emptyCount == 1 && !hasWallOrWhite) {
                // Each window from start 0 to 4 spans index 4, so this holds for all of them.
                if (start <= 4 && 4 <= start + 4) {
                    if (!isOpenFour(r, c, dr, dc)) return true
                }
            }
        }
        return false
    }
}
