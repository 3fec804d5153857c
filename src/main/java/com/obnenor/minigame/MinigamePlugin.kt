/*
 * Starts the plugin and wires up the games. On enable it writes the default config, loads the
 * language data, and then handles each of twelve games in one line: it builds the game's manager,
 * loads that manager's config, registers its listener, files its command under a sub-command name,
 * and records its board check and clean-up. The filled sub-command map goes to one main command. A
 * repeating task runs every recorded board check, and on disable every recorded clean-up runs. The
 * companion holds helpers the games share: keeping entities persistent, and converting display
 * names to and from legacy colour-coded text.
 */
package com.obnenor.minigame

import com.obnenor.minigame.aimhero.GameAimHeroCommand
import com.obnenor.minigame.aimhero.GameAimHeroListener
import com.obnenor.minigame.aimhero.GameAimHeroManager
import com.obnenor.minigame.apple.GameAppleCommand
import com.obnenor.minigame.apple.GameAppleListener
import com.obnenor.minigame.apple.GameAppleManager
import com.obnenor.minigame.baseball.GameBaseballCommand
import com.obnenor.minigame.baseball.GameBaseballListener
import com.obnenor.minigame.baseball.GameBaseballManager
import com.obnenor.minigame.chess.ChessCommand
import com.obnenor.minigame.chess.ChessListener
import com.obnenor.minigame.chess.ChessManager
import com.obnenor.minigame.command.MinigameMainCommand
import com.obnenor.minigame.game2048.Game2048Command
import com.obnenor.minigame.game2048.Game2048Listener
import com.obnenor.minigame.game2048.Game2048Manager
import com.obnenor.minigame.gomoku.GomokuCommand
import com.obnenor.minigame.gomoku.GomokuListener
import com.obnenor.minigame.gomoku.GomokuManager
import com.obnenor.minigame.lang.LangManager
import com.obnenor.minigame.lightsout.GameLightsOutCommand
import com.obnenor.minigame.lightsout.GameLightsOutListener
import com.obnenor.minigame.lightsout.GameLightsOutManager
import com.obnenor.minigame.minesweeper.GameMinesweeperCommand
import com.obnenor.minigame.minesweeper.GameMinesweeperListener
import com.obnenor.minigame.minesweeper.GameMinesweeperManager
import com.obnenor.minigame.reaction.GameReactionCommand
import com.obnenor.minigame.reaction.GameReactionListener
import com.obnenor.minigame.reaction.GameReactionManager
import com.obnenor.minigame.rps.RpsCommand
import com.obnenor.minigame.rps.RpsListener
import com.obnenor.minigame.rps.RpsManager
import com.obnenor.minigame.simonsays.GameSimonSaysCommand
import com.obnenor.minigame.simonsays.GameSimonSaysListener
import com.obnenor.minigame.simonsays.GameSimonSaysManager
import com.obnenor.minigame.sudoku.GameSudokuCommand
import com.obnenor.minigame.sudoku.GameSudokuListener
import com.obnenor.minigame.sudoku.GameSudokuManager
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer
import org.bukkit.command.CommandExecutor
import org.bukkit.command.TabCompleter
import org.bukkit.entity.Entity
import org.bukkit.entity.Player
import org.bukkit.event.Listener
import org.bukkit.plugin.java.JavaPlugin

class MinigamePlugin : JavaPlugin() {
    /**
     * Maps each sub-command name to one object used as both executor and tab completer. If a name
     * were registered twice, the later game would replace the earlier one.
     */
    private val subCommands = mutableMapOf<String, Pair<CommandExecutor, TabCompleter>>()
    /**
     * Filled by keep during onEnable and run by the timer task, in the order the games were
     * registered.
     */
    private val boardChecks = mutableListOf<() -> Unit>()
    /**
     * Run in registration order when the plugin is disabled.
     */
    private val cleanUps = mutableListOf<() -> Unit>()

