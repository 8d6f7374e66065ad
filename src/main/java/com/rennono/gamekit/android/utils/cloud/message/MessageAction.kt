/*
 * Lists the actions a request can name. actionName is the string put into each sent message, and
 * it is compared with a reply's action when matching the reply to its pending request.
 */
package com.rennono.gamekit.android.utils.cloud.message

enum class MessageAction(val actionName: String) {
    
    GOOGLE_PAY_GET_PRODUCTS_INFO("google_pay_get_products_info"),
    
    GOOGLE_PAY("google_pay"),
    
    GOOGLE_PAY_ACKNOWLEDGE("google_pay_acknowledge"),
    
    GOOGLE_PAY_CONSUME("google_pay_consume"),
    
    GOOGLE_LOGIN("google_login"),
    
    FACEBOOK_LOGIN("facebook_login"),
    
    FACEBOOK_SHARE("facebook_share"),
    
    SHOW_GOOGLE_PLAY_APP_DETAIL("show_google_pay_app_detail"),
    
    SHOW_GOOGLE_PLAY_APP_REVIEW("show_google_pay_app_review"),
    
    GOOGLE_PAY_FINISH("google_pay_finish"),
    
    GET_MICRO_DEVICE_INFO("get_micro_device_info"),
    
}
