/*
 * Declares an empty class; it has no fields to fill.
 */
package com.ralvalix.pegasus.data.network.response

class FlatRateResponse
