package com.rennono.gamekit.globals

import com.rennono.gamekit.GameKitEngineInterface
import com.rennono.gamekit.entities.Player
import com.rennono.gamekit.entities.RemoteGameConfig
import com.rennono.gamekit.entities.ThirdPartyTokens
import com.rennono.gamekit.tracking.TrackingKit
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Package settings read through the engine; a key it does not hold reads as "".
 */
class PackageSetting internal constructor() {
    operator fun get(key: String): String = Globals.gameEngine?.getPackageSettings()?.get(key) ?: ""
}

/**
 * The client's identity, read from the package settings on every access.
 */
class ClientInfo internal constructor() {
    val gameCode: String get() = Globals.packageSetting["game_code"]
    val deviceId: String get() = Globals.packageSetting["deviceId"]
    val clientVersion: String get() = Globals.packageSetting["client_version"]
    val deviceModel: String get() = Globals.packageSetting["device_model"]
    val packageName: String get() = Globals.packageSetting["package_name"]

    /** The fields as a JSON object, for the web pages' script bridge. */
    val serialized: String
        get() = JsonObject(mapOf(
            "game_code" to JsonPrimitive(gameCode),
            "device_id" to JsonPrimitive(deviceId),
            "client_version" to JsonPrimitive(clientVersion),
            "device_model" to JsonPrimitive(deviceModel),
            "package_name" to JsonPrimitive(packageName),
        )).toString()
}

/**
 * Core-wide state. BaseGameKit sets it when it is built and keeps it current (player, config,
 * language), so code without a BaseGameKit reference reads the same values.
 */
object Globals {
    /** Package setting that holds the SDK server's base address (sdk_config.xml). */
    const val SERVER_URL_KEY = "gamekit_server_url"

    var isDebug: Boolean = false
    var isSandBox: Boolean = false
    var gameEngine: GameKitEngineInterface? = null
    var remoteGameConfig: RemoteGameConfig? = null
    var currentPlayer: Player? = null
    var currentLanguage: Language = Language.ENGLISH
    var thirdPartyTokens: ThirdPartyTokens? = null
    lateinit var trackingKit: TrackingKit
    var mdataBatchPostSize: Int = 20

    val packageSetting = PackageSetting()
    val clientInfo = ClientInfo()

    val currentPlayerId: String get() = currentPlayer?.playerId ?: ""

    val serverUrl: String get() = packageSetting[SERVER_URL_KEY].trimEnd('/')
}
