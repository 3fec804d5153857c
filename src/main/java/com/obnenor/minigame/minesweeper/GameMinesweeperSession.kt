package com.obnenor.minigame.minesweeper

import org.bukkit.entity.Player

/**
 * 單一踩地雷遊戲的 Session。
 * 持有玩家、遊戲邏輯與棋盤。
 */
class GameMinesweeperSession(
    val player: Player,
    val logic: GameMinesweeperLogic,   // 遊戲邏輯
    val board: GameMinesweeperBoard,   // 棋盤
)
