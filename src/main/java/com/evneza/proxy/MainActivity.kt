/*
 * Runs the app's single screen, which holds a list of proxy profiles stored as one JSON string in
 * SharedPreferences, plus a set of package names stored there too. onCreate loads both into
 * Compose state lists, and each delete, duplicate, dialog save or import then rewrites the whole
 * JSON through saveProfiles. Connecting first gets VPN consent from VpnService, then hands the
 * selected profile's fields and the package list to ProxyVpnService as Intent extras. That
 * service's status, profile name, duration and traffic flows drive the status area. Latency tests
 * and IP rotation run on the IO dispatcher inside a MainScope that onDestroy cancels.
 */
package com.evneza.proxy

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

/**
 * AndroidView runs factory only when the view is first created, so the ad size, unit id and first
 * load request are set once, not on every recomposition.
 */
@Composable
fun AdmobBannerView(modifier: Modifier = Modifier) {
    AndroidView(
        modifier = modifier,
        factory = { context ->
            AdView(context).apply {
                // The Mobile Ads SDK requires both the size and the unit id to be set before
                // loadAd is called.
                setAdSize(AdSize.BANNER)
                adUnitId = "ca-app-pub-0000000000000000/0000000000"
                loadAd(AdRequest.Builder().build())
            }
        }
    )
}

/**
 * Fields backed by mutableStateOf or mutableStateListOf are read by the composables below, so
 * changing them from click handlers triggers recomposition. The two lists are changed in place and
 * never replaced.
 */
class MainActivity : ComponentActivity() {
    /**
     * Assigned at the start of onCreate; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var prefs: SharedPreferences
    val profiles = mutableStateListOf<ProxyProfile>()
    /**
     * Read from prefs on start; while empty, selectedProfile() finds no profile and the dropdown
     * shows None.
     */
    var selectedProfileId by mutableStateOf("")
    /**
     * Null means the dialog creates a profile with a new UUID; otherwise saving replaces the
     * profile that has this id.
     */
    var editingProfile by mutableStateOf<ProxyProfile?>(null)
    var showEditDialog by mutableStateOf(false)
    val selectedPackages = mutableStateListOf<String>()
    /**
     * True while the system consent screen is open; it disables CONNECT so the consent activity
     * cannot be launched twice.
     */
    private var authenticating by mutableStateOf(false)
    private var showAppSelector by mutableStateOf(false)
    private var showBackup by mutableStateOf(false)
    /**
     * MainScope runs on the main dispatcher with a SupervisorJob, so one failed launch does not
     * cancel the others.
     */
    private val scope = MainScope()

    /**
     * prefs must be assigned before anything reads it, and profiles load before setContent so the
     * first frame already shows them. A recreated activity reloads everything from prefs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = getSharedPreferences("evneza_proxy_prefs", MODE_PRIVATE)
        selectedProfileId = prefs.getString("selected_id", "") ?: ""
        // A missing key falls back to an empty array, which gives an empty profile list.
        val saved = JSONArray(prefs.getString("profiles_json", null) ?: "[]")
        // Stored ids are kept; an entry without an id gets a fresh UUID through the default
        // parameter of profileFromJson.
        for (i in 0 until saved.length()) profiles.add(profileFromJson(saved.getJSONObject(i)))
        loadPackages()
        setContent {
            MaterialTheme(colorScheme = darkColorScheme()) {
                Surface(Modifier.fillMaxSize()) { MainScreen() }
            }
        }
    }

    override fun onDestroy() {
        // Cancelling first means a ping or rotate coroutine that is still running will not call
        // setPingResult or toast after the activity is gone.
        scope.cancel()
        super.onDestroy()
    }

    fun isAuthenticating() = authenticating

    /**
     * selectedProfileId is not cleared here; if the selected profile is deleted, selectedProfile()
     * returns null and the UI shows None.
     */
    fun deleteProfile(id: String) {
        profiles.removeAll { it.id == id }
        saveProfiles()
    }

    fun duplicateProfile(profile: ProxyProfile) {
        // A new id keeps the copy separate for LazyColumn keys, edits and deletes. For example,
        // "Home" becomes "Home (Copy)", and copying that gives "Home (Copy) (Copy)".
        profiles.add(profile.copy(id = UUID.randomUUID().toString(), name = "${profile.name} (Copy)", pingResult = ""))
        saveProfiles()
    }

