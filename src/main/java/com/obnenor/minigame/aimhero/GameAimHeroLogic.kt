/*
 * Counts one round's hits and misses; the round ends once misses reach maxMisses. Target lifespan
 * and spawn gap shrink by a fixed step per point down to a floor. For example, with base 60, step
 * 2 and floor 20, a score of 10 gives 40.
 */
package com.obnenor.minigame.aimhero

/** 에임히어로 점수/실수 및 난이도 계산 */
class GameAimHeroLogic(
    private val baseLifespanTicks: Long,
    private val minLifespanTicks: Long,
    private val lifespanStepPerScore: Long,
    private val baseGapTicks: Long,
    private val minGapTicks: Long,
    private val gapStepPerScore: Long,
    private val maxMisses: Int
) {
    var score = 0
        private set
    var misses = 0
        private set

    fun registerHit() { score++ }

    fun registerMiss() { misses++ }

    fun isGameOver(): Boolean = misses >= maxMisses

    fun currentLifespanTicks(): Long = (baseLifespanTicks - lifespanStepPerScore * score).coerceAtLeast(minLifespanTicks)

    fun currentGapTicks(): Long = (baseGapTicks - gapStepPerScore * score).coerceAtLeast(minGapTicks)
}
