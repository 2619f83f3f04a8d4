/*
 * Wraps a value with a SUCCESS, ERROR or LOADING status; of the companion factories, only error
 * sets a message, and each keeps the data it is given.
 */
package com.midenia.xsqueezeit

data class Resource<out T>(val status: Status, val data: T?, val message: String?) {
    companion object {
        fun <T> success(data: T?): Resource<T> {
            return Resource(Status.SUCCESS, data, null)
        }

        fun <T> error(msg: String, data: T?): Resource<T> {
            return Resource(Status.ERROR, data, msg)
        }

        fun <T> loading(data: T?): Resource<T> {
            return Resource(Status.LOADING, data, null)
        }
    }
}
