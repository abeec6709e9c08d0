package com.ralvalix.pegasus.data.model

/** Bus event: the passenger's personal info changed. */
class PersonalInfo
