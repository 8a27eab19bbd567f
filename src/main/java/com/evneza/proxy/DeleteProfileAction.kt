/*
 * Click handler that asks activity to delete the profile with profile's id.
 */
package com.evneza.proxy

class DeleteProfileAction(
    private val activity: MainActivity,
    private val profile: ProxyProfile
) : () -> Unit {
    override fun invoke() {
        activity.deleteProfile(profile.id)
    }
}