    // Time to open a TCP connection to the proxy itself; any failure shows as "Failed".
    fun testProxyLatency(profile: ProxyProfile) {
        // Shown straight away so the card shows a test is running.
        setPingResult(profile.id, "...")
        scope.launch {
            val result = withContext(Dispatchers.IO) {
                try {
                    val start = System.currentTimeMillis()
                    // A port that is not a number makes toInt throw inside the try, so the card
                    // shows Failed. The 5000 ms timeout limits a test against an unreachable host
                    // to about five seconds.
                    Socket().use { it.connect(InetSocketAddress(profile.host, profile.port.toInt()), 5000) }
                    "${System.currentTimeMillis() - start} ms"
                } catch (e: Exception) {
                    "Failed"
                }
            }
            // Runs on the main thread and looks the profile up by id again; if it was deleted
            // meanwhile, nothing happens.
            setPingResult(profile.id, result)
        }
    }

    /**
     * Sends a GET to rotateUrl and toasts the first 200 characters of the response. A blank or
     * malformed URL throws and becomes the failure toast.
     */
    fun rotateIp(profile: ProxyProfile) {
        scope.launch {
            val answer = withContext(Dispatchers.IO) {
                try {
                    "Rotate IP: " + URL(profile.rotateUrl).readText().take(200)
                } catch (e: Exception) {
                    "Rotate IP failed: ${e.message}"
                }
            }
            toast(answer)
        }
    }

    /**
     * The element is replaced with a copy because the state list only sees set, add and remove;
     * changing a var property of a ProxyProfile would not recompose anything.
     */
    private fun setPingResult(id: String, result: String) {
        val i = profiles.indexOfFirst { it.id == id }
        if (i >= 0) profiles[i] = profiles[i].copy(pingResult = result)
    }

    /**
     * The id default is computed from o, so restored profiles keep their stored id while import
     * passes a fresh UUID. Missing keys become "", except type and dnsMode, which get their
     * defaults. pingResult is never read.
     */
    private fun profileFromJson(o: JSONObject, id: String = o.optString("id").ifEmpty { UUID.randomUUID().toString() }) =
        ProxyProfile(id, o.optString("name"), o.optString("type", "SOCKS5"), o.optString("host"), o.optString("port"),
            o.optString("user"), o.optString("pass"), o.optString("rotateUrl"), o.optString("dnsMode", "CLOUDFLARE"))

    /**
     * pingResult is left out, so ping results are neither persisted nor exported; pass is
     * included.
     */
    private fun profilesJson() = JSONArray(profiles.map {
        JSONObject().put("id", it.id).put("name", it.name).put("type", it.type).put("host", it.host).put("port", it.port)
            .put("user", it.user).put("pass", it.pass).put("dnsMode", it.dnsMode).put("rotateUrl", it.rotateUrl)
    }).toString()

    /**
     * apply updates the in-memory prefs at once and writes to disk in the background.
     */
    private fun saveProfiles() = prefs.edit().putString("profiles_json", profilesJson()).apply()

    /**
     * Also used by the app selector's close action to throw away toggles that were not applied.
     * The non-null default means the !! always holds.
     */
    private fun loadPackages() {
        selectedPackages.clear()
        selectedPackages.addAll(prefs.getStringSet("split_packages", emptySet())!!)
    }

    /**
     * The whole text is parsed before anything is added, so a JSONException aborts the import with
     * no partial result. Every profile gets a new UUID, so importing the same backup twice creates
     * duplicates instead of overwriting. For example, one object with only host and port imports a
     * profile with an empty name and type SOCKS5.
     */
    private fun importProfiles(text: String) {
        val imported = try {
            val array = JSONArray(text.trim())
            (0 until array.length()).map { profileFromJson(array.getJSONObject(it), UUID.randomUUID().toString()) }
        } catch (e: JSONException) {
            toast("Not a JSON array of profiles")
            return
        }
        profiles.addAll(imported)
        saveProfiles()
        // The backup dialog closes only after a successful import.
        showBackup = false
        toast("Imported ${imported.size} profiles")
    }

