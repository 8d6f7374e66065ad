/*
 * Holds the player's role and round-trips it through JSON: toString encodes with JSON.stableJSON,
 * and the JsonElement constructor decodes with the same settings, then copies the fields in
 * through the private constructor.
 */
package com.rennono.gamekit.entities

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * The player's current game role; toString gives JSON that GameRole(element) reads back.
 */
@Serializable
class GameRole(
    @SerialName("role_id")
    val roleID: String = "",
    @SerialName("role_name")
    val roleName: String = "",
    @SerialName("server_id")
    val serverID: String = "",
    @SerialName("server_name")
    val serverName: String = "",
    @SerialName("server_type")
    val serverType: ServerType = ServerType.ALL,
    var level: Int = 0,
    @SerialName("vip_level")
    var vipLevel: Int = 0,
    var coins: Int = 0,
) {
    @Serializable
    enum class ServerType {
        /**
         * The only value, so any unknown server_type text falls back to this default.
         */
        ALL
    }

    /**
     * Keys it lacks take the defaults above, and unknown keys are skipped.
     */
    constructor(element: JsonElement) : this(JSON.stableJSON.decodeFromJsonElement(serializer(), element))

    /**
     * Lets the decoding constructor delegate to the primary one by passing every field across.
     */
    private constructor(role: GameRole) : this(
        role.roleID, role.roleName, role.serverID, role.serverName, role.serverType, role.level, role.vipLevel, role.coins
    )

    val serialized: String
        get() = toString()

    override fun toString(): String = JSON.stableJSON.encodeToString(serializer(), this)
}