    override fun onEnable() {
        // Writes config.yml from the jar only if none exists yet, so every loadConfig call below
        // reads either saved values or the defaults.
        saveDefaultConfig()
        // Loaded before any game is built, so messages are ready for everything registered below.
        LangManager.load(this)

        // One line a game: its manager, listener, sub-command, board check and clean-up.
        Game2048Manager(this).also { it.loadConfig(); listen(Game2048Listener(it)); sub("2048", Game2048Command(it)); keep(it::validateBoard, it::cleanUp) }
        GameAppleManager(this).also { it.loadConfig(); listen(GameAppleListener(it)); sub("사과", GameAppleCommand(it)); keep(it::validateBoard, it::cleanUp) }
        GomokuManager(this).also { it.loadConfig(); listen(GomokuListener(it)); sub("오목", GomokuCommand(it)); keep(it::validateBoard, it::cleanUp) }
        ChessManager(this).also { it.loadConfig(); listen(ChessListener(it)); sub("체스", ChessCommand(it)); keep(it::validateBoard, it::cleanUp) }
        GameBaseballManager(this).also { it.loadConfig(); listen(GameBaseballListener(it)); sub("야구", GameBaseballCommand(it)); keep(it::validateBoard, it::cleanUp) }
        GameLightsOutManager(this).also { it.loadConfig(); listen(GameLightsOutListener(it)); sub("라이츠아웃", GameLightsOutCommand(it)); keep(it::validateBoard, it::cleanUp) }
        GameMinesweeperManager(this).also { it.loadConfig(); listen(GameMinesweeperListener(it)); sub("지뢰찾기", GameMinesweeperCommand(it)); keep(it::validateBoard, it::cleanUp) }
        GameSimonSaysManager(this).also { it.loadConfig(); listen(GameSimonSaysListener(it)); sub("사이먼세이즈", GameSimonSaysCommand(it)); keep(it::validateBoard, it::cleanUp) }
        GameSudokuManager(this).also { it.loadConfig(); listen(GameSudokuListener(it)); sub("스도쿠", GameSudokuCommand(it)); keep(it::validateBoard, it::cleanUp) }
        // RpsListener is the only listener here that also receives the plugin itself.
        RpsManager(this).also { it.loadConfig(); listen(RpsListener(this, it)); sub("가위바위보", RpsCommand(it)); keep(it::validateBoard, it::cleanUp) }
        GameReactionManager(this).also { it.loadConfig(); listen(GameReactionListener(it)); sub("반응속도", GameReactionCommand(it)); keep(it::validateBoard, it::cleanUp) }
        GameAimHeroManager(this).also { it.loadConfig(); listen(GameAimHeroListener(it)); sub("에임히어로", GameAimHeroCommand(it)); keep(it::validateBoard, it::cleanUp) }

        // Built after every game has called sub, so the map it receives already holds all twelve
        // names.
        val main = MinigameMainCommand(subCommands)
        // getCommand returns null when plugin.yml declares no such command; the let block is then
        // skipped and nothing is attached.
        getCommand("미니게임")?.let { it.setExecutor(main); it.setTabCompleter(main) }

        // Rebuilds any board whose entities went missing.
        server.scheduler.runTaskTimer(this, Runnable { boardChecks.forEach { it() } }, BOARD_CHECK_TICKS, BOARD_CHECK_TICKS)
    }

    override fun onDisable() {
        cleanUps.forEach { it() }
    }

    /**
     * Registers the listener's event handlers with this plugin as their owner.
     */
    private fun listen(listener: Listener) = server.pluginManager.registerEvents(listener, this)

    /**
     * The two type bounds let a single object fill both halves of the pair.
     */
    private fun <T> sub(name: String, command: T) where T : CommandExecutor, T : TabCompleter {
        subCommands[name] = command to command
    }

    /**
     * Adds one game's periodic check and its shutdown hook to the lists that the timer and
     * onDisable read.
     */
    private fun keep(boardCheck: () -> Unit, cleanUp: () -> Unit) {
        boardChecks += boardCheck
        cleanUps += cleanUp
    }

    companion object {
        /**
         * Used as both the first delay and the period of the board-check timer, in server ticks.
         * At 20 ticks a second, 100 is five seconds.
         */
        const val BOARD_CHECK_TICKS = 100L

        /** Keeps a board entity from despawning; returns the same entity. */
        fun <T : Entity> applyAntiDespawn(entity: T): T {
            // A persistent entity is saved with its chunk instead of being dropped when the chunk
            // unloads.
            entity.isPersistent = true
            return entity
        }

        /**
         * Both overloads would compile to the same JVM signature, so the extension gets a distinct
         * JVM name.
         */
        @JvmName("applyAntiDespawnExtension")
        fun <T : Entity> T.applyAntiDespawn(): T = applyAntiDespawn(this)

        /** The display name with § colour codes. */
        fun getPlayerName(player: Player): String = LegacyComponentSerializer.legacySection().serialize(player.displayName())

        /** The display name with & colour codes. */
        fun getPlayerNameAmpersand(player: Player): String = LegacyComponentSerializer.legacyAmpersand().serialize(player.displayName())

        /**
         * Turns &-coded text into a component, the reverse direction of getPlayerNameAmpersand.
         */
        fun parseColor(text: String): Component = LegacyComponentSerializer.legacyAmpersand().deserialize(text)
    }
}
