package com.rennono.gamekit.logging

/**
 * One stack frame as the logging code reports it.
 */
class TraceElement {
    var caller: String = ""
    var fileName: String = ""
    var lineNumber: String = ""
}
