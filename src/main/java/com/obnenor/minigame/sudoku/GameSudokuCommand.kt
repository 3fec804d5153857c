/*
 * Handles the sudoku sub-command. The first argument picks an action, each branch checks
 * permission and sender type, and the work is then handed to GameSudokuManager. Board setup and
 * hologram edits need hanminigame.admin. Start needs a player sender, a set board, no active
 * session and a difficulty that parses. Stop is open to an admin or the player in the running
 * session. Replies come from LangManager keys under sudoku or common, and onCommand always returns
 * true, so Bukkit never shows the registered usage text.
 */
package com.obnenor.minigame.sudoku

import com.obnenor.minigame.lang.LangManager
import org.bukkit.command.Command
import org.bukkit.command.CommandExecutor
import org.bukkit.command.CommandSender
import org.bukkit.command.TabCompleter
import org.bukkit.entity.Player

/**
 * 스도쿠 명령어
 */
class GameSudokuCommand(private val manager: GameSudokuManager) : CommandExecutor, TabCompleter {

    override fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<String>): Boolean {
        if (args.isEmpty()) {
            sender.sendMessage(LangManager.msg("sudoku.usage"))
            return true
        }

        // lowercase matters only for the English words; the Korean aliases must match exactly.
        when (args[0].lowercase()) {
            "set", "설정" -> {
                if (!sender.hasPermission("hanminigame.admin")) {
                    sender.sendMessage(LangManager.msg("common.no_permission"))
                    return true
                }
                if (sender !is Player) {
                    sender.sendMessage(LangManager.msg("common.player_only"))
                    return true
                }
                manager.setBoardLocation(sender)
            }
            "시작", "start" -> {
                if (sender !is Player) {
                    sender.sendMessage(LangManager.msg("common.player_only"))
                    return true
                }
                if (!manager.isBoardSet()) {
                    sender.sendMessage(LangManager.msg("sudoku.board_not_set"))
                    return true
                }
                // Checked before the difficulty is parsed, so a bad difficulty during a running
                // game still reports already_playing.
                if (manager.hasActiveSession()) {
                    sender.sendMessage(LangManager.msg("sudoku.already_playing"))
                    return true
                }
                // With no second word the difficulty is "하", which is EASY. fromString accepts the
                // Korean name or the enum name in any case, so "Hard" and "상" both give HARD,
                // while "hardd" gives null.
                val difficulty = SudokuDifficulty.fromString(args.getOrElse(1) { "하" })
                if (difficulty == null) {
                    sender.sendMessage(LangManager.msg("sudoku.invalid_difficulty"))
                    return true
                }
                manager.startGame(sender, difficulty)
            }
            "종료", "중단", "stop" -> {
                // A console sender is never a Player, so only the admin permission lets it stop a
                // game.
                val isOp = sender.hasPermission("hanminigame.admin")
                val isPlaying = sender is Player && manager.isPlayerInActiveSession(sender)
                if (isOp || isPlaying) {
                    manager.stopGame()
                } else {
                    sender.sendMessage(LangManager.msg("common.no_permission"))
                }
            }
            "정보", "info" -> {
                if (!manager.isBoardSet()) {
                    sender.sendMessage(LangManager.msg("sudoku.info_not_set"))
                    return true
                }
                if (manager.hasActiveSession()) {
                    // If the manager returns null, the name becomes empty text and the time
                    // becomes 0, so both placeholders are always filled.
                    sender.sendMessage(LangManager.msg("sudoku.info_active",
                        "%player%" to (manager.getActivePlayerName() ?: ""),
                        "%seconds%" to (manager.getActiveTime() ?: 0).toString()))
                } else {
                    sender.sendMessage(LangManager.msg("sudoku.info_idle"))
                }
            }
            "hologram", "holo" -> {
                if (!sender.hasPermission("hanminigame.admin")) {
                    sender.sendMessage(LangManager.msg("common.no_permission"))
                    return true
                }
                // Only the property is lowercased; the value reaches setHologramProperty as typed,
                // for example "#80000000".
                val property = args.getOrNull(1)?.lowercase()
                val value = args.getOrNull(2)
                if (property == null || value == null) {
                    sender.sendMessage(LangManager.msg("sudoku.holo_usage"))
                    return true
                }
                // The manager decides validity; false gives one generic message for either a bad
                // property or a bad value.
                if (manager.setHologramProperty(property, value)) {
                    sender.sendMessage(LangManager.msg("sudoku.holo_set", "%property%" to property, "%value%" to value))
                } else {
                    sender.sendMessage(LangManager.msg("sudoku.holo_invalid"))
                }
            }
            else -> sender.sendMessage(LangManager.msg("sudoku.usage"))
        }
        return true
    }

    /**
     * Suggestions use a case-insensitive prefix match on the word being typed, chosen by how many
     * words are present.
     */
    override fun onTabComplete(sender: CommandSender, command: Command, label: String, args: Array<String>): List<String> {
        val isAdmin = sender.hasPermission("hanminigame.admin")
        return when (args.size) {
            1 -> {
                val list = if (isAdmin) listOf("start", "set", "stop", "info", "holo", "hologram")
                           else listOf("start", "stop", "info")
                list.filter { it.startsWith(args[0], true) }
            }
            // The second word depends on the first. start or 시작 offers difficulty names in both
            // languages to any sender, so "e" gives easy and expert. hologram or holo offers
            // property names only to admins.
            2 -> when (args[0].lowercase()) {
                "start", "시작" -> listOf("하", "중", "상", "최상", "easy", "medium", "hard", "expert").filter { it.startsWith(args[1], true) }
                "hologram", "holo" -> if (!isAdmin) emptyList()
                    else listOf("scale", "background", "textshadow", "billboard", "rotate", "rotatepitch", "bold").filter { it.startsWith(args[1], true) }
                else -> emptyList()
            }
            // Only hologram and holo take a third word, with sample values keyed by the property
            // in the second word; non-admins get nothing.
            3 -> when (args[0].lowercase()) {
                "hologram", "holo" -> if (!isAdmin) emptyList() else when (args[1].lowercase()) {
                    "scale" -> listOf("1.0", "0.8", "1.2")
                    "background" -> listOf("#00000000", "#80000000")
                    "textshadow", "bold" -> listOf("true", "false")
                    "billboard" -> listOf("CENTER", "FIXED", "VERTICAL", "HORIZONTAL")
                    "rotate", "rotatepitch" -> listOf("0.0", "90.0", "180.0", "270.0")
                    else -> emptyList()
                }.filter { it.startsWith(args[2], true) }
                else -> emptyList()
            }
            else -> emptyList()
        }
    }
}
