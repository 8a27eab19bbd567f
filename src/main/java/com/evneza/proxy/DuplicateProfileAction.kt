/*
 * Click handler that passes the whole profile to activity.duplicateProfile.
 */
package com.evneza.proxy

class DuplicateProfileAction(
    private val activity: MainActivity,
    private val profile: ProxyProfile
) : () -> Unit {
    override fun invoke() {
        activity.duplicateProfile(profile)
    }

}
