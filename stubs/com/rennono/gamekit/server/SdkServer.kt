/*
 * Stand-in for the SDK's own account, payment and web server (a game's server, another program).
 * Plain JDK HttpServer on the loopback address, all state in memory, no canned answers.
 * It also stands in for the mail and SMS gateway: each verification code it "sends" is printed.
 *
 * Protocol: POST <path> with a JSON object, answer {"code": Int, "message": String, "data": ...};
 * code 0 is success, the other codes are listed in Code below. GET /page/<name> serves plain HTML.
 * POST /admin {"op": ...} changes the state the way an operator would (block a device, flag an
 * account, expire a token, change the game config) and reads an order back.
 *
 * Run alone: java -cp <classes and kotlin jars> com.rennono.gamekit.server.SdkServer <port>
 */
package com.rennono.gamekit.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.Executors

object Code {
    const val OK = 0
    const val BAD_REQUEST = 400
    const val DEVICE_BLOCKED = 1001
    const val IP_BLOCKED = 1002
    const val PLAYER_BLOCKED = 1003
    const val USER_NOT_EXIST = 1101
    const val CREDENTIAL_MISMATCH = 1102
    const val CODE_INVALID = 1103
    const val USER_EXISTS = 1104
    const val DELETION_PENDING = 1201
    const val NOT_ACTIVATED = 1202
    const val AGREEMENT_REQUIRED = 1203
    const val ID_ALREADY_VERIFIED = 1301
    const val TOKEN_EXPIRED = 2001
    const val PAYMENT_BLOCKED = 3101
    const val ORDER_FORBIDDEN = 3102
    const val REPAYMENT_OWED = 3103
    const val MINIMUM_AGE = 4002
    const val SINGLE_LIMIT = 4003
    const val WILL_REACH_LIMIT = 4004
    const val REACHED_LIMIT = 4005
    const val NO_REAL_NAME = 4006
    const val ORDER_NOT_FOUND = 3001
    const val ORDER_NOT_VERIFIED = 3002
}

class SdkServer(private val port: Int) {
    class Fail(val code: Int, message: String, val data: JsonElement = JsonNull) : Exception(message)

    class Account(val playerId: String, val uuid: String) {
        var deviceId = ""
        var email = ""
        var phone = ""
        var password = ""
        val platforms = linkedMapOf<String, String>()
        var blocked = false
        var deletionApplyTime = 0L
        var activated = true
        var realNameRequired = false
        var realName = ""
        var idNumber = ""
        var antiAddiction = ""
        var antiAddictionWarning = ""
        var logins = 0
        var news = 0
        var pushToken = ""
        val roles = linkedMapOf<String, JsonObject>()
        val rewards = mutableSetOf<String>()
        var paymentBlocked = false
        var repaymentOwed = false
        var spent = 0.0
    }

    class Order(val orderId: String, val playerId: String, val pkg: Map<*, *>, val roleId: String, val channel: String = "google") {
        var status = "created"
        var channelOrderId = ""
    }

    private val accounts = mutableListOf<Account>()
    private val sessions = mutableMapOf<String, Pair<String, Long>>()
    private val codes = mutableMapOf<String, String>()
    private val blockedDevices = mutableSetOf<String>()
    private val blockedIps = mutableSetOf<String>()
    private val agreedDevices = mutableSetOf<String>()
    private val orders = linkedMapOf<String, Order>()
    private val events = mutableListOf<JsonElement>()
    private var seq = 1000
    private val config = linkedMapOf<String, Any?>(
        "is_survey_allowed" to true, "support_allowed" to true, "appsflyer_allowed" to true,
        "screenshot_share_allowed" to false, "og_button_allowed" to true, "ktplay_allowed" to false,
        "plug_allowed" to false, "admob_ad_allowed" to false, "email_allowed" to true, "mobile_allowed" to true,
        "apple_allowed" to false, "gamecenter_allowed" to false, "google_allowed" to true, "qooapp_allowed" to false,
        "facebook_allowed" to true, "line_allowed" to false, "vk_allowed" to false, "twitter_allowed" to false,
        "account_switching_allowed" to true, "login_page_logo" to "", "game_style_background_url" to "",
        "recommend_login_platform" to null,
        "anti_addiction_config" to mapOf("identified_user_rules" to listOf(mapOf("min_age" to 0, "max_age" to 18))),
        "tokens" to mapOf("adjust" to mapOf("sdk_login" to "adj_login", "sdk_revenue" to "adj_revenue"), "admob" to emptyMap<String, String>()),
        "agreementRequired" to false, "tokenTtl" to 7 * 86400, "configDelayMillis" to 0,
        "packages" to listOf(
            mapOf("product_id" to "gem_60", "pay_price" to "0.99", "pay_currency" to "USD", "type" to "PACKAGE", "channel" to mapOf("code" to "google", "name" to "Google Play")),
            mapOf("product_id" to "gem_300", "pay_price" to "4.99", "pay_currency" to "USD", "type" to "PACKAGE", "channel" to mapOf("code" to "google", "name" to "Google Play")),
        ),
        "channels" to listOf(mapOf("code" to "google", "name" to "Google Play"), mapOf("code" to "mockpay", "name" to "Web payment")),
        "surveys" to listOf("s1"),
    )
    private var server: HttpServer? = null

