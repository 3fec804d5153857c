/*
 * Routes the gomoku subcommands, each with an English or Korean alias, to the manager after
 * checking admin permission and whether the sender is a player. Every outcome is answered through
 * LangManager keys under gomoku. Matches are not started here. Tab completion offers the same
 * English subcommands, and it offers hologram property names and sample values only to admins.
 */
package com.obnenor.minigame.gomoku

import com.obnenor.minigame.lang.LangManager
import org.bukkit.command.Command
import org.bukkit.command.CommandExecutor
import org.bukkit.command.CommandSender
import org.bukkit.command.TabCompleter
import org.bukkit.entity.Player

/**
 * 오목 명령어 (대국은 보드를 웅크려 클릭해 대기열로 시작)
 */
class GomokuCommand(private val manager: GomokuManager) : CommandExecutor, TabCompleter {

    /**
     * Returns true on every path, so Bukkit never prints the plugin.yml usage line; each error is
     * reported with a language message instead.
     */
    override fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<String>): Boolean {
        if (args.isEmpty()) {
            sender.sendMessage(LangManager.msg("gomoku.usage"))
            return true
        }

        when (args[0].lowercase()) {
            "set", "설정" -> {
                // Permission is checked before the player check, so a console without admin rights
                // is told it lacks permission rather than that it must be a player.
                if (!sender.hasPermission("hanminigame.admin")) {
                    sender.sendMessage(LangManager.msg("common.no_permission"))
                    return true
                }
                if (sender !is Player) {
                    sender.sendMessage(LangManager.msg("common.player_only"))
                    return true
                }
                // No further arguments are read; the manager receives only the player.
                manager.setBoardLocation(sender)
            }
            "giveup", "기권" -> {
                if (sender !is Player) {
                    sender.sendMessage(LangManager.msg("common.player_only"))
                    return true
                }
                // Giving up needs no permission, only a seat in the current match.
                if (!manager.isPlayerInSession(sender)) {
                    sender.sendMessage(LangManager.msg("gomoku.giveup_not_playing"))
                    return true
                }
                manager.giveUp(sender)
            }
            "stop", "종료", "중단" -> {
                if (!sender.hasPermission("hanminigame.admin")) {
                    sender.sendMessage(LangManager.msg("common.no_permission"))
                    return true
                }
                // Stopping when no match is running reuses the idle info message as the reply.
                if (!manager.hasActiveSession()) {
                    sender.sendMessage(LangManager.msg("gomoku.info_idle"))
                    return true
                }
                manager.stopGame()
                sender.sendMessage(LangManager.msg("gomoku.stopped"))
            }
            "info", "정보" -> {
                if (!manager.isBoardSet()) {
                    sender.sendMessage(LangManager.msg("gomoku.info_not_set"))
                    return true
                }
                // Null means no match is running; otherwise the pair is read as black first, white
                // second.
                val names = manager.getActivePlayerNames()
                if (names != null) {
                    sender.sendMessage(LangManager.msg("gomoku.info_active", "%black%" to names.first, "%white%" to names.second))
                } else {
                    sender.sendMessage(LangManager.msg("gomoku.info_idle"))
                }
            }
            "hologram", "holo" -> {
                if (!sender.hasPermission("hanminigame.admin")) {
                    sender.sendMessage(LangManager.msg("common.no_permission"))
                    return true
                }
                // The property name is lowercased but the value keeps its case, so billboard names
                // and hex colours reach the manager as typed; arguments beyond the third are
                // ignored.
                val property = args.getOrNull(1)?.lowercase()
                val value = args.getOrNull(2)
                if (property == null || value == null) {
                    sender.sendMessage(LangManager.msg("gomoku.holo_usage"))
                    return true
                }
                // The manager's boolean alone picks between the confirmation and the invalid
                // message. The confirmation echoes the lowercased property and the raw value.
                if (manager.setHologramProperty(property, value)) {
                    sender.sendMessage(LangManager.msg("gomoku.holo_set", "%property%" to property, "%value%" to value))
                } else {
                    sender.sendMessage(LangManager.msg("gomoku.holo_invalid"))
                }
            }
            else -> sender.sendMessage(LangManager.msg("gomoku.usage"))
        }
        return true
    }

    /**
     * Completes by argument position, and each list is filtered by a case-insensitive prefix of
     * what has been typed, so an empty argument shows everything. Korean aliases are never
     * suggested.
     */
    override fun onTabComplete(sender: CommandSender, command: Command, label: String, args: Array<String>): List<String> {
        val admin = sender.hasPermission("hanminigame.admin")
        return when (args.size) {
            // Non-admins see only giveup and info, which are the subcommands that need no
            // permission.
            1 -> (if (admin) listOf("set", "giveup", "stop", "info", "holo", "hologram") else listOf("giveup", "info"))
                .filter { it.startsWith(args[0], true) }
            2 -> if (admin && args[0].lowercase() in listOf("hologram", "holo")) {
                listOf("scale", "background", "textshadow", "billboard", "rotate", "rotatepitch", "bold").filter { it.startsWith(args[1], true) }
            } else emptyList()
            // Value suggestions are only examples, and any typed value is still passed to
            // setHologramProperty. The first background sample has alpha 0, which the hologram
            // code treats as the default background.
            3 -> if (admin && args[0].lowercase() in listOf("hologram", "holo")) {
                when (args[1].lowercase()) {
                    "scale" -> listOf("1.0", "0.8", "1.2")
                    "background" -> listOf("#00000000", "#80000000")
                    "textshadow", "bold" -> listOf("true", "false")
                    "billboard" -> listOf("CENTER", "FIXED", "VERTICAL", "HORIZONTAL")
                    "rotate", "rotatepitch" -> listOf("0.0", "90.0", "180.0", "270.0")
                    else -> emptyList()
                }.filter { it.startsWith(args[2], true) }
            } else emptyList()
            else -> emptyList()
        }
    }
}
