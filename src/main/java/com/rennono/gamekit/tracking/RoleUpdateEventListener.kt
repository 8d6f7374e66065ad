/*
 * Keeps the current game role in one mutable field and turns changes to it into analytics events
 * and saved role records. updateRole replaces the whole role, while onLevelChanged,
 * onVipLevelChanged and onCoinsChanged edit that same object in place. Each of these paths
 * compares the incoming value with the stored one before it reports anything. Level and VIP
 * changes emit mdata events keyed by the role's ID, and any role update also emits login and
 * role-update events. Every change ends with savePlayerRole, so the account service's record
 * follows the field.
 */
package com.rennono.gamekit.tracking

import com.rennono.gamekit.entities.GameRole
import com.rennono.gamekit.globals.Globals
import com.rennono.gamekit.manager.ServiceManager
import kotlinx.serialization.json.Json

class RoleUpdateEventListener(val trackingKit: TrackingKit) {

    /**
     * Null until updateRole receives a role; every on*Changed method does nothing while it is
     * null.
     */
    internal var observeRole: GameRole? = null

    fun updateRole(newValue: GameRole?) {
        // A role with a different ID counts as a switch of role, so no level or VIP event is
        // raised; for example, replacing role "A" at level 5 with role "B" at level 9 records no
        // level-up.
        if (observeRole != null && newValue != null && observeRole?.roleID != newValue.roleID) {
            observeRole = newValue
        } else {
            // Takes a separate snapshot by parsing the stored role's toString output, which only
            // works if GameRole.toString yields JSON that the GameRole constructor accepts; when
            // there was no role, or the new value is null, nothing is compared.
            val oldRole = if (observeRole != null) GameRole(Json.parseToJsonElement(observeRole.toString())) else null
            observeRole = newValue
            // Level change
            if (observeRole != null && oldRole != null && observeRole?.level != oldRole.level) {
                // Same ID from level 5 to 7 at VIP 1 gives trackLevelUp(5, 7, 1); the new role's
                // VIP level is reported with it.
                trackLevelUp(oldRole.level, observeRole!!.level, observeRole!!.vipLevel)
            }
            // VIP change
            if (observeRole != null && oldRole != null && observeRole?.vipLevel != oldRole.vipLevel) {
                trackVipLevelUp(observeRole!!.level, oldRole.vipLevel, observeRole!!.vipLevel)
            }
        }
        // Runs for every non-null result, even if nothing differs, so re-sending the same role
        // still logs and saves; passing null clears the role silently.
        if (observeRole != null) {
            trackRoleChange()
            savePlayerRole()
        }
    }

    fun onLevelChanged(newValue: Int) {
        if (observeRole != null && observeRole?.level != newValue) {
            // The event is sent before the field is overwritten, so the old level can still be
            // read from the role.
            trackLevelUp(observeRole!!.level, newValue, observeRole!!.vipLevel)
            observeRole!!.level = newValue
            savePlayerRole()
        }
    }

    private fun trackLevelUp(
        oldLevel: Int,
        newLevel: Int,
        vipLevel: Int,
    ) {
        val mdataService = ServiceManager.mdataService
        val event = trackingKit.createMdataEvent(
            TrackingEventName.SDK_LEVEL_UP,
            mapOf(
                "level" to newLevel,
                "old_level" to oldLevel,
                "vip_level" to vipLevel,
            ),
        )
        // Relies on observeRole being set, which both callers check before calling.
        event.uuid = observeRole!!.roleID
        mdataService.submitEvent(event)
    }

    fun onVipLevelChanged(newValue: Int) {
        if (observeRole != null && observeRole?.vipLevel != newValue) {
            // Reads the old VIP level before the assignment below replaces it.
            trackVipLevelUp(observeRole!!.level, observeRole!!.vipLevel, newValue)
            observeRole!!.vipLevel = newValue
            savePlayerRole()
        }
    }

    private fun trackVipLevelUp(
        level: Int,
        oldVipLevel: Int,
        newVipLevel: Int,
    ) {
        val mdataService = ServiceManager.mdataService
        val event = trackingKit.createMdataEvent(
            TrackingEventName.SDK_VIP_LEVEL_UP,
            mapOf(
                "level" to level,
                "vip_level" to newVipLevel,
                "old_vip_level" to oldVipLevel,
            ),
        )
        event.uuid = observeRole!!.roleID
        mdataService.submitEvent(event)
    }

    fun onCoinsChanged(newValue: Int) {
        // Coins produce no event and are only saved.
        if (observeRole != null && observeRole?.coins != newValue) {
            observeRole!!.coins = newValue
            savePlayerRole()
        }
    }

    private fun trackRoleChange() {
        // The login event goes only to the MDATA channel, with login_method and action left empty.
        Globals.trackingKit.logEvent(TrackingEventName.SDK_LOGIN, mapOf(
            "login_platform" to Globals.currentPlayer?.platform?.platform.orEmpty(),
            "login_method" to "",
            "action" to "",
            "uuid" to Globals.currentPlayer?.uuid.orEmpty(),
        ), TrackingKit.MDATA)

        val mdataService = ServiceManager.mdataService
        val event = trackingKit.createMdataEvent(
            TrackingEventName.SDK_UPDATE_ROLE,
            mapOf(
                "login_platform" to Globals.currentPlayer?.platform?.platform.orEmpty(),
                "level" to observeRole!!.level
            ),
        )
        event.uuid = observeRole!!.roleID
        mdataService.submitEvent(event)

        // The AppsFlyer and Adjust event is sent only when there is a role ID; the mdata event above
        // is sent even with an empty ID.
        if (observeRole!!.roleID.isNotEmpty()) {
            Globals.trackingKit.logEvent(TrackingEventName.SDK_UPDATE_ROLE, mapOf(
                "player_id" to Globals.currentPlayerId,
                "login_platform" to Globals.currentPlayer?.platform?.platform.orEmpty(),
                "role_id" to observeRole!!.roleID,
                "server_id" to observeRole!!.serverID,
                "level" to observeRole!!.level,
                "udid" to Globals.clientInfo.deviceId,
            ), TrackingKit.APPSFLYER or TrackingKit.ADJUST)
        }
    }

    private fun savePlayerRole() {
        // Saves the live role object; callers only reach this after a null check.
        ServiceManager.accountService.saveRoleRecord(observeRole!!)
    }
}