    fun start(): SdkServer {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        s.executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "sdk-server").apply { isDaemon = true } }
        s.createContext("/") { ex -> handle(ex) }
        s.start()
        server = s
        println("[sdk-server] listening on http://127.0.0.1:${s.address.port}")
        return this
    }

    val boundPort: Int get() = server!!.address.port

    fun stop() = server?.stop(0)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val (status, type, text) = try {
            if (path.startsWith("/page/")) {
                val form = params(ex.requestBody.readBytes().decodeToString())
                val html = synchronized(this) { page(path.removePrefix("/page/"), params(ex.requestURI.rawQuery.orEmpty()), form, ex.requestURI.toString()) }
                Triple(200, "text/html; charset=utf-8", html)
            } else {
                val raw = ex.requestBody.readBytes().decodeToString()
                val body = if (raw.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(raw).jsonObject
                val ip = ex.remoteAddress.address.hostAddress
                // The delay is read while waiting, so an operator can shorten it (0 answers at once).
                val asked = System.currentTimeMillis()
                while (path == "/config" && System.currentTimeMillis() - asked < (config["configDelayMillis"] as Number).toLong()) Thread.sleep(20)
                val data = synchronized(this) { route(path, body, ip) }
                Triple(200, "application/json", answer(Code.OK, "ok", data))
            }
        } catch (f: Fail) {
            Triple(200, "application/json", answer(f.code, f.message.orEmpty(), f.data))
        } catch (e: Exception) {
            Triple(400, "application/json", answer(Code.BAD_REQUEST, e.toString(), JsonNull))
        }
        val bytes = text.toByteArray()
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun answer(code: Int, message: String, data: JsonElement) =
        JsonObject(mapOf("code" to JsonPrimitive(code), "message" to JsonPrimitive(message), "data" to data)).toString()

    private fun route(path: String, b: JsonObject, ip: String): JsonElement = when (path) {
        "/config" -> toJson(config.filterKeys { it !in setOf("packages", "channels", "surveys", "configDelayMillis") })
        "/code/send" -> {
            val target = b.str("target")
            val code = (100000 + (Math.random() * 900000).toInt()).toString()
            codes[target] = code
            println("[sdk-server] verification code for $target: $code")
            toJson(mapOf("sent" to true))
        }
        "/login" -> login(b, ip)
        "/session" -> loginAnswer(sessionAccount(b.str("player_token"), allowInactive = true), b.str("device_id"), b.str("player_token"))
        "/agreement/accept" -> { agreedDevices += b.str("device_id"); toJson(mapOf("accepted" to true)) }
        "/account/activate" -> {
            val acc = sessionAccount(b.str("player_token"), allowInactive = true)
            acc.activated = true
            toJson(mapOf("activated" to true))
        }
        "/account/revoke_deletion" -> {
            val acc = sessionAccount(b.str("player_token"), allowInactive = true)
            acc.deletionApplyTime = 0
            toJson(mapOf("revoked" to true))
        }
        "/account/platforms" -> toJson(player(b).let { a ->
            listOfNotNull(
                if (a.deviceId.isNotEmpty()) mapOf("platform" to "DEVICE", "uuid" to a.uuid, "nickname" to "") else null,
                if (a.email.isNotEmpty()) mapOf("platform" to "EMAIL", "uuid" to a.uuid, "nickname" to a.email) else null,
                if (a.phone.isNotEmpty()) mapOf("platform" to "PHONE", "uuid" to a.uuid, "nickname" to a.phone) else null,
            ) + a.platforms.map { (k, v) -> mapOf("platform" to k, "uuid" to v, "nickname" to "") } +
                // The other platforms the game offers, not linked yet: an empty uuid.
                listOf("EMAIL" to a.email, "PHONE" to a.phone).filter { it.second.isEmpty() }.map { it.first }
                    .plus(listOf("FACEBOOK", "GOOGLE", "TWITTER", "VK", "LINE", "QOOAPP").filter { it !in a.platforms })
                    .filter { config[if (it == "PHONE") "mobile_allowed" else it.lowercase() + "_allowed"] == true }
                    .map { mapOf("platform" to it, "uuid" to "", "nickname" to "") }
        })
        "/account/connect" -> {
            val acc = player(b)
            val c = b["credentials"]!!.jsonObject
            val platform = b.str("platform")
            // A code binds the email or phone it was sent to; the lookup must not sign in with it.
            val target = c.str("phone").ifEmpty { c.str("email") }
            val taken = if (platform == "PHONE" || platform == "VERIFICATION_CODE") accounts.any { target.isNotEmpty() && (it.phone == target || it.email == target) }
                else findByCredentials(platform, c, "") != null
            if (taken) throw Fail(Code.USER_EXISTS, "already bound to another player")
            when (platform) {
                "EMAIL", "REGISTRATION", "PASSWORD" -> { acc.email = c.str("email"); acc.password = c.str("password") }
                "PHONE", "VERIFICATION_CODE" -> { checkCode(target, c.str("verificationCode")); if ('@' in target) acc.email = target else acc.phone = target }
                else -> acc.platforms[platform] = c.str("token")
            }
            playerJson(acc, b.str("player_token"))
        }
        "/account/password" -> {
            val acc = player(b)
            if (acc.password != b.str("old_password")) throw Fail(Code.CREDENTIAL_MISMATCH, "wrong password")
            acc.password = b.str("new_password")
            toJson(mapOf("changed" to true))
        }
        "/account/set_password" -> {
            val acc = player(b)
            val target = if (b["by_phone"]?.jsonPrimitive?.booleanOrNull == true) acc.phone else acc.email
            // After a sign-in by code the SDK sends that same code once more to set the password.
            if (b.str("code").isNotEmpty() && signInCodes[target] == b.str("code")) signInCodes.remove(target) else checkCode(target, b.str("code"))
            acc.password = b.str("password")
            toJson(mapOf("changed" to true))
        }
        "/account/realname" -> {
            val acc = player(b)
            val id = b.str("id_number")
            if (accounts.any { it !== acc && it.idNumber == id }) throw Fail(Code.ID_ALREADY_VERIFIED, "id number already verified")
            acc.realName = b.str("name"); acc.idNumber = id; acc.realNameRequired = false
            antiAddiction(acc)
        }
        "/account/subscribe" -> { player(b).pushToken = b.str("device_token"); toJson(mapOf("subscribed" to true)) }
        "/friends" -> {
            val me = player(b)
            val platform = b.str("platform")
            JsonArray(accounts.filter { it !== me && it.platforms[platform] != null }.map { toJson(mapOf("id" to it.platforms[platform], "name" to it.playerId)) })
        }
        "/ktplay/reward" -> toJson(mapOf("granted" to player(b).rewards.add(b.str("message_id"))))
        "/news" -> toJson(mapOf("count" to player(b).news))
        "/roles/list" -> JsonArray(player(b).roles.values.toList())
        "/roles/save" -> { val r = b["role"]!!.jsonObject; player(b).roles[r.str("role_id")] = r; r }
        "/survey/list" -> toJson(mapOf("surveys" to config["surveys"]))
        "/payment/packages" -> { player(b); toJson(mapOf("packages" to config["packages"], "countries" to emptyList<Any>(), "channels" to config["channels"])) }
        "/payment/order" -> {
            val acc = player(b)
            val pkg = (config["packages"] as List<*>).map { it as Map<*, *> }.firstOrNull { it["product_id"] == b.str("productId") }
                ?: throw Fail(Code.ORDER_NOT_FOUND, "unknown product ${b.str("productId")}")
            checkPayment(acc, pkg["pay_price"].toString().toDouble())
            val order = Order("o${++seq}", acc.playerId, pkg, b.str("role_id"), b.str("channel").ifEmpty { "google" })
            orders[order.orderId] = order
            orderJson(order)
        }
        "/payment/verify" -> {
            val acc = player(b)
            val order = order(acc, b.str("orderId"))
            // A web order settled on the pay page (the payment's webhook) needs no store receipt.
            if (b.str("channelToken").isEmpty() && order.status != "settled") throw Fail(Code.ORDER_NOT_VERIFIED, "no store receipt")
            val price = order.pkg["pay_price"].toString().toDouble()
            val before = acc.spent
            if (order.status == "created" || order.status == "settled") {
                acc.spent += price
                order.status = if (config["holdDelivery"] == true) "paid" else "delivered"
            }
            order.channelOrderId = b.str("channelOrderId")
            JsonObject(orderJson(order).jsonObject + mapOf("before_purchased_total" to JsonPrimitive(before), "current_order_price" to JsonPrimitive(price)))
        }
        "/payment/delivery" -> orderJson(order(player(b), b.str("orderId")))
        "/payment/history" -> player(b).let { a -> JsonArray(orders.values.filter { it.playerId == a.playerId }.map { orderJson(it) }) }
        "/mdata/events" -> { events += b["events"]!!; toJson(mapOf("stored" to events.size)) }
        "/admin" -> admin(b)
        else -> throw Fail(Code.BAD_REQUEST, "no such path $path")
    }

    private fun login(b: JsonObject, ip: String): JsonElement {
        val device = b.str("device_id")
        val platform = b.str("platform")
        val c = b["credentials"]?.jsonObject ?: JsonObject(emptyMap())
        if (device in blockedDevices) throw Fail(Code.DEVICE_BLOCKED, "device blocked", toJson(mapOf("exp_token" to feedbackToken())))
        if (ip in blockedIps) throw Fail(Code.IP_BLOCKED, "ip blocked", toJson(mapOf("exp_token" to feedbackToken())))
        if (config["agreementRequired"] == true && device !in agreedDevices) throw Fail(Code.AGREEMENT_REQUIRED, "agreement not confirmed")
        val acc = when (platform) {
            "REGISTRATION" -> {
                val email = c.str("email")
                if (c.str("verificationCode").isNotEmpty()) checkCode(email, c.str("verificationCode"))
                if (accounts.any { it.email == email }) throw Fail(Code.USER_EXISTS, "account exists")
                newAccount().also { it.email = email; it.password = c.str("password") }
            }
            else -> findByCredentials(platform, c, device)
                ?: if (platform in setOf("PASSWORD", "VERIFICATION_CODE", "EMAIL", "PHONE")) throw Fail(Code.USER_NOT_EXIST, "no such account")
                else newAccount().also { if (platform == "DEVICE") it.deviceId = device else it.platforms[platform] = c.str("token") }
        }
        // The SDK signs in by email code as PASSWORD with the code in place of a password.
        if (platform == "PASSWORD" && c.str("verificationCode").isNotEmpty()) checkCode(acc.email, c.str("verificationCode"))
        else if (platform == "PASSWORD" && (acc.password.isEmpty() || acc.password != c.str("password"))) throw Fail(Code.CREDENTIAL_MISMATCH, "wrong password")
        return loginAnswer(acc, device, null)
    }

    private fun loginAnswer(acc: Account, device: String, session: String?): JsonElement {
        val fresh = session == null
        if (acc.blocked) throw Fail(Code.PLAYER_BLOCKED, "player blocked", toJson(mapOf("exp_token" to feedbackToken())))
        val token = session ?: newSession(acc)
        if (acc.deletionApplyTime > 0) throw Fail(Code.DELETION_PENDING, "account deletion pending", toJson(mapOf(
            "player_token" to token,
            "deregister" to mapOf("status" to true, "apply_deregister_time" to acc.deletionApplyTime, "should_repay" to false, "should_unsubscribe" to false),
        )))
        if (!acc.activated) throw Fail(Code.NOT_ACTIVATED, "account not activated", toJson(mapOf("player_token" to token)))
        if (fresh) acc.logins++
        val deviceOnly = acc.deviceId == device && acc.email.isEmpty() && acc.phone.isEmpty() && acc.platforms.isEmpty()
        return JsonObject(playerJson(acc, token) + mapOf(
            "real_name_required" to JsonPrimitive(acc.realNameRequired),
            "anti_addiction_message" to JsonPrimitive(acc.antiAddiction),
            "anti_addiction_warning" to JsonPrimitive(acc.antiAddictionWarning),
            "connect_notice" to JsonPrimitive(fresh && deviceOnly && acc.logins % 3 == 0),
        ))
    }

    private fun findByCredentials(platform: String, c: JsonObject, device: String): Account? = when (platform) {
        "DEVICE" -> accounts.firstOrNull { it.deviceId.isNotEmpty() && it.deviceId == device }
        "PASSWORD", "EMAIL", "REGISTRATION" -> if (c.str("email").isNotEmpty()) accounts.firstOrNull { it.email == c.str("email") }
            else accounts.firstOrNull { it.phone.isNotEmpty() && it.phone == c.str("phone") }
        "VERIFICATION_CODE", "PHONE" -> {
            val target = c.str("phone").ifEmpty { c.str("email") }
            checkCode(target, c.str("verificationCode"))
            accounts.firstOrNull { it.phone == target || it.email == target }
                ?: newAccount().also { if ('@' in target) it.email = target else it.phone = target }
        }
        else -> accounts.firstOrNull { it.platforms[platform] == c.str("token") && c.str("token").isNotEmpty() }
    }

    /** Payment limits: operator flags first, then, when the game turns them on, the minors' limits by age. */
    private fun checkPayment(acc: Account, price: Double) {
        if (acc.paymentBlocked) throw Fail(Code.PAYMENT_BLOCKED, "payment blocked")
        if (config["orderForbidden"] == true) throw Fail(Code.ORDER_FORBIDDEN, "orders are closed")
        if (acc.repaymentOwed) throw Fail(Code.REPAYMENT_OWED, "repayment owed")
        if (config["paymentAntiAddiction"] != true) return
        if (acc.idNumber.isEmpty()) throw Fail(Code.NO_REAL_NAME, "real name required")
        val age = age(acc)
        if (age < 8) throw Fail(Code.MINIMUM_AGE, "too young to pay")
        if (age >= 18) return
        val (single, month) = if (age < 16) 50.0 to 200.0 else 100.0 to 400.0
        if (price > single) throw Fail(Code.SINGLE_LIMIT, "over the single payment limit")
        if (acc.spent >= month) throw Fail(Code.REACHED_LIMIT, "monthly limit reached")
        if (acc.spent + price > month) throw Fail(Code.WILL_REACH_LIMIT, "over the monthly limit", toJson(mapOf("available_amount" to (month - acc.spent).toString())))
    }

    private fun age(acc: Account) = if (acc.idNumber.length == 18) java.time.Year.now().value - acc.idNumber.substring(6, 10).toInt() else 0

    private fun checkCode(target: String, code: String) {
        if (code.isEmpty() || codes[target] != code) throw Fail(Code.CODE_INVALID, "verification code invalid")
        codes.remove(target)
        signInCodes[target] = code
    }

    private val signInCodes = hashMapOf<String, String>()

    private fun newAccount() = Account("p${++seq}", UUID.randomUUID().toString()).also { accounts += it }

    private fun newSession(acc: Account): String {
        val token = UUID.randomUUID().toString()
        sessions[token] = acc.playerId to System.currentTimeMillis() / 1000 + (config["tokenTtl"] as Number).toLong()
        return token
    }

    private fun feedbackToken() = UUID.randomUUID().toString().take(8)

    private fun sessionAccount(token: String, allowInactive: Boolean = false): Account {
        val (id, exp) = sessions[token] ?: throw Fail(Code.TOKEN_EXPIRED, "unknown token")
        if (exp <= System.currentTimeMillis() / 1000) throw Fail(Code.TOKEN_EXPIRED, "token expired")
        val acc = accounts.first { it.playerId == id }
        if (!allowInactive && (acc.blocked || !acc.activated || acc.deletionApplyTime > 0)) throw Fail(Code.TOKEN_EXPIRED, "session closed")
        return acc
    }

    private fun player(b: JsonObject) = sessionAccount(b.str("player_token"))

    private fun order(acc: Account, id: String) = orders[id]?.takeIf { it.playerId == acc.playerId } ?: throw Fail(Code.ORDER_NOT_FOUND, "no order $id")

    private fun playerJson(acc: Account, token: String) = JsonObject(mapOf(
        "player_id" to JsonPrimitive(acc.playerId),
        "uuid" to JsonPrimitive(acc.uuid),
        "email" to JsonPrimitive(acc.email),
        "phone" to JsonPrimitive(acc.phone),
        "should_set_password" to JsonPrimitive(acc.password.isEmpty() && (acc.email.isNotEmpty() || acc.phone.isNotEmpty())),
        "enable_reset_password" to JsonPrimitive(acc.email.isNotEmpty() || acc.phone.isNotEmpty()),
        "player_token" to JsonPrimitive(token),
        "token_exp" to JsonPrimitive(sessions[token]!!.second),
        "anti_addiction" to antiAddiction(acc),
    ))

    /** Age comes from the birth date inside an 18-digit id number; 0 when unverified. */
    private fun antiAddiction(acc: Account): JsonElement {
        val age = age(acc)
        return toJson(mapOf("age" to age, "social_identified" to acc.idNumber.isNotEmpty(),
            "restriction_rule_type" to if (age in 1..17) "FORBIDDEN_GAME_TIME" else "NONE",
            "left_active_time_duration" to if (age in 1..17) 0 else 86400))
    }

    private fun orderJson(o: Order) = toJson(mapOf("order_id" to o.orderId, "product_id" to o.pkg["product_id"], "payment_package" to o.pkg,
        "amount" to o.pkg["pay_price"], "currency" to o.pkg["pay_currency"], "channel_type" to o.channel.uppercase(), "status" to o.status,
        "channel_order_id" to o.channelOrderId, "role_id" to o.roleId))

    private fun admin(b: JsonObject): JsonElement {
        val acc by lazy { accounts.first { it.playerId == b.str("player_id") } }
        when (b.str("op")) {
            "block_device" -> blockedDevices += b.str("device_id")
            "block_ip" -> blockedIps += b.str("ip")
            "unblock" -> { blockedDevices.clear(); blockedIps.clear(); accounts.forEach { it.blocked = false } }
            "block_player" -> acc.blocked = true
            "block_payment" -> acc.paymentBlocked = true
            "owe_repayment" -> acc.repaymentOwed = true
            "request_deletion" -> acc.deletionApplyTime = System.currentTimeMillis() / 1000
            "deactivate" -> acc.activated = false
            "require_real_name" -> acc.realNameRequired = true
            "anti_addiction" -> acc.antiAddiction = b.str("message")
            "anti_addiction_warning" -> acc.antiAddictionWarning = b.str("message")
            "add_news" -> acc.news++
            "expire_tokens" -> sessions.replaceAll { _, v -> v.first to 0L }
            "set_config" -> config[b.str("key")] = b["value"]!!.jsonPrimitive.let { it.booleanOrNull ?: it.contentOrNull?.toLongOrNull() ?: it.contentOrNull }
            "order" -> return orderJson(orders[b.str("order_id")] ?: throw Fail(Code.ORDER_NOT_FOUND, "no order"))
            "events" -> return JsonArray(events.toList())
            else -> throw Fail(Code.BAD_REQUEST, "unknown op")
        }
        return toJson(mapOf("done" to true))
    }

    private fun params(text: String): Map<String, String> = text.split('&').filter { '=' in it }.associate {
        val (k, v) = it.split('=', limit = 2)
        java.net.URLDecoder.decode(k, "UTF-8") to java.net.URLDecoder.decode(v, "UTF-8")
    }

    private fun esc(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")

    /**
     * The web pages. Account pages show the account of the player_token they carry; a form posted
     * back to the same address acts on it (deletion request, web payment, feedback).
     */
    private fun page(name: String, q: Map<String, String>, form: Map<String, String>, self: String): String {
        val acc = sessions[q["player_token"].orEmpty()]?.let { (id, _) -> accounts.firstOrNull { it.playerId == id } }
        fun button(label: String) = "<form method=\"post\" action=\"${esc(self)}\"><input type=\"hidden\" name=\"go\" value=\"1\">" +
            "<button type=\"submit\">$label</button></form>"
        val posted = form.isNotEmpty()
        val (title, body) = when (name) {
            "customer_service" -> "Customer service" to "<p>Write to us through the feedback page.</p>"
            "feedback" -> "Feedback" to if (posted) {
                println("[sdk-server] feedback (${q["type"]}, ${acc?.playerId ?: "guest"}): ${form["text"]}")
                "<p>Thank you.</p>"
            } else "<p>Type: ${esc(q["type"].orEmpty())}</p><form method=\"post\" action=\"${esc(self)}\"><textarea name=\"text\"></textarea><button type=\"submit\">Send</button></form>"
            "survey" -> "Survey" to "<p>Surveys: ${esc((config["surveys"] as List<*>).joinToString())}</p>"
            "repayment" -> "Repayment" to if (acc != null && posted) { acc.repaymentOwed = false; "<p>Repaid.</p>" }
                else if (acc?.repaymentOwed == true) button("Repay now") else "<p>Nothing to repay.</p>"
            "account_info" -> "Account information" to if (acc == null) "<p>Not signed in.</p>" else
                "<ul><li>Player: ${acc.playerId}</li><li>Email: ${esc(acc.email)}</li><li>Phone: ${esc(acc.phone)}</li>" +
                    "<li>Linked: ${esc(acc.platforms.keys.joinToString())}</li></ul>"
            "account_deletion" -> "Account deletion" to when {
                acc == null -> "<p>Not signed in.</p>"
                posted -> { acc.deletionApplyTime = System.currentTimeMillis() / 1000; "<p>Deletion requested.</p>" }
                acc.deletionApplyTime > 0 -> "<p>Deletion pending.</p>"
                else -> button("Delete my account")
            }
            "forgot_password" -> "Reset your password" to "<p>Ask for a verification code on the login page, then set a new password.</p>"
            "pay" -> "Web payment" to run {
                val order = orders[q["order_id"].orEmpty()]?.takeIf { it.playerId == acc?.playerId }
                when {
                    order == null -> "<p>No such order.</p>"
                    posted && order.status == "created" -> { order.status = "settled"; "<p>Paid.</p>" }
                    order.status == "created" -> "<p>${esc(order.pkg["product_id"].toString())}: ${order.pkg["pay_price"]} ${order.pkg["pay_currency"]}</p>" + button("Pay")
                    else -> "<p>Order ${order.orderId}: ${order.status}</p>"
                }
            }
            "terms", "privacy" -> "Agreement: $name" to "<p>The $name of ${esc(q["game_code"].orEmpty())}.</p>"
            else -> throw Fail(Code.BAD_REQUEST, "no page $name")
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>$title</title></head><body><h1>$title</h1>$body</body></html>"
    }

    companion object {
        private fun JsonObject.str(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull.orEmpty()

        fun toJson(v: Any?): JsonElement = when (v) {
            null -> JsonNull
            is JsonElement -> v
            is Boolean -> JsonPrimitive(v)
            is Number -> JsonPrimitive(v)
            is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to toJson(it.value) })
            is List<*> -> JsonArray(v.map { toJson(it) })
            else -> JsonPrimitive(v.toString())
        }

        @JvmStatic
        fun main(args: Array<String>) {
            SdkServer(args.firstOrNull()?.toInt() ?: 8090).start()
            Thread.currentThread().join()
        }
    }
}
