package com.obnenor.minigame.apple

import kotlin.random.Random

/**
 * 사과게임 로직 (12행 × 18열, 사과 1~9, 0은 지워진 칸)
 *
 * 두 모서리로 직사각형을 고르고, 안의 사과 합이 정확히 10이면 지운다 (사과 하나에 1점).
 */
class GameAppleLogic {

    sealed class ClickResult {
        object StartSelected : ClickResult()
        object EndSelected : ClickResult()
        object SelectionDeselected : ClickResult()
        object Failed : ClickResult()
        data class Cleared(val count: Int, val addedScore: Int) : ClickResult()
    }

    companion object {
        const val ROWS = 12
        const val COLS = 18
    }

    val board = Array(ROWS) { IntArray(COLS) { Random.nextInt(1, 10) } }
    var score: Long = 0
        private set
    var selectedStart: Pair<Int, Int>? = null
        private set
    var selectedEnd: Pair<Int, Int>? = null
        private set

    fun click(r: Int, c: Int): ClickResult {
        val p = r to c
        if (p == selectedStart) {
            // The other corner, if any, stays selected as the new start.
            selectedStart = selectedEnd
            selectedEnd = null
            return ClickResult.SelectionDeselected
        }
        if (p == selectedEnd) {
            selectedEnd = null
            return ClickResult.SelectionDeselected
        }
        if (board[r][c] == 0) return ClickResult.Failed
        if (selectedStart == null) {
            selectedStart = p
            return ClickResult.StartSelected
        }
        // With both corners set, a further click moves the end corner.
        selectedEnd = p
        return ClickResult.EndSelected
    }

    /** 선택한 직사각형 안에 있는지 (모서리가 하나뿐이면 그 칸만) */
    fun isSelected(r: Int, c: Int): Boolean {
        val start = selectedStart ?: return false
        val end = selectedEnd ?: start
        return r in minOf(start.first, end.first)..maxOf(start.first, end.first) &&
            c in minOf(start.second, end.second)..maxOf(start.second, end.second)
    }

    fun submit(): ClickResult {
        if (selectedStart == null) return ClickResult.Failed
        val cells = (0 until ROWS).flatMap { r -> (0 until COLS).map { c -> r to c } }
            .filter { (r, c) -> isSelected(r, c) && board[r][c] != 0 }
        selectedStart = null
        selectedEnd = null
        if (cells.sumOf { (r, c) -> board[r][c] } != 10) return ClickResult.Failed
        cells.forEach { (r, c) -> board[r][c] = 0 }
        score += cells.size
        return ClickResult.Cleared(cells.size, cells.size)
    }
}
