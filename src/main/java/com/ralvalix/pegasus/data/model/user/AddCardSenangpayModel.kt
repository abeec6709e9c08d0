/*
 * Declares an empty class with no members or supertype.
 */
package com.ralvalix.pegasus.data.model.user

class AddCardSenangpayModel
