/*
 * Handles the minesweeper command by lowercasing the first argument and running the matching
 * subcommand: set the board location, start a game at a difficulty, stop the active game, report
 * status, or change a hologram property. Each branch checks its preconditions in order
 * (permission, player sender, board set, active session) and returns early with a message on the
 * first failure. The real work is left to GameMinesweeperManager. Tab completion offers the same
 * keywords and shows the admin-only ones only to senders with hanminigame.admin.
 */
package com.obnenor.minigame.minesweeper

import com.obnenor.minigame.lang.LangManager
import org.bukkit.command.Command
import org.bukkit.command.CommandExecutor
import org.bukkit.command.CommandSender
import org.bukkit.command.TabCompleter
import org.bukkit.entity.Player

/**
 * 지뢰찾기 명령어
 */
class GameMinesweeperCommand(private val manager: GameMinesweeperManager) : CommandExecutor, TabCompleter {

    override fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<String>): Boolean {
        // With no arguments, only the usage message is sent.
        if (args.isEmpty()) {
            sender.sendMessage(LangManager.msg("minesweeper.usage"))
            return true
        }

        // Lowercasing makes the English keywords case-insensitive. Every keyword in one branch
        // behaves the same way.
        when (args[0].lowercase()) {
            "set", "설정" -> {
                // Permission is checked before sender type, so a non-admin player gets
                // no_permission rather than player_only.
                if (!sender.hasPermission("hanminigame.admin")) {
                    sender.sendMessage(LangManager.msg("common.no_permission"))
                    return true
                }
                if (sender !is Player) {
                    sender.sendMessage(LangManager.msg("common.player_only"))
                    return true
                }
                // The manager takes the location from the player, which is why this branch rejects
                // non-player senders.
                manager.setBoardLocation(sender)
            }
            "시작", "start" -> {
                if (sender !is Player) {
                    sender.sendMessage(LangManager.msg("common.player_only"))
                    return true
                }
                if (!manager.isBoardSet()) {
                    sender.sendMessage(LangManager.msg("minesweeper.board_not_set"))
                    return true
                }
                // hasActiveSession takes no player, so a second player cannot start while anyone
                // is playing.
                if (manager.hasActiveSession()) {
                    sender.sendMessage(LangManager.msg("minesweeper.already_playing"))
                    return true
                }

                // A missing second argument falls back to "하", so a bare start behaves like start
                // 하.
                val diffArg = args.getOrElse(1) { "하" }
                val difficulty = MinesweeperDifficulty.fromString(diffArg)
                // A null from fromString means the text matched no difficulty, for example start
                // foo, and no game is started.
                if (difficulty == null) {
                    sender.sendMessage(LangManager.msg("minesweeper.invalid_difficulty"))
                    return true
                }

                manager.startGame(sender, difficulty)
            }
            "종료", "중단", "stop" -> {
                // Admins may stop any game, and the player in the active session may stop their
                // own. Everyone else gets no_permission.
                val isOp = sender.hasPermission("hanminigame.admin")
                // The && short-circuits, so a non-player sender is never checked against the
                // session.
                val isPlaying = sender is Player && manager.isPlayerInActiveSession(sender)
                if (isOp || isPlaying) {
                    manager.stopGame()
                } else {
                    sender.sendMessage(LangManager.msg("common.no_permission"))
                }
            }
            "정보", "info" -> {
                if (!manager.isBoardSet()) {
                    sender.sendMessage(LangManager.msg("minesweeper.info_not_set"))
                    return true
                }
                if (manager.hasActiveSession()) {
                    // If the manager returns null here, the message shows an empty player name and
                    // 0 seconds instead of failing.
                    sender.sendMessage(LangManager.msg("minesweeper.info_active",
                        "%player%" to (manager.getActivePlayerName() ?: ""),
                        "%seconds%" to (manager.getActiveTime() ?: 0).toString()))
                } else {
                    sender.sendMessage(LangManager.msg("minesweeper.info_idle"))
                }
            }
            "hologram", "holo" -> {
                if (!sender.hasPermission("hanminigame.admin")) {
                    sender.sendMessage(LangManager.msg("common.no_permission"))
                    return true
                }
                // Only the property name is lowercased. The value is passed on and echoed exactly
                // as typed.
                val property = args.getOrNull(1)?.lowercase()
                val value = args.getOrNull(2)
                if (property == null || value == null) {
                    sender.sendMessage(LangManager.msg("minesweeper.holo_usage"))
                    return true
                }
                // A false result is reported as holo_invalid, and nothing is echoed back.
                val success = manager.setHologramProperty(property, value)
                if (success) {
                    sender.sendMessage(LangManager.msg("minesweeper.holo_set", "%property%" to property, "%value%" to value))
                } else {
                    sender.sendMessage(LangManager.msg("minesweeper.holo_invalid"))
                }
            }
            else -> sender.sendMessage(LangManager.msg("minesweeper.usage"))
        }
        // Returning true on every path, including unknown subcommands, keeps the server from
        // printing its own usage line.
        return true
    }

    /**
     * Suggestions are chosen by argument position, and each list is filtered by a case-insensitive
     * prefix of what has been typed so far.
     */
    override fun onTabComplete(sender: CommandSender, command: Command, label: String, args: Array<String>): List<String> {
        return when (args.size) {
            1 -> {
                // Non-admins are offered only start, stop and info.
                val list = if (sender.hasPermission("hanminigame.admin")) {
                    listOf("start", "set", "stop", "info", "holo", "hologram")
                } else {
                    listOf("start", "stop", "info")
                }
                list.filter { it.startsWith(args[0], true) }
            }
            2 -> {
                // The second position accepts either start keyword, so difficulty names are
                // offered for both.
                when (args[0].lowercase()) {
                    "start", "시작" -> listOf("하", "중", "상", "최상", "easy", "medium", "hard", "expert").filter { it.startsWith(args[1], true) }
                    "hologram", "holo" -> {
                        if (!sender.hasPermission("hanminigame.admin")) {
                            emptyList<String>()
                        } else {
                            listOf("scale", "background", "textshadow", "billboard", "rotate", "rotatepitch", "bold").filter { it.startsWith(args[1], true) }
                        }
                    }
                    else -> emptyList()
                }
            }
            3 -> {
                when (args[0].lowercase()) {
                    "hologram", "holo" -> {
                        if (!sender.hasPermission("hanminigame.admin")) {
                            emptyList<String>()
                        } else {
                            // The third position suggests sample values for the chosen property,
                            // for example billboard offers CENTER, FIXED, VERTICAL and HORIZONTAL.
                            when (args[1].lowercase()) {
                                "scale" -> listOf("1.0", "0.8", "1.2").filter { it.startsWith(args[2], true) }
                                "background" -> listOf("#00000000", "#80000000").filter { it.startsWith(args[2], true) }
                                "textshadow" -> listOf("true", "false").filter { it.startsWith(args[2], true) }
                                "billboard" -> listOf("CENTER", "FIXED", "VERTICAL", "HORIZONTAL").filter { it.startsWith(args[2], true) }
                                "rotate", "rotatepitch" -> listOf("0.0", "90.0", "180.0", "270.0").filter { it.startsWith(args[2], true) }
                                "bold" -> listOf("true", "false").filter { it.startsWith(args[2], true) }
                                else -> emptyList()
                            }
                        }
                    }
                    else -> emptyList()
                }
            }
            else -> emptyList()
        }
    }
}
