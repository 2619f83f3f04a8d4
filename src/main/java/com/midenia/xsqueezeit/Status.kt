/*
 * Three-state outcome marker: success, error, or still loading.
 */
package com.midenia.xsqueezeit

enum class Status {
    SUCCESS,
    ERROR,
    LOADING
}
