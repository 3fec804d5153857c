/*
 * Tracks one reaction round through three phases: WAITING, then SIGNALED once fireSignal records
 * the time, then DONE after the first click or markDone.
 */
package com.obnenor.minigame.reaction

/** 반응속도 게임 로직 */
class GameReactionLogic {

    enum class Phase { WAITING, SIGNALED, DONE }

    sealed class ClickResult {
        object TooEarly : ClickResult()
        class Success(val reactionMillis: Long) : ClickResult()
        object Ignored : ClickResult()
    }

    var phase: Phase = Phase.WAITING
        private set
    private var signalTime = 0L

    fun fireSignal() {
        // A repeated or late signal is ignored, so the recorded time cannot move once set.
        if (phase != Phase.WAITING) return
        signalTime = System.currentTimeMillis()
        phase = Phase.SIGNALED
    }

    /** A click ends the round: too early before the signal, timed after it. */
    fun click(): ClickResult {
        // For example, a signal at 1000 ms and a click at 1250 ms give Success(250). Clicks after
        // DONE return Ignored and change nothing.
        val result = when (phase) {
            Phase.WAITING -> ClickResult.TooEarly
            Phase.SIGNALED -> ClickResult.Success(System.currentTimeMillis() - signalTime)
            Phase.DONE -> return ClickResult.Ignored
        }
        phase = Phase.DONE
        return result
    }

    fun markDone() {
        phase = Phase.DONE
    }
}
