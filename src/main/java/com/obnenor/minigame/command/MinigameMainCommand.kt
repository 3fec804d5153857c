/*
 * Routes the main minigame command to per-game sub-commands by turning the first argument, or one
 * of its aliases, into a key of the supplied map. The matching executor or tab completer then gets
 * the remaining arguments. A missing or unknown first argument makes the command print a fixed
 * list of help lines instead.
 */
package com.obnenor.minigame.command

import com.obnenor.minigame.lang.LangManager
import org.bukkit.command.Command
import org.bukkit.command.CommandExecutor
import org.bukkit.command.CommandSender
import org.bukkit.command.TabCompleter

class MinigameMainCommand(
    private val subCommands: Map<String, Pair<CommandExecutor, TabCompleter>>
) : CommandExecutor, TabCompleter {

    // Maps each alias (lowercase) to its sub-command name
    private val aliasMap = mapOf(
        "2048" to "2048", "g2048" to "2048",
        "사과" to "사과", "apple" to "사과",
        "오목" to "오목", "gomoku" to "오목",
        "체스" to "체스", "chess" to "체스",
        "야구" to "야구", "baseball" to "야구",
        "라이츠아웃" to "라이츠아웃", "lightsout" to "라이츠아웃", "lo" to "라이츠아웃",
        "지뢰찾기" to "지뢰찾기", "minesweeper" to "지뢰찾기", "ms" to "지뢰찾기",
        "사이먼세이즈" to "사이먼세이즈", "simon" to "사이먼세이즈", "ss" to "사이먼세이즈",
        "스도쿠" to "스도쿠", "sudoku" to "스도쿠", "sd" to "스도쿠",
        "가위바위보" to "가위바위보", "rps" to "가위바위보",
        "반응속도" to "반응속도", "reaction" to "반응속도",
        "에임히어로" to "에임히어로", "aimhero" to "에임히어로"
    )

    // Sub-command names without aliases (for tab completion)
    private val mainSubCommands = listOf("2048", "사과", "오목", "체스", "야구", "라이츠아웃", "지뢰찾기", "사이먼세이즈", "스도쿠", "가위바위보", "반응속도", "에임히어로")

    override fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<String>): Boolean {
        if (args.isEmpty()) {
            sendHelp(sender)
            return true
        }

        // Lookup is case-insensitive through the lowercased alias, so "Chess" becomes "chess" and
        // then "체스". An unknown word is passed through unchanged, so it only resolves if it
        // exactly matches a map key.
        val subName = aliasMap[args[0].lowercase()] ?: args[0]
        val (executor, _) = subCommands[subName] ?: run {
            sendHelp(sender)
            return true
        }

        // The sub-command sees arguments without its own name, e.g. ["chess", "start"] becomes
        // ["start"], while label and command stay those of the main command.
        val nextArgs = args.drop(1).toTypedArray()
        return executor.onCommand(sender, command, label, nextArgs)
    }

    override fun onTabComplete(sender: CommandSender, command: Command, label: String, args: Array<String>): List<String> {
        if (args.size == 1) {
            // Only the main names are offered, never aliases; an empty first argument matches all
            // twelve.
            return mainSubCommands.filter { it.startsWith(args[0], ignoreCase = true) }
        } else if (args.size > 1) {
            val subName = aliasMap[args[0].lowercase()] ?: args[0]
            val (_, completer) = subCommands[subName] ?: return emptyList()
            val nextArgs = args.drop(1).toTypedArray()
            // A completer that returns null yields an empty list, so callers never get null.
            return completer.onTabComplete(sender, command, label, nextArgs) ?: emptyList()
        }
        return emptyList()
    }

    /**
     * The help lines are fixed and are sent even for games missing from the supplied map.
     */
    private fun sendHelp(sender: CommandSender) {
        sender.sendMessage(LangManager.msg("common.help_header"))
        sender.sendMessage(LangManager.msg("common.help_2048"))
        sender.sendMessage(LangManager.msg("common.help_apple"))
        sender.sendMessage(LangManager.msg("common.help_gomoku"))
        sender.sendMessage(LangManager.msg("common.help_chess"))

        sender.sendMessage(LangManager.msg("common.help_baseball"))
        sender.sendMessage(LangManager.msg("common.help_lightsout"))
        sender.sendMessage(LangManager.msg("common.help_minesweeper"))
        sender.sendMessage(LangManager.msg("common.help_simonsays"))

        sender.sendMessage(LangManager.msg("common.help_sudoku"))
        sender.sendMessage(LangManager.msg("common.help_rps"))
        sender.sendMessage(LangManager.msg("common.help_reaction"))

        sender.sendMessage(LangManager.msg("common.help_aimhero"))
    }
}
