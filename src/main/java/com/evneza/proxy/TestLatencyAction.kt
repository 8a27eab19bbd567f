/*
 * Click handler that passes profile to activity.testProxyLatency.
 */
package com.evneza.proxy

class TestLatencyAction(
    private val activity: MainActivity,
    private val profile: ProxyProfile
) : () -> Unit {
    override fun invoke() {
        activity.testProxyLatency(profile)
    }

}
