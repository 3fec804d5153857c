package com.obnenor.minigame.rps

import com.obnenor.minigame.MinigamePlugin
import com.obnenor.minigame.hologram.HologramConfig
import com.obnenor.minigame.lang.LangManager
import org.bukkit.Location
import org.bukkit.Sound
import org.bukkit.entity.Display
import org.bukkit.entity.Player
import org.bukkit.scheduler.BukkitRunnable
import kotlin.math.cos
import kotlin.math.sin

/**
 * 가위바위보 미니게임 전체 상태 관리.
 *
 * 게임 흐름:
 *   1) [45초] 구금된 플레이어가 참가 → 큐 등록 후 "몇 초를 걸겠는지" 입력 대기
 *   2) [180초] 채팅으로 걸 시간 입력(형식: "3분 20초") → 다른 구금 플레이어를 기다림
 *   3) 걸 시간이 정해진 대기자가 있을 때 다른 플레이어가 참가하면 같은 시간을 걸고 매칭 → 세션 생성
 *   4) [20초] 두 플레이어를 동결하고, 각자 선택 패널에서 가위/바위/보를 선택.
 *        제한 시간 초과 시 선택하지 않은 쪽이 패배, 둘 다 선택하지 않으면 취소.
 *   5) 둘 다 선택하면 3초 카운트다운 후 판정. 비기면 선택 단계부터 다시 시작.
 *   6) 승자는 건 시간만큼 구금 시간 감소, 패자는 증가 → 결과 유지 10초 후 대기판으로 복귀.
 */
class RpsManager(private val plugin: MinigamePlugin) {

    private var boardOrigin: Location? = null
    private var boardYaw: Float = 0f
    private var board: RpsBoard? = null

    private var session: RpsSession? = null
    private var hologramConfig: HologramConfig = HologramConfig()

    private var loadedChunkKey: Pair<Int, Int>? = null

    private var queueEntry: RpsQueueEntry? = null

    /** 선택 단계에 올라와 있는 A/B 버튼 패널 (없으면 null). */
    private var panelA: RpsChoicePanel? = null
    private var panelB: RpsChoicePanel? = null

    fun loadConfig() {
        val cfg = plugin.config
        hologramConfig = HologramConfig.fromConfig(cfg.getConfigurationSection("rps.hologram"))

        // The hologram settings above are loaded even when the board is disabled.
        if (!cfg.getBoolean("rps.board.enabled", false)) return
        val worldName = cfg.getString("rps.board.world") ?: return
        val world = plugin.server.getWorld(worldName) ?: return

        val origin = Location(
            world,
            cfg.getDouble("rps.board.x"),
            cfg.getDouble("rps.board.y"),
            cfg.getDouble("rps.board.z")
        )
        boardOrigin = origin
        boardYaw = cfg.getDouble("rps.board.yaw").toFloat()

        // 보드가 들어 있는 청크를 강제 로딩한다.
        val chunkX = origin.blockX shr 4
        val chunkZ = origin.blockZ shr 4
        world.setChunkForceLoaded(chunkX, chunkZ, true)
        loadedChunkKey = chunkX to chunkZ

        spawnIdleBoard()
    }

    /** 플레이어 위치로 보드 위치 지정 후 설정에 저장. */
    fun setBoardLocation(player: Player) {
        // This must run before boardOrigin is overwritten. cleanUp uses the old origin's world to
        // release the previously force-loaded chunk, and it also ends any session and queue.
        cleanUp()

        val loc = player.location
        // Yaw and pitch are cleared on the stored origin. The facing is kept separately in
        // boardYaw as a snapped value.
        val origin = loc.clone().also { it.yaw = 0f; it.pitch = 0f }
        boardOrigin = origin
        boardYaw = snapYaw(loc.yaw)

        val cfg = plugin.config
        cfg.set("rps.board.world", loc.world?.name)
        cfg.set("rps.board.x", loc.x)
        cfg.set("rps.board.y", loc.y)
        cfg.set("rps.board.z", loc.z)
        cfg.set("rps.board.yaw", boardYaw.toDouble())
        cfg.set("rps.board.enabled", true)
        plugin.saveConfig()

        val chunkX = origin.blockX shr 4
        val chunkZ = origin.blockZ shr 4
        origin.world?.setChunkForceLoaded(chunkX, chunkZ, true)
        loadedChunkKey = chunkX to chunkZ

        spawnIdleBoard()
        player.sendMessage(LangManager.msg("rps.board_set"))
    }

