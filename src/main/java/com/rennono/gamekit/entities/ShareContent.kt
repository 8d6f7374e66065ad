/*
 * Describes one share request: a target platform plus text, image path and url, each empty until
 * set.
 */
package com.rennono.gamekit.entities

import kotlinx.serialization.Serializable

@Serializable
data class ShareContent (
    var platform:SocialPlatform
){
    var text:String=""
    var imagePath:String=""
    var url:String=""

    override fun toString():String {
        // Writes the platform's string value, not the enum name.
        return "{\"platform\":\"${this.platform.platform}\",\"text\":\"${this.text}\",\"imagePath\":\"${this.imagePath}\",\"url\":\"${this.url}\",}"
    }
}