    /**
     * Null when nothing is selected or when the selected profile no longer exists.
     */
    private fun selectedProfile() = profiles.find { it.id == selectedProfileId }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    private fun openUrl(url: String) = startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

    /**
     * toast returns Unit, so return toast(...) both shows the message and leaves the function.
     */
    private fun connect() {
        val profile = selectedProfile() ?: return toast("Select a profile first")
        // prepare returns null when consent was already granted; the service then starts right
        // away.
        val consent = VpnService.prepare(this)
        if (consent == null) return startVpnService(profile)
        authenticating = true
        startActivityForResult(consent, VPN_REQUEST)
    }

    /**
     * authenticating is cleared whatever the result. The selected profile is read again rather
     * than captured, so if it was deleted meanwhile nothing starts.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != VPN_REQUEST) return
        authenticating = false
        if (resultCode == RESULT_OK) selectedProfile()?.let { startVpnService(it) }
    }

    private fun startVpnService(profile: ProxyProfile) {
        startService(Intent(this, ProxyVpnService::class.java)
            .putExtra("HOST", profile.host)
            .putExtra("PORT", profile.port.toIntOrNull() ?: 1080)
            .putExtra("TYPE", profile.type)
            .putExtra("USER", profile.user)
            .putExtra("PASS", profile.pass)
            .putExtra("PROFILE_NAME", profile.name)
            .putExtra("DNS_MODE", profile.dnsMode)
            .putStringArrayListExtra("SPLIT_PACKAGES", ArrayList(selectedPackages)))
    }

    @Composable
    private fun MainScreen() {
        // Kept as a State rather than a delegated value because it is passed down to the menu
        // action and item helpers, which read .value themselves.
        val isConnected = ProxyVpnService.vpnStatus.collectAsState()
        val activeName by ProxyVpnService.activeProfileName.collectAsState()
        val duration by ProxyVpnService.connectionDuration.collectAsState()
        val upload by ProxyVpnService.trafficUpload.collectAsState()
        val download by ProxyVpnService.trafficDownload.collectAsState()
        Column(Modifier.fillMaxSize().padding(12.dp), Arrangement.spacedBy(8.dp)) {
            Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(6.dp)) {
                OutlinedButton({ showBackup = true }, content = ContentSlots.backupButtonText)
                Button({ openUrl("https://evneza.com") }, colors = ButtonDefaults.buttonColors(Color(0xFFC62828)),
                    content = ContentSlots.buyProxyButtonText)
                OutlinedButton({ openUrl("https://whoer.net") }, content = ContentSlots.checkWhoerButtonText)
            }
            // Status text and colour both follow the service's vpnStatus flow.
            Text(if (isConnected.value) "Connected: $activeName" else "Disconnected", fontWeight = FontWeight.Bold,
                color = if (isConnected.value) Color(0xFF81C784) else Color.LightGray)
            if (isConnected.value) Text("$duration   Up $upload   Down $download", fontSize = 12.sp)
            Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(6.dp)) {
                // The Box anchors the DropdownMenu to the button; expanded lives only in this
                // composition.
                Box {
                    var expanded by remember { mutableStateOf(false) }
                    OutlinedButton({ expanded = true }) {
                        Text("Profile: " + (selectedProfile()?.name ?: "None"), maxLines = 1)
                    }
                    DropdownMenu(expanded, { expanded = false }) {
                        profiles.forEach { profile ->
                            DropdownMenuItem({ Text(profile.name) }, {
                                // The action object is built and invoked, then the menu is closed.
                                SelectProfileMenuAction(this@MainActivity, profile, isConnected)()
                                expanded = false
                            })
                        }
                    }
                }
                OutlinedButton({ showAppSelector = true }) { Text("Apps (${selectedPackages.size})") }
            }
            if (isConnected.value) {
                // Disconnect is sent as a DISCONNECT action through startService to the same
                // service.
                Button({ startService(Intent(this@MainActivity, ProxyVpnService::class.java).setAction("DISCONNECT")) },
                    Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(Color(0xFFC62828))) { Text("DISCONNECT") }
            } else {
                // The third argument is enabled, which is false while the consent screen is open.
                Button(::connect, Modifier.fillMaxWidth(), !authenticating) { Text("CONNECT") }
            }
            // Clearing editingProfile makes the dialog create a new profile.
            TextButton({ editingProfile = null; showEditDialog = true }, content = ContentSlots.addProfileButtonText)
            // weight(1f) gives the list the height left over, so the elements after it stay at the
            // bottom.
            LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Items are keyed by profile id, which is always a UUID here, so item state stays
                // with the right profile after deletes or inserts.
                items(profiles.size, ProfileKeyItems({ it.id }, profiles), ProfileContentTypeItems(ProfileNullContentType, profiles)) {
                    ProfileItemContent(profiles, this@MainActivity, isConnected)(this, it)
                }
            }
            ContentSlots.adBanner()
        }
        // The dialogs sit outside the Column, and each is shown only while its flag is true.
        if (showEditDialog) ProfileDialog()
        if (showAppSelector) AppSelectorDialog()
        if (showBackup) BackupDialog()
    }

    @Composable
    private fun ProfileDialog() {
        // The fields below are seeded from editingProfile by remember only when the dialog enters
        // composition; since closing removes it, each opening reads the current profile again.
        val profile = editingProfile
        var paste by remember { mutableStateOf("") }
        var name by remember { mutableStateOf(profile?.name ?: "") }
        var type by remember { mutableStateOf(profile?.type ?: "SOCKS5") }
        var host by remember { mutableStateOf(profile?.host ?: "") }
        var port by remember { mutableStateOf(profile?.port ?: "") }
        var user by remember { mutableStateOf(profile?.user ?: "") }
        var pass by remember { mutableStateOf(profile?.pass ?: "") }
        var rotateUrl by remember { mutableStateOf(profile?.rotateUrl ?: "") }
        var error by remember { mutableStateOf("") }
        // Resets both flags so the next opening does not reuse a stale profile.
        val close = { showEditDialog = false; editingProfile = null }
        AlertDialog(close, {
            TextButton({
                // Only host and port are checked for blankness; a port that is not a number is
                // still saved.
                if (host.isBlank() || port.isBlank()) {
                    error = "Host and port are required"
                } else {
                    // A blank name becomes the trimmed host. dnsMode has no field in this dialog,
                    // so it keeps the existing value or the default. user and pass are saved
                    // untrimmed.
                    val saved = ProxyProfile(profile?.id ?: UUID.randomUUID().toString(), name.ifBlank { host.trim() }, type,
                        host.trim(), port.trim(), user, pass, rotateUrl.trim(), profile?.dnsMode ?: "CLOUDFLARE")
                    val i = profiles.indexOfFirst { it.id == saved.id }
                    // Replaces the profile if its id exists, otherwise appends it.
                    if (i >= 0) profiles[i] = saved else profiles.add(saved)
                    saveProfiles()
                    close()
                }
            }, content = ContentSlots.saveButtonText)
        }, dismissButton = { TextButton(close, content = ContentSlots.cancelButtonText) }, text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                OutlinedTextField(paste, {
                    paste = it
                    val parts = it.trim().split(":", limit = 4)
                    if (parts.size >= 2) {
                        host = parts[0]
                        port = parts[1]
                        user = parts.getOrElse(2) { "" }
                        pass = parts.getOrElse(3) { "" }
                    }
                }, label = ContentSlots.quickPasteLabel,
                    placeholder = ContentSlots.quickPastePlaceholder)
                OutlinedTextField(name, { name = it }, label = ContentSlots.profileNameLabel)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The two chips act as a single choice, because each one sets type.
                    listOf("SOCKS5", "HTTP").forEach { FilterChip(type == it, { type = it }, { Text(it) }) }
                }
                OutlinedTextField(host, { host = it }, label = ContentSlots.hostLabel)
                OutlinedTextField(port, { port = it }, label = ContentSlots.portLabel)
                OutlinedTextField(user, { user = it }, label = ContentSlots.userLabel)
                OutlinedTextField(pass, { pass = it }, label = ContentSlots.passLabel)
                OutlinedTextField(rotateUrl, { rotateUrl = it }, label = ContentSlots.rotateUrlLabel,
                    placeholder = ContentSlots.rotateUrlPlaceholder)
                if (error.isNotEmpty()) Text(error, color = Color(0xFFE57373))
            }
        })
    }

    @Composable
    private fun AppSelectorDialog() {
        // There is one ResolveInfo per launcher activity. distinct removes only entries whose
        // label and package are both the same, so an app's launcher activities with different
        // labels each appear.
        val apps = remember {
            packageManager.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
                .map { AppItem(it.loadLabel(packageManager).toString(), it.activityInfo.packageName) }
                .distinct().sortedWith(AppItemNameComparator())
        }
        // Dismissing reloads the saved set, which discards toggles that were not applied.
        val close = { loadPackages(); showAppSelector = false }
        AlertDialog(close, {
            TextButton({
                // Apply saves the current list as a set, which also drops any duplicates.
                prefs.edit().putStringSet("split_packages", selectedPackages.toSet()).apply()
                showAppSelector = false
            }, content = ContentSlots.applyButtonText)
        }, dismissButton = { TextButton(close, content = ContentSlots.appSelectorCloseButtonText) },
            title = ContentSlots.appSelectorTitle, text = {
                LazyColumn(Modifier.heightIn(max = 400.dp)) {
                    // Each key is the data-class string of the AppItem, built from its name and
                    // package.
                    items(apps.size, AppSelectorKeyItems({ it.toString() }, apps), AppSelectorContentTypeItems(AppSelectorNullContentType, apps)) {
                        AppSelectorItemContent(apps, this@MainActivity)(this, it)
                    }
                }
            })
    }

    @Composable
    private fun BackupDialog() {
        var text by remember { mutableStateOf("") }
        AlertDialog({ showBackup = false }, ContentSlots.emptySlot,
            dismissButton = { TextButton({ showBackup = false }, content = ContentSlots.backupCloseButtonText) },
            title = ContentSlots.backupTitle, text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button({
                        // Copies the same JSON that saveProfiles stores, passwords included, to
                        // the clipboard.
                        getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("profiles", profilesJson()))
                        toast("${profiles.size} profiles copied")
                    }, content = ContentSlots.exportButtonText)
                    OutlinedTextField(text, { text = it }, label = ContentSlots.importLabel,
                        placeholder = ContentSlots.importPlaceholder)
                    Button({ importProfiles(text) }, content = ContentSlots.importButtonText)
                }
            })
    }

    companion object {
        /**
         * Request code that onActivityResult checks to recognise the result of the consent screen.
         */
        private const val VPN_REQUEST = 1
    }
}