    private fun spawnIdleBoard() {
        // While a session is active this returns early. The delayed call from endSession then does
        // not overwrite the board of a session that started within those 10 seconds.
        if (session != null) return
        val origin = boardOrigin ?: return
        board?.remove()
        val b = RpsBoard(origin, boardYaw, hologramConfig)
        b.spawnIdle()
        board = b
        refreshQueueBoard()
    }

    /** 큐 대기 상태 표시 갱신. entry가 없으면 빈 대기 상태로 표시. */
    private fun refreshQueueBoard() {
        val entry = queueEntry
        if (entry == null) {
            board?.updateQueueStatus(null, null)
        } else {
            board?.updateQueueStatus(
                MinigamePlugin.getPlayerName(entry.player),
                entry.wager?.let { formatSeconds(it) }
            )
        }
    }

    val isBoardSet: Boolean
        get() = boardOrigin != null

    fun hasActiveSession(): Boolean = session != null

    fun isPlayerInSession(player: Player): Boolean = session?.isParticipant(player) == true

    /**
     * The comparison is by uniqueId, so a new Player object for the same account still matches.
     */
    fun isPlayerQueued(player: Player): Boolean = queueEntry?.player?.uniqueId == player.uniqueId

    fun isNearBoard(player: Player): Boolean {
        val origin = boardOrigin ?: return false
        if (player.world != origin.world) return false
        // 9.0 is the square of 3, so the player must be within 3 blocks of the origin.
        return player.location.distanceSquared(origin) <= 9.0
    }

    /**
     * 참가 입력 처리.
     * - 진행 중인 세션이 있으면 안내
     * - 내가 이미 큐에 있으면 취소
     * - 걸 시간을 정한 대기자가 있으면 같은 시간으로 즉시 매칭 성사
     * - 아무도 없으면 큐에 등록 후 "걸 시간" 입력 대기
     */
    fun tryJoin(player: Player) {
        if (session != null) {
            player.sendMessage(LangManager.msg("rps.already_playing"))
            return
        }
        if (boardOrigin == null) {
            player.sendMessage(LangManager.msg("rps.board_not_set"))
            return
        }
        if (!JailBridge.isAvailable) {
            player.sendMessage(LangManager.msg("rps.jail_plugin_missing"))
            return
        }
        if (!JailBridge.isJailed(player)) {
            player.sendMessage(LangManager.msg("rps.not_jailed"))
            return
        }
        // A missing remaining time is treated as 0 and reported as not jailed.
        val remaining = JailBridge.getRemainingSeconds(player) ?: 0L
        if (remaining <= 0L) {
            player.sendMessage(LangManager.msg("rps.not_jailed"))
            return
        }

        val entry = queueEntry
        if (entry == null) {
            val newEntry = RpsQueueEntry(player)
            queueEntry = newEntry
            startQueueTimeout(newEntry, WAGER_INPUT_SECONDS) // 45초 안에 걸 시간을 입력해야 함
            player.sendMessage(LangManager.msg("rps.waiting_register"))
            player.sendMessage(LangManager.msg("rps.wager_prompt"))
            player.playSound(player.location, Sound.BLOCK_WOODEN_BUTTON_CLICK_ON, 1f, 1.2f)
            refreshQueueBoard()
            return
        }

        if (entry.player.uniqueId == player.uniqueId) {
            // 취소
            cancelQueueEntry(entry)
            player.sendMessage(LangManager.msg("rps.waiting_cancel"))
            player.playSound(player.location, Sound.BLOCK_WOODEN_BUTTON_CLICK_OFF, 1f, 0.8f)
            refreshQueueBoard()
            return
        }

        val firstWager = entry.wager
        if (firstWager == null) {
            player.sendMessage(LangManager.msg("rps.wait_for_pending"))
            return
        }

        // 이미 대기 중인 플레이어가 걸어 둔 시간이 있으면 두 번째 플레이어도 그 금액을 따라 걸어야 한다.
        if (remaining < firstWager) {
            player.sendMessage(
                LangManager.msg(
                    "rps.wager_insufficient_join",
                    "%wager%" to formatSeconds(firstWager),
                    "%remaining%" to formatSeconds(remaining)
                )
            )
            return
        }

        val firstPlayer = entry.player
        // The first player's sentence may have ended or dropped below the wager while waiting; then
        // the entry is dropped and the joining player takes the queue instead.
        val firstRemaining = if (JailBridge.isJailed(firstPlayer)) JailBridge.getRemainingSeconds(firstPlayer) ?: 0L else 0L
        if (firstRemaining < firstWager) {
            cancelQueueEntry(entry)
            firstPlayer.sendMessage(LangManager.msg("rps.wager_insufficient", "%remaining%" to formatSeconds(firstRemaining)))
            tryJoin(player)
            return
        }
        // The entry is cancelled first so its timeout task cannot clear the queue or message the
        // player after the match starts.
        cancelQueueEntry(entry)
        createSession(firstPlayer, firstWager, player, firstWager)
    }

