/*
 * Click handler for editing that sets editingProfile to profile before it sets showEditDialog to
 * true.
 */
package com.evneza.proxy

class EditProfileAction(
    private val activity: MainActivity,
    private val profile: ProxyProfile
) : () -> Unit {
    override fun invoke() {
        activity.editingProfile = profile
        activity.showEditDialog = true
    }

}
