/*
 * Queues Adjust events as strings in the engine's eventLogStorage under generated keys, and later
 * replays them to the game engine. saveEvent and saveRevenueEvent build an AdjustEvent and store
 * it. startEventLogConsumer takes the keys to replay and looks each event name up in the Adjust
 * token table. It then sends each one as revenue or as a normal event, deleting every key it
 * reads. Globals.thirdPartyTokens must be set before consuming; a flag stops a second consume from
 * starting while one is running.
 */
package com.rennono.gamekit.tracking

import com.rennono.gamekit.entities.emptyJsonElement
import com.rennono.gamekit.eventLogStorage
import com.rennono.gamekit.entities.toJsonElement
import com.rennono.gamekit.globals.Globals
import com.rennono.gamekit.logging.mdebug
import com.rennono.gamekit.logging.merror
import com.rennono.gamekit.mp.timestamp
import kotlinx.serialization.json.JsonElement

/**
 * Adjust 事件紀錄的暫存與消耗
 */
internal class AdjustService {
    /**
     * Appended to each key so events saved with the same timestamp still get distinct keys.
     */
    private var eventLogCurrentIndex: Int = 0

    /**
     * Set before the loop and cleared after it, so a call made while consuming returns without
     * touching storage.
     */
    private var inConsumerProcessing = false
    /**
     * Adjust 事件記錄消耗式登錄
     *
     * @param keyList 待消耗資料的預存 Key 清單
     */
    fun startEventLogConsumer(keyList: List<String>) {
        if (inConsumerProcessing) {
            mdebug("[adjust-log-consumer] event post loop not finished")
            return
        }

        // This check returns before the flag is set, so the stored events stay in place and can be
        // replayed later with the same keys.
        if (Globals.thirdPartyTokens == null) {
            mdebug("[adjust-log-consumer] Historical data not found")
            return
        }

        inConsumerProcessing = true

        // Without an engine or storage the loop is skipped, but the flag is still cleared below.
        Globals.gameEngine?.eventLogStorage?.let { storage ->
            for (key in keyList) {
                val data = AdjustEvent.computeTimeShift(storage.get(key))

                mdebug("[GameKit][AdjustService] log event consumer=adjust event info=$data")

                // Events with no token in the table are not sent, yet their keys are still removed
                // below, so they are dropped.
                if (Globals.thirdPartyTokens!!.adjust.containsKey(data.event)) {
                    val token = Globals.thirdPartyTokens!!.adjust[data.event]
                    if (token != null) {
                        if (data.type == AdjustEventType.REVENUE) {
                            mdebug("[GameKit][AdjustService] log event consumer=adjust event=${data.event} token=$token item.type=${data.type} -> ${AdjustEventType.REVENUE}")

                            // A price like "4.99" is sent as 4.99; a non-numeric price is only
                            // logged as an error, and the entry is still removed.
                            try {
                                Globals.gameEngine!!.adjustLogRevenue(
                                    token,
                                    data.price.toDouble(),
                                    data.currency,
                                    data.orderId
                                )
                            } catch (nfe: NumberFormatException) {
                                merror("[GameKit][AdjustService] log event consumer=adjust event=${data.event} token=$token , price is not number format")
                            }

                        } else {
                            mdebug("[GameKit][AdjustService] log event consumer=adjust event=${data.event} token=$token item.type=${data.type} -> ${AdjustEventType.NORMAL}")
                            Globals.gameEngine!!.adjustLogEvent(
                                adjustToken = token,
                                params = AdjustEvent.parse(data.params)
                            )
                        }
                    }
                }

                // Removal happens for every key read, whether or not it was sent.
                storage.remove(key)
            }
        }

        mdebug("[AdjustService] log event consume finish")

        inConsumerProcessing = false
    }

    /**
     * 儲存 Adjust 事件紀錄
     *
     * @param eventName 事件名稱
     * @param params 事件參數
     */
    fun saveEvent(eventName: String, params: Map<String, Any>?) {
        // Null or empty params are stored as emptyJsonElement rather than an empty map conversion.
        val paramsJsonElement: JsonElement = if (params.isNullOrEmpty()) emptyJsonElement else params.toJsonElement()
        save(AdjustEvent(event = eventName, params = paramsJsonElement))
    }

    /**
     * 儲存 Adjust 事件紀錄
     *
     * @param eventName 事件名稱
     * @param price 價格
     * @param currency 幣別
     * @param orderId 交易編號
     */
    fun saveRevenueEvent(eventName: String, price: String, currency: String, orderId: String) {
        val data = AdjustEvent(event = eventName, type = AdjustEventType.REVENUE)
        data.price = price
        data.currency = currency
        data.orderId = orderId
        save(data)
    }

    // 取得 Adjust 事件紀錄的儲存鍵
    private fun getEventLogPersistentKey(): String {
        // The counter is incremented before use, so the first key ends in "_1". When it reaches
        // Int.MAX_VALUE it becomes 0, and that key ends in "_0".
        eventLogCurrentIndex++
        if (eventLogCurrentIndex == Int.MAX_VALUE) {
            eventLogCurrentIndex = 0
        }
        return "adjust_event_log_${timestamp}_${eventLogCurrentIndex}"
    }

    // Adjust 事件儲存
    private fun save(data: AdjustEvent) {
        val key = getEventLogPersistentKey()
        val jsonData = data.toString()

        // With no engine or storage the event is not stored, but it is still printed below.
        Globals.gameEngine?.eventLogStorage?.set(key, jsonData)

        val msg = "[GameKit][AdjustService-save] event=${data.event}, key=$key, data=$jsonData"
        println(msg)
    }
}