    private fun startQueueTimeout(entry: RpsQueueEntry, seconds: Int) {
        entry.timeoutTask?.cancel()
        entry.timeoutTask = object : BukkitRunnable() {
            override fun run() {
                // The identity check makes a timeout from a replaced or cancelled entry do
                // nothing.
                if (queueEntry === entry) {
                    queueEntry = null
                    entry.player.sendMessage(LangManager.msg("rps.wager_timeout"))
                    refreshQueueBoard()
                }
            }
        }.runTaskLater(plugin, seconds * 20L)
    }

    private fun cancelQueueEntry(entry: RpsQueueEntry) {
        entry.timeoutTask?.cancel()
        if (queueEntry === entry) queueEntry = null
    }

    /** 플레이어가 큐에 있으면 큐에서 떠나게(취소) 하는 헬퍼. */
    fun leaveQueue(player: Player) {
        queueEntry?.let {
            if (it.player.uniqueId == player.uniqueId) cancelQueueEntry(it)
        }
        refreshQueueBoard()
    }

    /** 큐에 등록된 플레이어가 아직 걸 시간을 입력하지 않았는지 확인. */
    fun isAwaitingWager(player: Player): Boolean {
        val entry = queueEntry ?: return false
        return entry.player.uniqueId == player.uniqueId && entry.wager == null
    }

    fun handleWagerInput(player: Player, text: String) {
        val entry = queueEntry ?: return
        // Input is ignored once a wager has been set, so later chat from this player is not
        // parsed.
        if (entry.player.uniqueId != player.uniqueId || entry.wager != null) return

        val seconds = parseWagerSeconds(text)
        if (seconds == null || seconds <= 0L) {
            player.sendMessage(LangManager.msg("rps.wager_invalid_format"))
            return
        }

        val remaining = JailBridge.getRemainingSeconds(player) ?: 0L
        // A wager equal to the whole remaining time is allowed.
        if (seconds > remaining) {
            player.sendMessage(
                LangManager.msg("rps.wager_insufficient", "%remaining%" to formatSeconds(remaining))
            )
            return
        }

        entry.wager = seconds
        // This replaces the 45-second input timeout with a 180-second wait for an opponent.
        startQueueTimeout(entry, MATCH_WAIT_SECONDS) // 상대를 기다리는 시간으로 타임아웃 갱신
        player.sendMessage(LangManager.msg("rps.wager_accepted", "%time%" to formatSeconds(seconds)))
        refreshQueueBoard()
    }

    // ── 세션 생성/진행 ───────────────────────────────────────

