package com.rennono.gamekit.entities

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The game's settings as the server sends them. Every field has a default, so a reply that leaves
 * a key out still decodes; a missing flag reads as false (the feature is off).
 */
@Serializable
class RemoteGameConfig(
    @SerialName("is_survey_allowed")
    val isSurveyAllowed: Boolean = false,
    @SerialName("support_allowed")
    val supportAllowed: Boolean = false,
    @SerialName("appsflyer_allowed")
    val appsFlyerAllowed: Boolean = false,
    @SerialName("screenshot_share_allowed")
    val screenshotShareAllowed: Boolean = false,
    @SerialName("og_button_allowed")
    val ogButtonAllowed: Boolean = false,
    @SerialName("ktplay_allowed")
    val ktplayAllowed: Boolean = false,
    @SerialName("plug_allowed")
    val plugAllowed: Boolean = false,
    @SerialName("admob_ad_allowed")
    val admobADAllowed: Boolean = false,
    @SerialName("email_allowed")
    val emailAllowed: Boolean = false,
    @SerialName("mobile_allowed")
    val mobileAllowed: Boolean = false,
    @SerialName("apple_allowed")
    val appleAllowed: Boolean = false,
    @SerialName("gamecenter_allowed")
    val gamecenterAllowed: Boolean = false,
    @SerialName("google_allowed")
    val googleAllowed: Boolean = false,
    @SerialName("qooapp_allowed")
    val qooappAllowed: Boolean = false,
    @SerialName("facebook_allowed")
    val facebookAllowed: Boolean = false,
    @SerialName("line_allowed")
    val lineAllowed: Boolean = false,
    @SerialName("vk_allowed")
    val vkAllowed: Boolean = false,
    @SerialName("twitter_allowed")
    val twitterAllowed: Boolean = false,
    @SerialName("is_game_style")
    val isGameStyle: Boolean = false,
    @SerialName("account_switching_allowed")
    val accountSwitchingAllowed: Boolean = false,
    @SerialName("security_center_allowed")
    val securityCenterAllowed: Boolean = false,
    @SerialName("forum_allowed")
    val forumAllowed: Boolean = false,
    @SerialName("share_button_allowed")
    val shareButtonAllowed: Boolean = false,
    @SerialName("is_share_to_twitter")
    val isShareToTwitter: Boolean = false,
    @SerialName("is_share_to_facebook")
    val isShareToFacebook: Boolean = false,
    @SerialName("is_share_to_vk")
    val isShareToVK: Boolean = false,
    @SerialName("email_registration_verify_allowed")
    val emailRegistrationVerifyAllowed: Boolean = false,
    @SerialName("login_page_logo")
    val loginPageLogo: String = "",
    @SerialName("game_style_background_url")
    val gameStyleBackgroundURL: String = "",
    @SerialName("share_url_for_twitter")
    val shareUrlForTwitter: String = "",
    @SerialName("share_url_for_facebook")
    val shareUrlForFacebook: String = "",
    @SerialName("share_url_for_vk")
    val shareUrlForVK: String = "",
    @SerialName("recommend_login_platform")
    val recommendLoginPlatform: RevealedPlatform? = null,
    @SerialName("password_level")
    val passwordLevel: PasswordLevel = PasswordLevel.LOW,
    @SerialName("anti_addiction_config")
    val antiAddictionConfig: AntiAddictionConfig = AntiAddictionConfig(),
    @SerialName("licence_show_config")
    val licenceShowConfig: LicenceShowConfig = LicenceShowConfig(),
    @SerialName("game_theme")
    val gameTheme: GameTheme = GameTheme(),
)

/**
 * How the licence is asked for; a yearsOld above zero adds an age confirmation for that age, and
 * each isMustConfirm flag adds a box for that agreement.
 */
@Serializable
class LicenceShowConfig(
    @SerialName("licence_show_type")
    val licenceShowType: LicenceShowType = LicenceShowType.SINGLE,
    @SerialName("years_old")
    val yearsOld: Int = 0,
    @SerialName("is_must_confirm_user_licence")
    val isMustConfirmUserLicence: Boolean = false,
    @SerialName("is_must_confirm_secure_licence")
    val isMustConfirmSecureLicence: Boolean = false,
)

/**
 * Text styles of the SDK screens in the game's look; colours are "#RRGGBB" strings.
 */
@Serializable
class GameTheme(
    val title: ThemeTitle = ThemeTitle(18f, ThemeColor("#333333", "#FFFFFF"), true),
    val headline: ThemeTitle = ThemeTitle(16f, ThemeColor("#333333", "#FFFFFF")),
    @SerialName("text_button")
    val textButton: ThemeTitle = ThemeTitle(14f, ThemeColor("#1A73E8", "#8AB4F8")),
)
