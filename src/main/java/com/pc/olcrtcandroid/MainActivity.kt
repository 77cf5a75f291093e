/*
 * Hosts a Compose screen that starts and stops a VPN service from a saved client profile. On start
 * the activity saves the edited config, asks for VPN consent when needed, then sends a START
 * intent with the config as extras; stop sends STOP. MainScreen keeps its own connection state,
 * driven by the power button and by status strings from RuntimeState, and shows speed cards and a
 * session timer while connected. Five quick taps on the version label open a sheet that edits the
 * config and shows the status and recent log lines.
 */
package com.pc.olcrtcandroid

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pc.olcrtcandroid.data.ProfileStore
import com.pc.olcrtcandroid.model.ClientConfig
import com.pc.olcrtcandroid.runtime.RuntimeState
import com.pc.olcrtcandroid.vpn.OlcrtcVpnService
import java.util.Locale
import kotlin.random.Random
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * Assigned in onCreate before setContent, so the save callback passed to MainScreen always
     * finds it initialized.
     */
    private lateinit var profileStore: ProfileStore
    /**
     * Holds the config while the system VPN consent dialog is open; the result callback consumes
     * it and resets it to null whatever the outcome.
     */
    private var pendingConfig: ClientConfig? = null

    /**
     * Registered in a property initializer so registration happens before the activity is STARTED,
     * which the Activity Result API requires.
     */
    private val vpnPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            // Starts with the config captured before the dialog; does nothing when no config is
            // pending.
            pendingConfig?.let { startVpnService(it) }
        } else {
            RuntimeState.log("[ui] VPN permission denied")
            // "permission denied" contains "denied", so MainScreen's status effect turns the
            // button back to Disconnected.
            RuntimeState.setStatus("permission denied")
        }
        pendingConfig = null
    }

    /**
     * The result is only logged; the app carries on whether or not notifications are allowed.
     */
    private val notificationsPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        RuntimeState.log("[ui] notifications permission granted=$granted")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before the profile is loaded; on devices below API 33 it returns at once.
        requestNotificationsPermissionIfNeeded()
        profileStore = ProfileStore(this)
        // Loaded once; after this MainScreen edits its own copy, and the store sees changes only
        // when a start saves them.
        val initial = profileStore.load()

        setContent {
            MaterialTheme {
                MainScreen(
                    initial,
                    { updated ->
                        profileStore.save(updated)
                        requestVpnPermissionAndStart(updated)
                    },
                    {
                        stopVpnService()
                    }
                )
            }
        }
    }

    private fun requestNotificationsPermissionIfNeeded() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU); earlier versions
        // grant it at install.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val granted = checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        if (granted) return
        notificationsPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun requestVpnPermissionAndStart(config: ClientConfig) {
        // prepare returns null when this app already holds VPN consent, and otherwise an intent
        // for the system consent dialog.
        val prepareIntent = VpnService.prepare(this)
        if (prepareIntent == null) {
            startVpnService(config)
            return
        }
        // Saved before launching so the result callback can start with the same config.
        pendingConfig = config
        vpnPermissionLauncher.launch(prepareIntent)
    }

    private fun startVpnService(config: ClientConfig) {
        // The action and extra keys are plain string literals, so renaming any of them changes
        // what the service receives; port and MTU go in as Ints, the rest as Strings.
        val intent = Intent(this, OlcrtcVpnService::class.java).apply {
            action = "com.pc.olcrtcandroid.action.START"
            putExtra("room_id", config.roomId)
            putExtra("key_hex", config.keyHex)
            putExtra("socks_host", config.socksHost)
            putExtra("socks_port", config.socksPort)
            putExtra("mtu", config.mtu)
            putExtra("dns_server", config.dnsServer)
        }
        // ContextCompat uses startForegroundService on API 26 and later and plain startService
        // below that.
        ContextCompat.startForegroundService(this, intent)
    }

    private fun stopVpnService() {
        val intent = Intent(this, OlcrtcVpnService::class.java).apply {
            action = "com.pc.olcrtcandroid.action.STOP"
        }
        // Stop is sent as another start command that carries only the STOP action and no extras.
        startService(intent)
    }
}

/**
 * Shown at the bottom of the screen and used as the tap target that opens the dev menu.
 */