    private fun createSession(p1: Player, w1: Long, p2: Player, w2: Long) {
        val origin = boardOrigin ?: return

        // 대기판 제거
        val newBoard = RpsBoard(origin, boardYaw, hologramConfig)
        board?.remove()
        board = newBoard

        val s = RpsSession(p1, w1, p2, w2)
        session = s

        // 두 플레이어 동결
        JailBridge.freeze(p1)
        JailBridge.freeze(p2)

        // 새 보드를 선택판으로 스폰
        newBoard.spawnActive(
            MinigamePlugin.getPlayerName(p1),
            MinigamePlugin.getPlayerName(p2)
        )
        // 세션 시작 시점에 선택 제한 시간을 설정
        s.secondsRemaining = CHOOSE_SECONDS
        newBoard.updateChoosingStatus(
            false,
            false,
            s.secondsRemaining,
            formatSeconds(w1),
            formatSeconds(w2)
        )
        startTimerTask(s)
        spawnChoicePanels(s)

        p1.sendMessage(
            LangManager.msg(
                "rps.match_found",
                "%opponent%" to MinigamePlugin.getPlayerName(p2),
                "%my_wager%" to formatSeconds(w1),
                "%opponent_wager%" to formatSeconds(w2)
            )
        )
        p2.sendMessage(
            LangManager.msg(
                "rps.match_found",
                "%opponent%" to MinigamePlugin.getPlayerName(p1),
                "%my_wager%" to formatSeconds(w2),
                "%opponent_wager%" to formatSeconds(w1)
            )
        )
    }

    // ── 선택 버튼 패널 스폰/제거 ──────────────────────────

    private fun spawnChoicePanels(s: RpsSession) {
        val origin = boardOrigin ?: return

        val locA = offsetLoc(origin, right = -1.6, fwd = 2.0, up = 1.4)
        val locB = offsetLoc(origin, right = 1.6, fwd = 2.0, up = 1.4)

        val panel1 = RpsChoicePanel(locA, boardYaw, s.playerA)
        panel1.spawn(plugin, hiddenFrom = s.playerB)
        panelA = panel1

        val panel2 = RpsChoicePanel(locB, boardYaw, s.playerB)
        panel2.spawn(plugin, hiddenFrom = s.playerA)
        panelB = panel2

        s.playerA.sendMessage(LangManager.msg("rps.choose_prompt"))
        s.playerB.sendMessage(LangManager.msg("rps.choose_prompt"))
    }

    private fun removeChoicePanels() {
        panelA?.remove()
        panelA = null
        panelB?.remove()
        panelB = null
    }

    /** 보드 로컬 좌표(우/전방/상)를 월드 좌표로 변환. */
    private fun offsetLoc(origin: Location, right: Double, fwd: Double, up: Double): Location {
        // At yaw 0 the right axis is (-1, 0) and forward is (0, 1), so right=1.6, fwd=2.0 moves
        // the point to x-1.6, z+2.0. At yaw 90 right becomes (0, -1) and forward (-1, 0).
        val rad = Math.toRadians(boardYaw.toDouble())
        // yaw=0 → 플레이어 우측이 -X, 정면이 +Z (mc 규약상 right = (-cos, -sin))
        val rX = -cos(rad)
        val rZ = -sin(rad)
        val fX = -sin(rad)
        val fZ = cos(rad)
        return origin.clone().apply {
            x += rX * right + fX * fwd
            z += rZ * right + fZ * fwd
            y += up
        }
    }

    /** 선택 단계 1초마다 상태 표시 갱신, 시간 초과 시 타임아웃 판정. */
    private fun startTimerTask(s: RpsSession) {
        s.timerTask = object : BukkitRunnable() {
            override fun run() {
                val cur = session
                // This task stops itself once its session has ended or been replaced, so a stale
                // timer never acts on a newer session.
                if (cur == null || cur !== s) {
                    cancel()
                    return
                }
                // The count is decremented before it is checked. Starting from 20, the board shows
                // 19 down to 1, and the timeout fires on the 20th tick, 20 seconds after start.
                cur.secondsRemaining -= 1
                if (cur.secondsRemaining > 0) {
                    board?.updateChoosingStatus(
                        cur.choiceA != null,
                        cur.choiceB != null,
                        cur.secondsRemaining,
                        formatSeconds(cur.wagerA),
                        formatSeconds(cur.wagerB)
                    )
                    return
                }

                // 시간 초과
                cancel()
                resolveTimeoutChoosing(cur)
            }
        }.runTaskTimer(plugin, 20L, 20L)
    }

