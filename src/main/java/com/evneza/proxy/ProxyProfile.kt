/*
 * Holds one proxy's connection settings as strings, port included, with a generated UUID id and
 * the last ping result.
 */
package com.evneza.proxy

import java.util.UUID

data class ProxyProfile(
    val id: String = UUID.randomUUID().toString(),
    var name: String,
    var type: String, 
    var host: String,
    var port: String,
    var user: String,
    var pass: String,
    var rotateUrl: String = "",
    var dnsMode: String = "CLOUDFLARE",
    var pingResult: String = ""
)
