/*
 * Names the actions a profile card can trigger, from entering to editing its name.
 */
package com.solmedor.v4

enum class ProfileCardAction {
    ENTER,
    NAME_FIELD,
    EDIT_NAME,
    DELETE,
    CLEAR_NAME,
    SAVE_NAME
}
