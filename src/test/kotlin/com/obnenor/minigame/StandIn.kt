package com.obnenor.minigame

import com.obnenor.minigame.lang.LangManager
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer
import org.bukkit.Server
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

    override fun close() {
        if (!console.isStopped) run("stop")
    }
}

/** A lang message as the console prints it. */
fun text(key: String, vararg placeholders: Pair<String, String>): String =
    PlainTextComponentSerializer.plainText().serialize(LangManager.msg(key, *placeholders))
