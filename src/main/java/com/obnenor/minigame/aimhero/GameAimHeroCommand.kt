/*
 * Handles the aim hero sub-command. The first argument, in English or Korean form, picks one of:
 * board setup, start-position setup, start, stop, status info or hologram styling. Each branch
 * runs its own permission and sender checks and then delegates to GameAimHeroManager. The setup
 * and hologram branches need hanminigame.admin, the two setup branches and start also need a
 * player sender, and stop is open to admins or to the active player. Tab completion shows the
 * admin words only to holders of that permission, and suggests hologram property names and sample
 * values for the second and third words.
 */
package com.obnenor.minigame.aimhero

import com.obnenor.minigame.lang.LangManager
import org.bukkit.command.Command
import org.bukkit.command.CommandExecutor
import org.bukkit.command.CommandSender
import org.bukkit.command.TabCompleter
import org.bukkit.entity.Player

/**
 * 에임히어로 명령어
 */
class GameAimHeroCommand(private val manager: GameAimHeroManager) : CommandExecutor, TabCompleter {

    /**
     * Every path returns true, so Bukkit never prints the plugin.yml usage text; errors are
     * reported through LangManager messages instead.
     */
    override fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<String>): Boolean {
        if (args.isEmpty()) {
            sender.sendMessage(LangManager.msg("aimhero.usage"))
            return true
        }

        // lowercase only affects the English words; the Korean forms have no case and match as
        // typed.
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
            "setstart", "시작위치" -> {
                if (!sender.hasPermission("hanminigame.admin")) {
                    sender.sendMessage(LangManager.msg("common.no_permission"))
                    return true
                }
                if (sender !is Player) {
                    sender.sendMessage(LangManager.msg("common.player_only"))
                    return true
                }
                manager.setStartLocation(sender)
            }
            "시작", "start" -> {
                if (sender !is Player) {
                    sender.sendMessage(LangManager.msg("common.player_only"))
                    return true
                }
                // startGame itself refuses a missing board or a running game.
                manager.startGame(sender)
            }
            "종료", "중단", "stop" -> {
                // A holder of hanminigame.admin, the console included, may stop any game. Anyone
                // else may stop it only when their name matches the active player's name.
                val isOp = sender.hasPermission("hanminigame.admin")
                val isPlaying = sender is Player && manager.getActivePlayerName() == sender.name
                if (isOp || isPlaying) {
                    // as? yields null for a console sender, so the manager receives null instead
                    // of a failed cast.
                    manager.stopGame(sender as? Player)
                } else {
                    sender.sendMessage(LangManager.msg("common.no_permission"))
                }
            }
            "정보", "info" -> {
                // An unset board is reported before the session is queried.
                when {
                    !manager.isBoardSet() -> sender.sendMessage(LangManager.msg("aimhero.info_not_set"))
                    // The getters are nullable. If they return null, the message shows an empty
                    // name or a score of 0.
                    manager.hasActiveSession() -> sender.sendMessage(LangManager.msg("aimhero.info_active",
                        "%player%" to (manager.getActivePlayerName() ?: ""),
                        "%score%" to (manager.getActiveScore() ?: 0).toString()))
                    else -> sender.sendMessage(LangManager.msg("aimhero.info_idle"))
                }
            }
            "hologram", "holo" -> {
                if (!sender.hasPermission("hanminigame.admin")) {
                    sender.sendMessage(LangManager.msg("common.no_permission"))
                    return true
                }
                // Only the property is lowercased; the value is passed exactly as typed. For
                // example, "holo billboard CENTER" sends property billboard and value CENTER.
                val property = args.getOrNull(1)?.lowercase()
                val value = args.getOrNull(2)
                // Both words are required, and any words past the third are ignored.
                if (property == null || value == null) {
                    sender.sendMessage(LangManager.msg("aimhero.holo_usage"))
                    return true
                }
                // The manager alone judges validity. A false result only produces the generic
                // invalid message.
                if (manager.setHologramProperty(property, value)) {
                    sender.sendMessage(LangManager.msg("aimhero.holo_set", "%property%" to property, "%value%" to value))
                } else {
                    sender.sendMessage(LangManager.msg("aimhero.holo_invalid"))
                }
            }
            else -> sender.sendMessage(LangManager.msg("aimhero.usage"))
        }
        return true
    }

    /**
     * args.size counts the word still being typed, so 1 completes the action, 2 the hologram
     * property and 3 its value. Matching is a case-insensitive prefix test, so an admin typing HO
     * is offered holo and hologram.
     */
    override fun onTabComplete(sender: CommandSender, command: Command, label: String, args: Array<String>): List<String> {
        val admin = sender.hasPermission("hanminigame.admin")
        return when (args.size) {
            1 -> (if (admin) listOf("start", "set", "setstart", "stop", "info", "holo", "hologram") else listOf("start", "stop", "info"))
                .filter { it.startsWith(args[0], true) }
            2 -> if (admin && args[0].lowercase() in listOf("hologram", "holo")) {
                listOf("scale", "background", "textshadow", "billboard", "rotate", "rotatepitch", "bold").filter { it.startsWith(args[1], true) }
            } else emptyList()
            3 -> if (admin && args[0].lowercase() in listOf("hologram", "holo")) {
                // These are sample values only; setHologramProperty decides what is accepted.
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
