package com.ralvalix.pegasus.ui.home.event

/** Bus event: the unread inbox count changed. */
class InboxEvent
