package com.rennono.gamekit.tracking

class EventParamCollection(private val trackingKit: TrackingKit) {
    /**
     * This returns the backing map itself, so it reflects later changes.
     */
    val all : Map<String, String>
        get() = paramCollection

    internal val paramCollection: MutableMap<String, String> = LinkedHashMap()

    /**
     * 額外事件參數加入
     *
     * @param key 參數鍵
     * @param value 參數值
     * @return Unit
     */
    fun add(key: String, value: String) = set(key, value)

    /**
     * 額外事件參數加入
     *
     * @param key 參數鍵
     * @param value 參數值
     * @return Unit
     */
    operator fun set(key: String, value: String) {
        // Every set logs a sandbox event before storing. An existing key is overwritten in place,
        // and LinkedHashMap keeps its first insertion position.
        this.trackingKit.logSandboxEvent(TrackingEventName.SANDBOX_SET_REPORT_COMMON_PARAMETERS,mapOf(key to value))
        paramCollection[key] = value
    }

    /**
     * 取得額外事件參數
     *
     * @param key 參數鍵
     * @return 參數值，不存在時為空字串
     */
    operator fun get(key: String): String {
        // A missing key and a stored empty string both return "".
        return paramCollection[key] ?: ""

    }

    /**
     * 移除指定參數鍵
     *
     * @param key 參數鍵
     * @return Unit
     */
    fun remove(key: String){
        // Removal logs no sandbox event, unlike set.
        paramCollection.remove(key)
    }

    /**
     * 移除所有額外事件參數
     */
    fun removeAll() {
        this.paramCollection.clear()
    }
}
