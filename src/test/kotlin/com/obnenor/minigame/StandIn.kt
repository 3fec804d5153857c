package com.obnenor.minigame

import com.obnenor.minigame.lang.LangManager
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer
import org.bukkit.Location
import org.bukkit.Server
import org.bukkit.entity.Player
import org.bukkit.event.block.Action
import org.bukkit.event.player.PlayerInteractEvent
import org.bukkit.inventory.EquipmentSlot
import standin.Console
import java.io.File
import java.nio.file.Files

/** The plug-in enabled in the stand-in server, driven by console lines as a user types them. */
class StandIn(jail: Boolean = false, val dir: File = Files.createTempDirectory("standin").toFile()) : AutoCloseable {
    private val out = mutableListOf<String>()
    val server = Server(dir) { out += it }
    private val console = Console(server) { out += it }
    val plugin: MinigamePlugin

    init {
        if (jail) server.loadPlugin(File("stubs/hansjail/target/HansJail.jar"))
        plugin = server.loadPlugin(File("target/classes")) as MinigamePlugin
    }

    /** Runs the lines and returns what they printed; fails on any error the server reports. */
    fun run(vararg lines: String): List<String> {
        val from = out.size
        for (line in lines) {
            val before = out.size
            console.handle(line)
            out.subList(before, out.size).firstOrNull { it.startsWith("[error]") }?.let { throw AssertionError("$line -> $it") }
        }
        return out.subList(from, out.size).toList()
    }

    /** The running session of the game under that sub-command name, reached through its manager. */
    fun session(game: String): Any? {
        fun Any.field(name: String): Any? = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)
        return ((plugin.field("subCommands") as Map<*, *>)[game] as Pair<*, *>).first!!.field("manager")!!.field("session")
    }

    /** The click commands of the one message that bob, sneaking and looking down, gets for a left click. */
    fun sneakClickButtons(): List<String> {
        val got = mutableListOf<Component>()
        val bob = object : Player("bob", Location(server.getWorld("world"), 0.5, 64.0, 0.5, 0f, 90f), false) {
            override fun sendMessage(message: Component) { got += message }
        }
        bob.isSneaking = true
        server.pluginManager.callEvent(PlayerInteractEvent(bob, Action.LEFT_CLICK_AIR, EquipmentSlot.HAND))
        fun commands(c: Component): List<String> = listOfNotNull(c.clickEvent()?.value()) + c.children().flatMap { commands(it) }
        return commands(got.single())
    }

    override fun close() {
        if (!console.isStopped) run("stop")
    }
}

/** A lang message as the console prints it. */
fun text(key: String, vararg placeholders: Pair<String, String>): String =
    PlainTextComponentSerializer.plainText().serialize(LangManager.msg(key, *placeholders))
