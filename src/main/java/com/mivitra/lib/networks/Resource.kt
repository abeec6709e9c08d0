package com.mivitra.lib.networks

/** The outcome of a data request, holding its data. */
class Resource<out T>(val data: T?) {
    companion object {
        fun <T> success(data: T?): Resource<T> = Resource(data)
    }
}