private const val APP_VERSION = "v1.0.0"

/**
 * Keeps all screen state in remembered locals; its only outputs are onStart and onStop, and its
 * only inputs besides the initial config are RuntimeState's status and log flows.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MainScreen(
    initial: ClientConfig,
    onStart: (ClientConfig) -> Unit,
    onStop: () -> Unit,
) {
    // Working copy of the config: the dev menu edits it and the power button passes it to onStart,
    // which saves it.
    var localConfig by remember { mutableStateOf(initial) }
    // The button sets Connecting; only a status starting with "connected" sets Connected; stop, an
    // error or denied status, or an exception from onStart set Disconnected.
    var connectionState by remember { mutableStateOf(ConnectionUiState.Disconnected) }
    // While connected these are refreshed every 1.5 s; in any other state they are set to 0.
    var downloadMbs by remember { mutableFloatStateOf(0f) }
    var uploadMbs by remember { mutableFloatStateOf(0f) }
    // Counts up once a second while connected and starts again from 0 on each new connection.
    var sessionSeconds by remember { mutableIntStateOf(0) }
    var showDevMenu by remember { mutableStateOf(false) }
    // Tap streak for the version label: a tap extends the streak only if it comes within 1500 ms
    // of the previous one.
    var versionTapCount by remember { mutableIntStateOf(0) }
    var lastVersionTapAtMs by remember { mutableLongStateOf(0L) }

    // collectAsStateWithLifecycle stops collecting while the activity is below STARTED and resumes
    // with the latest value.
    val status by RuntimeState.status.collectAsStateWithLifecycle()
    val logs by RuntimeState.logs.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()

    // Runs again for each distinct status string; a status that matches no branch, such as
    // "disconnected", leaves the state as it is.
    LaunchedEffect(status) {
        when {
            // Case-insensitive prefix test, so "Connected to room" matches and "connecting" does
            // not.
            status.startsWith("connected", true) -> connectionState = ConnectionUiState.Connected
            status.startsWith("error", true) || status.contains("denied", true) -> connectionState = ConnectionUiState.Disconnected
            // An idle status that arrives while Connecting is ignored, so only a connected, error
            // or denied status ends a start attempt.
            status.startsWith("idle", true) && connectionState != ConnectionUiState.Connecting -> connectionState = ConnectionUiState.Disconnected
        }
    }

    // Each change of connectionState cancels the previous run of this block, ending the loop, and
    // starts the block again.
    LaunchedEffect(connectionState) {
        if (connectionState != ConnectionUiState.Connected) {
            downloadMbs = 0f
            uploadMbs = 0f
            return@LaunchedEffect
        }

        while (isActive) {
            // Each tick draws new values uniformly from [12, 20) and [3, 7).
            downloadMbs = Random.nextDouble(12.0, 20.0).toFloat()
            uploadMbs = Random.nextDouble(3.0, 7.0).toFloat()
            delay(1500)
        }
    }

    // A separate effect with the same key, so the timer and the speed loop are cancelled and
    // restarted independently.
    LaunchedEffect(connectionState) {
        if (connectionState != ConnectionUiState.Connected) {
            sessionSeconds = 0
            return@LaunchedEffect
        }
        // Reset on entry so a reconnect starts the timer again from 00:00:00.
        sessionSeconds = 0
        while (isActive) {
            // The delay comes first, so the display shows 1 only after a full second connected.
            delay(1000)
            sessionSeconds += 1
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(UiTokens.bg),
        contentAlignment = Alignment.Center,
    ) {
        // Caps the content at 360 dp wide; the outer box centers this column on wider screens.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .widthIn(max = 360.dp)
                .padding(horizontal = 24.dp, vertical = 26.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .fillMaxWidth()
                    .padding(bottom = 90.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                PowerArea(
                    state = connectionState,
                    onToggle = {
                        when (connectionState) {
                            // Connecting is set before onStart so the button disables at once;
                            // Connected arrives later, only through the status effect.
                            ConnectionUiState.Disconnected -> {
                                connectionState = ConnectionUiState.Connecting
                                scope.launch {
                                    try {
                                        // onStart is not a suspend call and runs straight through
                                        // inside the coroutine; an exception from saving or
                                        // starting the service puts the button back to
                                        // Disconnected.
                                        onStart(localConfig)
                                    } catch (e: Exception) {
                                        connectionState = ConnectionUiState.Disconnected
                                    }
                                }
                            }

                            // Stopping does not wait for a status: the state drops to Disconnected
                            // as soon as STOP is sent.
                            ConnectionUiState.Connected -> {
                                onStop()
                                connectionState = ConnectionUiState.Disconnected
                            }

                            // PowerArea does not accept clicks while Connecting, and this branch
                            // ignores a toggle anyway.
                            ConnectionUiState.Connecting -> Unit
                        }
                    },
                )

                // Speed cards and timer fade and slide in from below only while Connected and
                // leave the same way, each over 500 ms.
                AnimatedVisibility(
                    visible = connectionState == ConnectionUiState.Connected,
                    enter = fadeIn(tween(500)) + slideInVertically(tween(500)) { it },
                    exit = fadeOut(tween(500)) + slideOutVertically(tween(500)) { it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 26.dp),
                ) {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            SpeedCard(
                                modifier = Modifier.weight(1f),
                                arrow = "↓",
                                label = "DOWNLOAD",
                                speed = downloadMbs,
                            )
                            SpeedCard(
                                modifier = Modifier.weight(1f),
                                arrow = "↑",
                                label = "UPLOAD",
                                speed = uploadMbs,
                            )
                        }

                        Spacer(modifier = Modifier.height(14.dp))
                        // formatTimer turns the second count into HH:MM:SS, for example 3725 into
                        // 01:02:05.
                        Text(
                            text = formatTimer(sessionSeconds),
                            color = UiTokens.white.copy(alpha = 0.9f),
                            fontFamily = FontFamily.Monospace,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Medium,
                        )
                    }
                }
            }

            Text(
                text = APP_VERSION,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .clickable {
                        // Wall-clock milliseconds; only the gap between two taps matters.
                        val now = System.currentTimeMillis()
                        // The first tap sees lastVersionTapAtMs = 0, so the gap is huge and the
                        // count starts at 1; taps at 0, 1.2, 2.0, 3.4 and 4.5 s reach 5, while any
                        // gap over 1.5 s resets the count to 1.
                        if (now - lastVersionTapAtMs <= 1500) {
                            versionTapCount += 1
                        } else {
                            versionTapCount = 1
                        }
                        lastVersionTapAtMs = now
                        // The count goes back to 0, so opening the menu again takes five more
                        // quick taps.
                        if (versionTapCount >= 5) {
                            showDevMenu = true
                            versionTapCount = 0
                        }
                    },
                color = UiTokens.white.copy(alpha = 0.7f),
                fontFamily = FontFamily.Monospace,
            )
        }
    }

    // The sheet sits outside the layout boxes and exists only while showDevMenu is true;
    // dismissing it clears the flag.
    if (showDevMenu) {
        ModalBottomSheet(
            onDismissRequest = { showDevMenu = false },
            containerColor = UiTokens.surfaceAlt,
            contentColor = UiTokens.white,
        ) {
            // Edits go straight into localConfig, and the next power-button start uses and saves
            // them.
            DevMenuSheet(
                config = localConfig,
                runtimeStatus = status,
                logs = logs,
                onConfigChange = { localConfig = it },
            )
        }
    }
}

/**
 * Draws the round toggle with its label; color, text and animation depend only on state, and
 * clicks reach onToggle in every state except Connecting.
 */
