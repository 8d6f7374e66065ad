/*
 * Checks that the entity classes keep their values through JSON with the shared stableJSON
 * configuration. The credentials test sends six credential types through two serializers. The
 * Player and RemoteGameConfig tests decode a literal server reply, encode it and decode it again,
 * and check both results, so a field lost on encoding fails as surely as one misread on decoding.
 * The GameRole test rebuilds a role from its own string form.
 */
package com.rennono.gamekit.entities

import kotlinx.serialization.PolymorphicSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class EntitySerializationTest {
    private val json = JSON.stableJSON

    @Test
    fun credentialsRoundTripPolymorphically() {
        val credentials: List<PlatformCredentials> = listOf(
            DeviceVerifiedCredentials(),
            AccessTokenVerifiedCredentials("tok", "nick"),
            TwitterVerifiedCredentials("tok", "sec", "nick"),
            EmailPasswordAndCodeCredentials("a@b.cd", "pw", "1234"),
            PhoneCodeCredentials("8613800000000", "5678"),
            QooappVerifiedCredentials("uid-1", "qoo", "access"),
        )
        val polymorphic = PolymorphicSerializer(PlatformCredentials::class)
        for (original in credentials) {
            // Both the registered module and the sealed serializer must give the same class back.
            for (decoded in listOf(
                json.decodeFromString(polymorphic, json.encodeToString(polymorphic, original)),
                json.decodeFromString(PlatformCredentials.serializer(), json.encodeToString(PlatformCredentials.serializer(), original)),
            )) {
                // Comparing the runtime class catches a decode into the wrong subclass; the eight
                // property checks below then catch a value dropped or moved by either serializer.
                assertEquals(original::class, decoded::class)
                assertEquals(original.token, decoded.token)
                assertEquals(original.secret, decoded.secret)
                assertEquals(original.email, decoded.email)
                assertEquals(original.password, decoded.password)
                assertEquals(original.phone, decoded.phone)
                assertEquals(original.verificationCode, decoded.verificationCode)
                assertEquals(original.platformNickname, decoded.platformNickname)
                assertEquals(original.signature, decoded.signature)
            }
        }
        // Positional (bind screen) and named (login screen) Qooapp calls put each value in place.
        val positional = QooappVerifiedCredentials("uid-1", "qoo", "access")
        // The Qooapp arguments do not map by name onto the common properties: uid becomes
        // signature, name becomes platformNickname and accessToken becomes token, as the asserts
        // below pin down.
        val named = QooappVerifiedCredentials(uid = "uid-1", name = "qoo", accessToken = "access")
        for (qooapp in listOf(positional, named)) {
            assertEquals("access", qooapp.token)
            assertEquals("uid-1", qooapp.signature)
            assertEquals("qoo", qooapp.platformNickname)
        }
        // The wire form is checked too, so the access token must travel under the JSON key token
        // and not only be readable through the property.
        val wire = json.encodeToJsonElement(PlatformCredentials.serializer(), positional).jsonObject
        assertEquals(JsonPrimitive("access"), wire["token"])
    }

    @Test
    fun playerDecodesServerReplyAndRoundTrips() {
        // token_exp is in whole seconds, so the millisecond clock is divided by 1000; with an
        // expiry an hour ahead the token must still count as valid.
        val now = System.currentTimeMillis() / 1000
        val reply = """{"player_id":"42","player_token":"t","token_exp":${now + 3600},"platform":"EMAIL",
            "uuid":"u","unknown_key":1,"anti_addiction":{"age":20,"social_identified":true}}"""
        val player = json.decodeFromString(Player.serializer(), reply)
        val again = json.decodeFromString(Player.serializer(), json.encodeToString(Player.serializer(), player))
        for (p in listOf(player, again)) {
            assertEquals("42", p.playerId)
            assertEquals(RevealedPlatform.EMAIL, p.platform)
            assertTrue(p.antiAddiction.isSocialIdentified())
            // The reply's anti_addiction object names no restriction rule, so the rule type is
            // expected to default to NONE, and the absent email must decode as null.
            assertEquals(RestrictionRuleType.NONE, p.antiAddiction.restrictionRuleType)
            assertNull(p.email)
            assertFalse(p.isExpired())
        }
        // Within 120 seconds of its expiry the token already counts as expired.
        val expiring = json.decodeFromString(Player.serializer(), """{"player_id":"1","player_token":"t","token_exp":${now + 60}}""")
        // Worked case: token_exp is now + 60, inside the 120-second margin, so isExpired is true
        // although a minute remains.
        assertTrue(expiring.isExpired())
    }

    @Test
    fun remoteGameConfigKeepsDefaultsAndRoundTrips() {
        val reply = """{"email_allowed":true,"password_level":"HIGH","recommend_login_platform":"GOOGLE",
            "licence_show_config":{"licence_show_type":"MERGE","years_old":16},
            "anti_addiction_config":{"identified_user_rules":[{"min_age":8,"max_age":16},{"min_age":16,"max_age":18}]},
            "game_theme":{"headline":{"fontSize":15.0,"textColor":{"light":"#112233","dark":"#445566"}}},
            "unknown_flag":true,"ktplay_allowed":null}"""
        // The reply leaves out most fields, adds unknown_flag and sets ktplay_allowed to null; the
        // asserts expect that null to come back as false after both decodings.
        val config = json.decodeFromString(RemoteGameConfig.serializer(), reply)
        val again = json.decodeFromString(RemoteGameConfig.serializer(), json.encodeToString(RemoteGameConfig.serializer(), config))
        for (c in listOf(config, again)) {
            assertTrue(c.emailAllowed)
            assertFalse(c.ktplayAllowed)
            assertEquals(PasswordLevel.HIGH, c.passwordLevel)
            assertEquals(RevealedPlatform.GOOGLE, c.recommendLoginPlatform)
            assertEquals(LicenceShowType.MERGE, c.licenceShowConfig.licenceShowType)
            assertEquals(16, c.licenceShowConfig.yearsOld)
            assertEquals("#112233", c.gameTheme.headline.textColor.light)
            // The expected results make min_age inclusive and max_age exclusive: age 15 falls in
            // the 8 to 16 rule, 16 in the 16 to 18 rule, and 18 in neither, giving null.
            assertEquals(8, c.antiAddictionConfig.getIdentifiedUserRuleByAge(15)?.minAge)
            assertEquals(16, c.antiAddictionConfig.getIdentifiedUserRuleByAge(16)?.minAge)
            assertNull(c.antiAddictionConfig.getIdentifiedUserRuleByAge(18))
        }
    }

    @Test
    fun gameRoleIsRebuiltFromItsString() {
        // The role's toString output must be JSON that the JsonElement constructor reads back; the
        // string comparison covers whatever toString includes, and level and serverID are also
        // checked directly.
        val role = GameRole("r1", "name", "s1", "server", GameRole.ServerType.ALL, 7, 2, 100)
        val copy = GameRole(Json.parseToJsonElement(role.toString()))
        assertEquals(role.toString(), copy.toString())
        assertEquals(7, copy.level)
        assertEquals("s1", copy.serverID)
    }
}