    /** 플레이어 자신의 선택 패널에서 현재 슬롯을 반환. 해당 플레이어용 패널이 없으면 null. */
    fun getOwnChoiceSlot(player: Player): Int? {
        val s = session ?: return null
        if (!s.isParticipant(player)) return null
        // A participant who is not playerA is playerB.
        val panel = if (s.playerA.uniqueId == player.uniqueId) panelA else panelB
        return panel?.getSlot(player)
    }

    fun submitChoiceAt(player: Player, slot: Int) {
        // An out-of-range slot is ignored.
        val choice = RpsChoicePanel.CHOICES.getOrNull(slot) ?: return
        submitChoice(player, choice)
    }

    private fun submitChoice(player: Player, choice: RpsChoice) {
        val s = session ?: return
        if (!s.isParticipant(player)) return
        val isA = s.playerA.uniqueId == player.uniqueId
        if (isA) {
            // A choice can be made only once. The player's panel is removed as soon as the choice
            // is locked.
            if (s.choiceA != null) return
            s.choiceA = choice
            panelA?.remove()
            panelA = null
        } else {
            if (s.choiceB != null) return
            s.choiceB = choice
            panelB?.remove()
            panelB = null
        }

        player.sendMessage(LangManager.msg("rps.choice_locked", "%choice%" to choice.label))
        board?.updateChoosingStatus(
            s.choiceA != null,
            s.choiceB != null,
            s.secondsRemaining,
            formatSeconds(s.wagerA),
            formatSeconds(s.wagerB)
        )

        if (s.choiceA != null && s.choiceB != null) {
            beginReveal(s)
        }
    }

    /** 둘 다 선택한 뒤 보드에 카운트다운을 표시하고, 끝나면 판정. */
    private fun beginReveal(s: RpsSession) {
        // The choosing timer is stopped so the timeout cannot fire during the countdown. Because
        // of this, a draw can start a fresh timer without running two timers at once.
        s.timerTask?.cancel()

        // The first run has no delay, so 3, 2 and 1 are shown at ticks 0, 20 and 40. Resolution
        // happens at tick 60.
        var countdown = REVEAL_COUNTDOWN
        object : BukkitRunnable() {
            override fun run() {
                // If the session ends during the countdown, for example by giving up, the pending
                // reveal is dropped.
                if (session !== s) {
                    cancel(); return
                }
                if (countdown > 0) {
                    board?.showCountdown(countdown)
                    countdown -= 1
                } else {
                    cancel()
                    resolveChoicesNow(s)
                }
            }
        }.runTaskTimer(plugin, 0L, 20L)
    }

    private fun resolveChoicesNow(s: RpsSession) {
        val a = s.choiceA ?: return
        val b = s.choiceB ?: return

        // On a draw both choices are cleared and the timer is reset before the panels are
        // respawned, so the next round starts with a full CHOOSE_SECONDS.
        if (a == b) {
            // 비김: 서로의 선택을 초기화하고 선택 단계부터 다시 시작.
            s.choiceA = null
            s.choiceB = null
            s.secondsRemaining = CHOOSE_SECONDS
            board?.showDraw(a, s.secondsRemaining)
            s.playerA.sendMessage(LangManager.msg("rps.draw_retry", "%choice%" to a.label))
            s.playerB.sendMessage(LangManager.msg("rps.draw_retry", "%choice%" to a.label))
            // 타이머와 선택 패널을 새로 시작
            startTimerTask(s)
            spawnChoicePanels(s)
            return
        }

        if (a.beats(b)) {
            finishWithWinner(s, s.playerA, s.playerB, a.label, b.label)
        } else {
            finishWithWinner(s, s.playerB, s.playerA, b.label, a.label)
        }
    }

    private fun resolveTimeoutChoosing(s: RpsSession) {
        val a = s.choiceA
        val b = s.choiceB

        if (a == null && b == null) {
            cancelWithoutWinner(s, "rps.choose_timeout_both")
        } else if (a != null && b == null) {
            finishWithWinner(s, s.playerA, s.playerB, a.label, LangManager.raw("rps.no_choice_label"))
        } else if (a == null && b != null) {
            finishWithWinner(s, s.playerB, s.playerA, b.label, LangManager.raw("rps.no_choice_label"))
        } else {
            // 둘 다 선택된 상태라면 일반 공개 절차로 진행
            beginReveal(s)
        }
    }