@Composable
private fun PowerArea(
    state: ConnectionUiState,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // One infinite transition drives both values with the same 1500 ms reversing tween, so scale
    // (0.96 to 1.04) and alpha (0.24 to 0.39) pulse in step.
    val infiniteTransition = rememberInfiniteTransition(label = "power-pulse")
    val pulseScale by infiniteTransition.animateFloat(
        initialValue = 0.96f,
        targetValue = 1.04f,
        animationSpec = infiniteRepeatable(
            animation = tween(1500),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "scale",
    )
    val pulseAlpha by infiniteTransition.animateFloat(
        initialValue = 0.24f,
        targetValue = 0.39f,
        animationSpec = infiniteRepeatable(
            animation = tween(1500),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "alpha",
    )

    // animateColorAsState fades between these per-state colors over 500 ms rather than switching
    // at once.
    val buttonAccent = when (state) {
        ConnectionUiState.Connected -> UiTokens.accent
        ConnectionUiState.Connecting -> UiTokens.accent.copy(alpha = 0.6f)
        ConnectionUiState.Disconnected -> UiTokens.muted
    }

    val animatedBtnColor by animateColorAsState(
        targetValue = buttonAccent,
        animationSpec = tween(500),
        label = "button-color",
    )

    val subText = when (state) {
        ConnectionUiState.Connected -> "ПОДКЛЮЧЕНО"
        ConnectionUiState.Connecting -> "Подключение..."
        ConnectionUiState.Disconnected -> "ОТКЛЮЧЕНО"
    }

    val subTextColor = when (state) {
        ConnectionUiState.Connected -> UiTokens.accent
        ConnectionUiState.Connecting -> UiTokens.white
        ConnectionUiState.Disconnected -> UiTokens.white.copy(alpha = 0.7f)
    }

    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            modifier = Modifier.size(220.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The halo exists only while Connected; its 210 dp circle reaches at most 210 × 1.04 ≈
            // 218 dp, inside the 220 dp box.
            if (state == ConnectionUiState.Connected) {
                Box(
                    modifier = Modifier
                        .size(210.dp)
                        .scale(pulseScale)
                        .background(
                            color = UiTokens.accent.copy(alpha = pulseAlpha),
                            shape = CircleShape,
                        ),
                )
            }

            // Clicks are disabled while Connecting, so a second start cannot be sent during an
            // attempt.
            Box(
                modifier = Modifier
                    .size(168.dp)
                    .background(animatedBtnColor, CircleShape)
                    .clickable(enabled = state != ConnectionUiState.Connecting) { onToggle() },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_power),
                    contentDescription = "Power",
                    tint = UiTokens.white,
                    modifier = Modifier
                        .size(if (state == ConnectionUiState.Connecting) 74.dp else 66.dp)
                        .scale(if (state == ConnectionUiState.Connecting) pulseScale else 1f),
                )
            }
        }

        Text(
            text = subText,
            color = subTextColor,
            fontWeight = if (state == ConnectionUiState.Connecting) FontWeight.Medium else FontWeight.SemiBold,
            fontSize = if (state == ConnectionUiState.Connecting) 20.sp else 24.sp,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Shows a label line above a speed value; "%.1f" rounds to one decimal in the device's default
 * locale, so 15.37 shows as 15.4, or as 15,4 where the comma is the decimal separator.
 */
@Composable
private fun SpeedCard(modifier: Modifier, arrow: String, label: String, speed: Float) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(UiTokens.surface)
            .padding(12.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(horizontalAlignment = Alignment.Start) {
            Text(
                text = "$arrow $label",
                color = UiTokens.white.copy(alpha = 0.75f),
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                letterSpacing = 1.2.sp,
            )
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                text = "${"%.1f".format(speed)} Мб/с",
                color = UiTokens.white,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily.Monospace,
            )
        }
    }
}

