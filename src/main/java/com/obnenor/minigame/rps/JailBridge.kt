/*
 * Links the rock-paper-scissors minigame to the jail plugin by invoking static methods on its API
 * class through reflection. Each public call re-resolves the class through apiClass(), which
 * returns null if the plugin is missing or disabled, or if the class fails to load. Callers then
 * fall back to false, null or doing nothing. The only shared state is warnedReason, which dedupes
 * warnings. Query failures are swallowed silently, while failures of changing calls are logged.
 */
package com.obnenor.minigame.rps

import java.util.logging.Logger

import org.bukkit.Bukkit
import org.bukkit.OfflinePlayer

/**
 * HansJail 연동. 런타임에 로드된 HansJail의 JailApi 클래스를 리플렉션으로 호출한다.
 * 리플렉션은 이 객체 내부에만 캡슐화해서 외부에는 일반 Kotlin 함수를 제공한다.
 *
 * 연동이 불가능한 상황(HansJail 미설치, 비활성, 클래스 없음)에서는 같은 사유로
 * 경고 로그를 반복해서 남기지 않는다(콘솔 spam 방지).
 */
object JailBridge {
    private const val PLUGIN_NAME = "HansJail"
    private const val API_CLASS = "com.hans.jail.JailApi"

    /**
     * Holds only the last reason logged, so after reasons A, B, A all three are logged.
     */
    private var warnedReason: String? = null

    private fun logger(): Logger = Bukkit.getLogger()

    private fun warnOnce(reason: String) {
        if (warnedReason == reason) return
        warnedReason = reason
        logger().warning("[hanMinigame] 가위바위보 <-> $PLUGIN_NAME 연동 실패: $reason")
    }

    private fun apiClass(): Class<*>? {
        val plugin = Bukkit.getPluginManager().getPlugin(PLUGIN_NAME)
        if (plugin == null) {
            warnOnce("서버에 '$PLUGIN_NAME' 플러그인이 로드되지 않았습니다. plugins 폴더와 이름을 확인하세요.")
            return null
        }
        if (!plugin.isEnabled) {
            warnOnce("'$PLUGIN_NAME' 플러그인이 비활성 상태입니다. FancyHolograms/PlaceholderAPI/WorldGuard 등 필수 의존 플러그인이 설치되어 있는지, 서버 콘솔에 활성화 에러가 없는지 확인하세요.")
            return null
        }
        return try {
            // 연동에 성공하면 경고 사유를 초기화해서 이후 실패 시 다시 경고한다.
            plugin.javaClass.classLoader.loadClass(API_CLASS).also { warnedReason = null }
        } catch (e: Exception) {
            warnOnce("'$PLUGIN_NAME'에서 $API_CLASS 클래스를 찾을 수 없습니다 (${e.javaClass.simpleName}). 구버전 jar가 배포된 것은 아닌지 확인하세요.")
            null
        }
    }

    /**
     * Re-evaluated on every access, so it follows the plugin being enabled or disabled later, and
     * it may log a warning as a side effect.
     */
    val isAvailable: Boolean get() = apiClass() != null

    fun isJailed(player: OfflinePlayer): Boolean {
        val cls = apiClass() ?: return false
        return try {
            // invoke(null, ...) requires a static method; a null or non-Boolean result becomes
            // false, so callers cannot tell "not jailed" from a failed lookup.
            cls.getMethod("isJailed", OfflinePlayer::class.java).invoke(null, player) as? Boolean ?: false
        } catch (e: Exception) {
            false
        }
    }

    fun getRemainingSeconds(player: OfflinePlayer): Long? {
        val cls = apiClass() ?: return null
        return try {
            // as? Long does not convert, so an Integer result also yields null.
            cls.getMethod("getRemainingSeconds", OfflinePlayer::class.java).invoke(null, player) as? Long
        } catch (e: Exception) {
            null
        }
    }

    fun addSeconds(player: OfflinePlayer, delta: Long) {
        val cls = apiClass() ?: return
        try {
            // Long.TYPE matches a primitive long parameter; the boxed Long class would not find
            // that method.
            cls.getMethod("addSeconds", OfflinePlayer::class.java, java.lang.Long.TYPE)
                .invoke(null, player, delta)
        } catch (e: Exception) {
            logger().warning("[hanMinigame] 가위바위보 <-> $PLUGIN_NAME 구금 시간 변경 실패 (${player.name}, ${delta}초): $e")
        }
    }

    fun freeze(player: OfflinePlayer) {
        val cls = apiClass() ?: return
        try {
            cls.getMethod("freeze", OfflinePlayer::class.java).invoke(null, player)
        } catch (e: Exception) {
            logger().warning("[hanMinigame] 가위바위보 <-> $PLUGIN_NAME 동결 실패 (${player.name}): $e")
        }
    }

    fun unfreeze(player: OfflinePlayer) {
        val cls = apiClass() ?: return
        try {
            cls.getMethod("unfreeze", OfflinePlayer::class.java).invoke(null, player)
        } catch (e: Exception) {
            logger().warning("[hanMinigame] 가위바위보 <-> $PLUGIN_NAME 동결 해제 실패 (${player.name}): $e")
        }
    }
}
