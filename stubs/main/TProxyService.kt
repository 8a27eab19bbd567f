// Stand-in for the native tunnel hev.sockstun.TProxyService (a JNI library): it moves no traffic,
// and keeps the config path and TUN descriptor it was started with until it is stopped.
package hev.sockstun

object TProxyService {
    var configPath: String? = null
    var fd = -1

    fun TProxyStartService(configPath: String, fd: Int) {
        this.configPath = configPath
        this.fd = fd
    }

    fun TProxyStopService() {
        configPath = null
        fd = -1
    }
}