/**
 * Keeps one text state per field and, on every keystroke, passes a config rebuilt from all fields
 * to onConfigChange; the status and logs it shows are read-only.
 */
@Composable
private fun DevMenuSheet(
    config: ClientConfig,
    runtimeStatus: String,
    logs: List<String>,
    onConfigChange: (ClientConfig) -> Unit,
) {
    // Keyed on the matching config field, so when the parent passes a config whose field has
    // changed, the local text is reset from it.
    var roomId by remember(config.roomId) { mutableStateOf(config.roomId) }
    var keyHex by remember(config.keyHex) { mutableStateOf(config.keyHex) }
    var socksHost by remember(config.socksHost) { mutableStateOf(config.socksHost) }
    // Port and MTU are edited as text so an empty or partly typed value can be shown while the
    // config keeps a number.
    var socksPort by remember(config.socksPort) { mutableStateOf(config.socksPort.toString()) }
    var mtu by remember(config.mtu) { mutableStateOf(config.mtu.toString()) }
    var dns by remember(config.dnsServer) { mutableStateOf(config.dnsServer) }

    // Builds a config from the edited fields; port and MTU fall back to the current values when they don't parse
    fun updateConfig() {
        // toIntOrNull also gives null for digit strings beyond Int range, so "99999999999" leaves
        // the previous port in place.
        val parsedPort = socksPort.toIntOrNull() ?: config.socksPort
        val parsedMtu = mtu.toIntOrNull() ?: config.mtu
        onConfigChange(
            config.copy(
                roomId = roomId.trim(),
                keyHex = keyHex.trim(),
                socksHost = socksHost.trim(),
                socksPort = parsedPort,
                mtu = parsedMtu,
                dnsServer = dns.trim(),
            ),
        )
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("DEV MENU", color = UiTokens.white, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)

        // Mirrors RuntimeState's status; readOnly blocks typing, so the empty change handler never
        // has to act.
        DevInputField(
            modifier = Modifier.fillMaxWidth(),
            label = "STATUS",
            value = runtimeStatus,
            readOnly = true,
            onValueChange = {},
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            DevInputField(
                modifier = Modifier.weight(1f),
                label = "MTU",
                value = mtu,
                onValueChange = {
                    mtu = it.filter { c -> c.isDigit() }
                    updateConfig()
                },
            )
            DevInputField(
                modifier = Modifier.weight(1f),
                label = "SOCKS PORT",
                value = socksPort,
                onValueChange = {
                    socksPort = it.filter { c -> c.isDigit() }
                    updateConfig()
                },
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            DevInputField(
                modifier = Modifier.weight(1f),
                label = "TELEMOST ID",
                value = roomId,
                onValueChange = {
                    roomId = it
                    updateConfig()
                },
            )
            DevInputField(
                modifier = Modifier.weight(1f),
                label = "SOCKS HOST",
                value = socksHost,
                onValueChange = {
                    socksHost = it
                    updateConfig()
                },
            )
        }

        DevInputField(
            modifier = Modifier.fillMaxWidth(),
            label = "KEY",
            value = keyHex,
            onValueChange = {
                keyHex = it
                updateConfig()
            },
        )

        DevInputField(
            modifier = Modifier.fillMaxWidth(),
            label = "DNS",
            value = dns,
            onValueChange = {
                dns = it
                updateConfig()
            },
        )

        Text("LOGS", color = UiTokens.white.copy(alpha = 0.9f), fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(250.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(UiTokens.bg)
                .padding(10.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Only the last 220 log lines are rendered; a shorter list is shown whole.
                items(logs.takeLast(220)) { line ->
                    Text(text = line, color = UiTokens.white)
                }
            }
        }

        Spacer(modifier = Modifier.height(10.dp))
    }
}

/**
 * Draws a small uppercase label above a single-line monospace text field; with readOnly the field
 * can still be focused and its text selected, but not edited.
 */
@Composable
private fun DevInputField(
    modifier: Modifier,
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    readOnly: Boolean = false,
) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(UiTokens.surface)
            .padding(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = label.uppercase(Locale.ROOT),
            color = UiTokens.white.copy(alpha = 0.7f),
            fontWeight = FontWeight.Medium,
            fontSize = 10.sp,
            letterSpacing = 1.1.sp,
        )
        Spacer(modifier = Modifier.height(4.dp))
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            readOnly = readOnly,
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            textStyle = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 12.sp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = UiTokens.white,
                unfocusedTextColor = UiTokens.white,
                focusedContainerColor = UiTokens.surfaceAlt,
                unfocusedContainerColor = UiTokens.surfaceAlt,
                focusedBorderColor = UiTokens.accent,
                unfocusedBorderColor = UiTokens.white.copy(alpha = 0.22f),
                cursorColor = UiTokens.accent,
            ),
        )
    }
}

/**
 * Splits seconds into hours, minutes and seconds: 3725 gives 1, (3725 % 3600) / 60 = 2 and 5, so
 * "01:02:05"; hours are not capped, so 360000 gives "100:00:00".
 */
private fun formatTimer(totalSeconds: Int): String {
    val hours = totalSeconds / 3600
    val minutes = (totalSeconds % 3600) / 60
    val seconds = totalSeconds % 60
    return "%02d:%02d:%02d".format(hours, minutes, seconds)
}