/**
 * selected comes from the caller. The badge reads ACTIVE only when the profile is selected and the
 * VPN is connected, and SELECTED otherwise.
 */
@Composable
internal fun ProfileCardContent(activity: MainActivity, profile: ProxyProfile, selected: Boolean, isConnected: State<Boolean>) {
    Column(Modifier.padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(profile.name, Modifier.weight(1f), fontWeight = FontWeight.Bold)
            if (selected) Text(if (isConnected.value) "ACTIVE" else "SELECTED", fontSize = 10.sp, color = MaterialTheme.colorScheme.primary)
        }
        Text("${profile.type}  ${profile.host}:${profile.port}", fontSize = 12.sp, color = Color.LightGray)
        // The ping line appears only after a test has set a result.
        if (profile.pingResult.isNotEmpty()) Text("Ping: ${profile.pingResult}", fontSize = 12.sp)
        Row {
            TextButton(TestLatencyAction(activity, profile), content = ContentSlots.pingButtonText)
            // The rotate button is offered only when the profile has a rotate URL.
            if (profile.rotateUrl.isNotEmpty()) TextButton({ activity.rotateIp(profile) }) { Text("Rotate IP", fontSize = 11.sp) }
            TextButton(DuplicateProfileAction(activity, profile), content = ContentSlots.copyButtonText)
            TextButton(EditProfileAction(activity, profile), content = ContentSlots.editButtonText)
            TextButton(DeleteProfileAction(activity, profile), content = ContentSlots.deleteButtonText)
        }
    }
}