    private fun finishWithWinner(
        s: RpsSession,
        winner: Player,
        loser: Player,
        winnerChoiceLabel: String,
        loserChoiceLabel: String
    ) {
        val winnerWager = s.wagerOf(winner)
        val loserWager = s.wagerOf(loser)

        // 승자는 건 시간만큼 구금 시간 감소, 패자는 건 시간만큼 증가
        JailBridge.addSeconds(winner, -winnerWager)
        JailBridge.addSeconds(loser, loserWager)

        board?.showResult(
            MinigamePlugin.getPlayerName(winner),
            MinigamePlugin.getPlayerName(loser),
            winnerChoiceLabel,
            loserChoiceLabel,
            "-${formatSeconds(winnerWager)}",
            "+${formatSeconds(loserWager)}"
        )

        winner.sendMessage(LangManager.msg("rps.win", "%time%" to formatSeconds(winnerWager)))
        winner.playSound(winner.location, Sound.UI_TOAST_CHALLENGE_COMPLETE, 1f, 1f)
        loser.sendMessage(LangManager.msg("rps.lose", "%time%" to formatSeconds(loserWager)))
        loser.playSound(loser.location, Sound.ENTITY_VILLAGER_NO, 1f, 1f)

        endSession(s)
    }

    private fun cancelWithoutWinner(s: RpsSession, reasonKey: String) {
        board?.showCancelled(LangManager.raw(reasonKey))
        s.playerA.sendMessage(LangManager.msg(reasonKey))
        s.playerB.sendMessage(LangManager.msg(reasonKey))
        endSession(s)
    }

    private fun endSession(s: RpsSession) {
        s.timerTask?.cancel()
        JailBridge.unfreeze(s.playerA)
        JailBridge.unfreeze(s.playerB)
        removeChoicePanels()
        // session is cleared before the idle board is respawned, because spawnIdleBoard returns
        // early while a session exists. 200 ticks is the 10-second result display.
        session = null

        // 결과 유지(10초) 후 대기판으로 복귀
        object : BukkitRunnable() {
            override fun run() {
                spawnIdleBoard()
            }
        }.runTaskLater(plugin, 200L)
    }

    /** 기권: 상대의 승리로 처리. */
    fun giveUp(player: Player) {
        val s = session ?: return
        if (!s.isParticipant(player)) return
        val opponent = s.opponentOf(player)
        // The player who gives up always loses. The opponent's choice is shown with the no-choice
        // label.
        finishWithWinner(
            s,
            opponent,
            player,
            LangManager.raw("rps.no_choice_label"),
            LangManager.raw("rps.give_up_label")
        )
    }

    // ── 정리 관련 ────────────────────────────────────────────

    fun cleanUp() {
        // Both players are unfrozen here, because ending without endSession would otherwise leave
        // them frozen.
        session?.timerTask?.cancel()
        session?.let {
            JailBridge.unfreeze(it.playerA)
            JailBridge.unfreeze(it.playerB)
        }
        removeChoicePanels()
        session = null
        queueEntry?.timeoutTask?.cancel()
        queueEntry = null
        board?.remove()
        board = null
        // The forced chunk is released using the current boardOrigin, so this must run before the
        // origin changes.
        loadedChunkKey?.let { (cx, cz) ->
            boardOrigin?.world?.setChunkForceLoaded(cx, cz, false)
        }
        loadedChunkKey = null
    }

