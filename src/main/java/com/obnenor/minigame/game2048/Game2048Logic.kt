/*
 * Holds a 4×4 2048 board that starts with two random tiles. move slides and merges every line
 * toward one edge, adds merged values to the score, and returns the list of tile moves. Only when
 * something moved does it spawn a new tile and recheck whether any move remains.
 */
package com.obnenor.minigame.game2048

import kotlin.random.Random

/**
 * 2048 게임 로직 (4×4, 0은 빈 칸)
 */
class Game2048Logic {

    enum class Direction { UP, DOWN, LEFT, RIGHT }

    data class TileMove(val fromRow: Int, val fromCol: Int, val toRow: Int, val toCol: Int)

    val board = Array(4) { IntArray(4) }
    var score: Long = 0
        private set
    var won = false
        private set
    var gameOver = false
        private set

    init {
        spawnTile()
        spawnTile()
    }

    /** 이동한 타일 목록을 돌려준다. 아무것도 움직이지 않으면 null. */
    fun move(direction: Direction): List<TileMove>? {
        val moves = mutableListOf<TileMove>()
        for (line in 0..3) {
            // The line's cells, starting at the edge the tiles slide toward (UP = row 0, LEFT = col 0).
            val cells = (0..3).map { i ->
                when (direction) {
                    Direction.UP    -> i to line
                    Direction.DOWN  -> (3 - i) to line
                    Direction.LEFT  -> line to i
                    Direction.RIGHT -> line to (3 - i)
                }
            }
            // last is the index of the most recently filled cell, and lastMerged stops that cell
            // from merging twice. For example, LEFT on 2,2,2,0 gives 4,2,0,0, with the score up by
            // 4.
            var last = -1
            var lastMerged = false
            for ((r, c) in cells) {
                val v = board[r][c]
                if (v == 0) continue
                // The cell is cleared before the target is written, since the tile may land back
                // on it. The target index is never ahead of the current one, so no unread tile is
                // overwritten.
                board[r][c] = 0
                val target = if (last >= 0 && !lastMerged && board[cells[last].first][cells[last].second] == v) {
                    lastMerged = true
                    score += v * 2L
                    if (v * 2 >= 2048) won = true
                    cells[last]
                } else {
                    last++
                    lastMerged = false
                    cells[last]
                }
                board[target.first][target.second] = if (lastMerged) v * 2 else v
                if (target.first != r || target.second != c) moves += TileMove(r, c, target.first, target.second)
            }
        }
        if (moves.isEmpty()) return null
        spawnTile()
        gameOver = !canMove()
        return moves
    }

    private fun spawnTile() {
        val empty = (0..15).filter { board[it / 4][it % 4] == 0 }
        if (empty.isEmpty()) return
        val i = empty[Random.nextInt(empty.size)]
        // One spawn in ten is a 4; the rest are 2.
        board[i / 4][i % 4] = if (Random.nextInt(10) == 0) 4 else 2
    }

    /**
     * A move exists while any cell is empty or equals its right or lower neighbour; checking those
     * two directions covers every adjacent pair.
     */
    private fun canMove(): Boolean {
        for (r in 0..3) for (c in 0..3) {
            val v = board[r][c]
            if (v == 0) return true
            if (c < 3 && board[r][c + 1] == v) return true
            if (r < 3 && board[r + 1][c] == v) return true
        }
        return false
    }
}
