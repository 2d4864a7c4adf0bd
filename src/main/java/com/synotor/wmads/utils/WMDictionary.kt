/*
 * Wraps a HashMap as a key-value store that ignores null keys; the companion builds one from
 * parallel key and value lists, paired by index.
 */
package com.synotor.wmads.utils

class WMDictionary {

    internal var _map = HashMap<Any, Any>()

    fun addObjectForKey(value: Any, key: Any?) {
        if (key == null) return

        _map[key] = value
    }

    fun removeKey(key: Any?) {
        if (key == null) return

        _map.remove(key)
    }

    fun getObjectForKey(key: Any?): Any? {
        return if (key != null && _map.containsKey(key)) {
            _map[key]
        } else null
    }

    companion object {

        /**
         * Yields an empty dictionary if either list is null or their sizes differ; a repeated key
         * keeps its later value, e.g. keys [a, a] with values [1, 2] gives a to 2.
         */
        fun initWithKeysAndValues(keys: List<Any>?, values: List<Any>?): WMDictionary {
            val dictionary = WMDictionary()

            if (keys != null && values != null) {
                if (keys.size == values.size) {
                    var i = 0
                    for (item in keys) {
                        dictionary._map[item] = values[i]
                        i++
                    }
                }
            }

            return dictionary
        }

        fun initWithKeysAndValues(keys: Array<Any>, values: Array<Any>): WMDictionary {
            return initWithKeysAndValues(keys.toList(), values.toList())
        }
    }

}