    /** 보드 홀로그램 속성 설정. 잘못된 속성이나 값이면 false. */
    fun setHologramProperty(property: String, value: String): Boolean {
        val cfg = plugin.config
        val path = "rps.hologram.${property.lowercase()}"
        when (property.lowercase()) {
            "scale" -> {
                cfg.set(path, value.toFloatOrNull() ?: return false)
            }

            "background" -> {
                // The value must be "#" followed by eight characters, for example "#80000000".
                if (!value.startsWith("#") || value.length != 9) return false
                cfg.set(path, value)
            }

            "textshadow" -> {
                cfg.set(path, value.lowercase().toBooleanStrictOrNull() ?: return false)
            }

            "bold" -> {
                cfg.set(path, value.lowercase().toBooleanStrictOrNull() ?: return false)
            }

            "billboard" -> {
                val billboard = value.uppercase()
                try {
                    // valueOf throws on an unknown name, and that is reported here as an invalid
                    // value.
                    Display.Billboard.valueOf(billboard)
                } catch (e: Exception) {
                    return false
                }
                cfg.set(path, billboard)
            }

            "rotatepitch" -> {
                cfg.set(path, value.toFloatOrNull() ?: return false)
            }

            "rotate" -> {
                cfg.set(path, value.toFloatOrNull() ?: return false)
            }

            else -> return false
        }
        plugin.saveConfig()
        // Reloading re-reads the hologram settings and respawns the idle board. During a session
        // the respawn is skipped.
        loadConfig()
        return true
    }

    /** 0/90/180/270 스냅. */
    private fun snapYaw(yaw: Float): Float {
        // Kotlin's % keeps the sign of the dividend, so adding 360 and taking % again maps any yaw
        // into 0..360. For example -100 becomes 260 and snaps to 270, and 350 snaps back to 0.
        val n = ((yaw % 360) + 360) % 360
        return when {
            n < 45 -> 0f
            n < 135 -> 90f
            n < 225 -> 180f
            n < 315 -> 270f
            else -> 0f
        }
    }

    /**
     * 세션이 없을 때 보드 엔티티가 사라졌는지 확인하고, 사라졌으면 보드를 다시 만든다.
     */
    fun validateBoard() {
        if (!isBoardSet || hasActiveSession()) return
        val origin = boardOrigin ?: return
        // 보드의 청크가 로드되어 있지 않으면 검사하지 않음
        if (!origin.world.isChunkLoaded(origin.blockX shr 4, origin.blockZ shr 4)) return
        val b = board ?: return
        if (b.isBaseDead()) {
            plugin.logger.warning("[hanMinigame] 가위바위보 보드 엔티티 유실 감지! 자동 복구를 수행합니다.")
            // Cleaning up before reloading releases the old chunk and board before loadConfig
            // rebuilds them from the saved settings. cleanUp also clears the queue, so a waiting
            // player is told.
            queueEntry?.player?.sendMessage(LangManager.msg("rps.waiting_cancel"))
            cleanUp()
            loadConfig()
        }
    }

    companion object {
        private const val CHOOSE_SECONDS = 20
        private const val WAGER_INPUT_SECONDS = 45
        private const val MATCH_WAIT_SECONDS = 180
        private const val REVEAL_COUNTDOWN = 3

        /**
         * "3분 20초" 같은 형식을 초 단위로 파싱.
         * "2분" = 120초, "20초" = 20초, "3분 20초" = 200초. 공백은 없어도 된다 (ex. "2분20초").
         */
        private val WAGER_PATTERN = Regex("""^\s*(?:(\d+)\s*분)?\s*(?:(\d+)\s*초)?\s*$""")

        /**
         * Both groups in the pattern are optional, so an empty or blank string still matches. The
         * empty-group check below rejects that case. A zero result such as "0초" is returned here,
         * and the caller rejects it.
         */
        fun parseWagerSeconds(text: String): Long? {
            val m = WAGER_PATTERN.matchEntire(text) ?: return null
            val minStr = m.groupValues[1]
            val secStr = m.groupValues[2]
            if (minStr.isEmpty() && secStr.isEmpty()) return null
            val min = minStr.toLongOrNull() ?: 0L
            val sec = secStr.toLongOrNull() ?: 0L
            return min * 60 + sec
        }

        /**
         * Negative totals are shown as 0. For example 45 gives "45초", 120 gives "2분 0초" and 200
         * gives "3분 20초".
         */
        fun formatSeconds(total: Long): String {
            val s = total.coerceAtLeast(0)
            return if (s < 60) "${s}초" else "${s / 60}분 ${s % 60}초"
        }
    }
}
