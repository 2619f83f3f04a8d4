/*
 * A slim.request envelope without a result. The short constructor fixes the method and sets id 1.
 */
package com.midenia.xsqueezeit.models

data class ServerResponse(val method: String, val id: Int, var params: List<Any>)
{
    constructor(params: List<Any>) : this("slim.request", 1, params)
}
