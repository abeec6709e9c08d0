package com.mivitra.mapprovider.model

/** A map server refusal; code 1 means the map token is no longer accepted. */
class MapError(val code: Int, val message: String?)
