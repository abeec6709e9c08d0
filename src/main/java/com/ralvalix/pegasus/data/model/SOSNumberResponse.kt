/*
 * Empty class with no fields or members; it serves only as a type.
 */
package com.ralvalix.pegasus.data.model

class SOSNumberResponse
