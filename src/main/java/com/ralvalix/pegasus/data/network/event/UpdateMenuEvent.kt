package com.ralvalix.pegasus.data.network.event

/** Bus event: the drawer menu must be rebuilt. */
class UpdateMenuEvent
