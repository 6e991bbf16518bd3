/*
 * Draws the app's single Compose screen and runs the check that asks HiworksClient whether today's
 * check-in (출근) is recorded, then shows the result, the expected start time and the alarm
 * settings. MainScreen keeps the screen state in remembered holders. On first composition it
 * requests notification permission, decides the login state from whether a cookie is stored and,
 * when logged in, checks once and ensures the alarm work is scheduled. Every check goes through
 * the private check, which takes a busy snapshot plus setter callbacks, loads the cookie, builds a
 * client and writes result, check time and busy back in that order. The public check,
 * onActivityResult and onTimePicked wrap the same flow for code holding MutableState objects, and
 * the dialogs change the manual start time and alert offsets through action objects run in the
 * screen's coroutine scope.
 */
package io.github.elvevan.checkinreminder.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.elvevan.checkinreminder.alarm.AlarmWork
import io.github.elvevan.checkinreminder.data.CookieStore
import io.github.elvevan.checkinreminder.data.HiworksClient
import io.github.elvevan.checkinreminder.data.Settings
import io.github.elvevan.checkinreminder.data.SettingsStore
import io.github.elvevan.checkinreminder.domain.AlarmPlan
import io.github.elvevan.checkinreminder.domain.checkNow
import io.github.elvevan.checkinreminder.domain.CheckResult
import io.github.elvevan.checkinreminder.domain.ExpectedStart
import io.github.elvevan.checkinreminder.ui.theme.AppTheme
import io.github.elvevan.checkinreminder.ui.theme.Palette
import io.github.elvevan.checkinreminder.ui.theme.jetBrainsMono
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope

/**
 * Month, day and the weekday name in Korean whatever the device locale is, so the header reads in
 * the M월 d일 (E) form.
 */
private val DATE = DateTimeFormatter.ofPattern("M월 d일 (E)", Locale.KOREAN)
/**
 * 24-hour, zero-padded, without seconds, so morning times read as 08:50; the last-check line
 * builds its own HH:mm:ss pattern instead.
 */
private val TIME = DateTimeFormatter.ofPattern("HH:mm")
/**
 * Used only by the next-alarm line in AlarmLines, where it is followed by a TIME value.
 */
private val SHORT_DATE = DateTimeFormatter.ofPattern("M/d (E)", Locale.KOREAN)

/** The launcher screen: [MainScreen], drawn edge to edge under the status bar. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The content draws behind the system bars; the root column below pads only for the
        // navigation bar.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContent { AppTheme { MainScreen() } }
    }
}

@Composable
private fun MainScreen() {
    val context = LocalContext.current
    // Both stores are built once for as long as this composition lives, from the activity context.
    val cookieStore = remember { CookieStore(context) }
    val settingsStore = remember { SettingsStore(context) }
    // Until the settings flow emits, the screen renders a default Settings(), so the alarm lines
    // and the expired-session rule briefly see default values.
    val settings by settingsStore.settings.collectAsState(Settings())
    val scope = rememberCoroutineScope()

    // The holders are handed on to the actions below; the delegates read and write the same state.
    val loggedInState = remember { mutableStateOf<Boolean?>(null) }
    // The holders use plain remember, so activity recreation resets them: loggedIn goes back to
    // null ("not known yet") and the startup effect runs again.
    val resultState = remember { mutableStateOf<CheckResult?>(null) }
    val checkedAtState = remember { mutableStateOf<LocalTime?>(null) }
    val busyState = remember { mutableStateOf(false) }
    val editStartTimeState = remember { mutableStateOf(false) }
    var loggedIn by loggedInState
    var result by resultState
    var checkedAt by checkedAtState
    var busy by busyState
    // confirmLogout and editAlerts are only read and written inside this function, so unlike the
    // others they need no separately kept holder.
    var confirmLogout by remember { mutableStateOf(false) }
    var editStartTime by editStartTimeState
    var editAlerts by remember { mutableStateOf(false) }

    // The login activity's outcome is handled by MainActivityResultLambda, which gets the same
    // holders the screen reads, so any value it writes appears here without extra plumbing.
    val loginLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        MainActivityResultLambda(loggedInState, scope, busyState, cookieStore, settingsStore, resultState, checkedAtState),
    )

    // The answer is not used; the screen carries on the same way whether or not notifications were
    // allowed.
    val notificationLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { /* 권한 결과는 사용하지 않음 */ }

    // Keyed on Unit, so this runs once when the screen enters composition and not on every
    // recomposition.
    LaunchedEffect(Unit) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU); on older
        // versions nothing is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        // Having any stored cookie counts as logged in; whether the session still works is only
        // learned from the check that follows.
        loggedIn = cookieStore.load() != null
        if (loggedIn == true) {
            // busy is still false on this first run, so the guard in check lets the check start.
            check(scope, busy, cookieStore, settingsStore,
                { loggedIn = it }, { result = it }, { checkedAt = it }, { busy = it })
            // Alarm work is only ensured when logged in; a start without a cookie schedules
            // nothing here.
            AlarmWork.ensureScheduled(context.applicationContext)
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().background(Palette.bg).navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
    ) {
        // A non-null result wins over the stored keepalive: a fresh Ok or Failed result shows
        // "alive" even if lastCallResult is "401", while with no result yet a stored "401" shows
        // "expired".
        val session = when {
            loggedIn != true -> "session: none" to Palette.textFaint
            result == CheckResult.SessionExpired -> "session: expired" to Palette.red
            result == null && settings.lastCallResult == "401" -> "session: expired" to Palette.red
            else -> "session: alive" to Palette.green
        }
        TopBar(session.first, session.second)

        Column(
            modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Spacer(Modifier.height(8.dp))
            val today = LocalDate.now()
            when {
                // Before the cookie has been read nothing is drawn, so neither the login panel nor
                // a result appears for a user whose state is not yet known.
                loggedIn == null -> Unit
                loggedIn == false -> {
                    CommentLine("로그인 전")
                    BigTime("--:--", Palette.textDim)
                    MessagePanel(
                        tag = "LOGIN",
                        tagColor = Palette.brand,
                        background = Palette.warnBg,
                        borderColor = Palette.warnBorder,
                        body = "하이웍스에 로그인하면 출근 여부를 확인할 수 있습니다.",
                        note = null,
                        actionLabel = "로그인",
                        onAction = {
                            loginLauncher.launch(Intent(context, LoginActivity::class.java))
                        },
                    )
                }
                // Logged in but no check has finished since the screen was created, for example
                // while the first check is still running.
                result == null -> {
                    CommentLine(if (busy) "확인하는 중" else "「지금 확인」을 누르세요")
                    BigTime("--:--", Palette.textDim)
                }
                else -> CheckResultView(
                    result = result!!,
                    today = today,
                    effectiveTime = checkedAt,
                    hasManualStart = settings.manualStart != null,
                    alerts = settings.alerts,
                    onRelogin = {
                        loginLauncher.launch(Intent(context, LoginActivity::class.java))
                    },
                )
            }
            // Appears whenever a check has completed, under whichever branch is drawn above.
            checkedAt?.let {
                CommentLine(
                    "마지막 확인 ${it.format(DateTimeFormatter.ofPattern("HH:mm:ss"))}",
                    color = Palette.textFaint,
                )
            }

            // The alarm settings lines, and with them the two dialogs, can only be opened while
            // logged in.
            if (loggedIn == true) {
                Spacer(Modifier.height(8.dp))
                AlarmLines(
                    settings = settings,
                    onStartTimeClick = { editStartTime = true },
                    onAlertsClick = { editAlerts = true },
                )
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both buttons are disabled while a check runs and while not logged in, so the button
            // cannot start a second check on top of a running one.
            AppButton(
                text = if (busy) "확인하는 중" else "▶ 지금 확인",
                selected = true,
                onClick = {
                    check(scope, busy, cookieStore, settingsStore,
                        { loggedIn = it }, { result = it }, { checkedAt = it }, { busy = it })
                },
                modifier = Modifier.weight(2f),
                enabled = loggedIn == true && !busy,
            )
            AppButton(
                text = "로그아웃",
                selected = false,
                onClick = { confirmLogout = true },
                modifier = Modifier.weight(1f),
                enabled = loggedIn == true && !busy,
            )
        }
    }

    // The dialog only closes itself; the logout work runs in the screen's scope through
    // LogoutAction, which receives the holders it may need to reset.
    if (confirmLogout) {
        AlertDialog(
            onDismissRequest = { confirmLogout = false },
            containerColor = Palette.card,
            text = { Text("로그아웃할까요?") },
            confirmButton = {
                TextButton(onClick = {
                    confirmLogout = false
                    scope.launch {
                        LogoutAction(context, loggedInState, resultState, checkedAtState).run()
                    }
                }) { Text("로그아웃") }
            },
            dismissButton = {
                TextButton(onClick = { confirmLogout = false }) { Text("취소") }
            },
        )
    }

    // The picker opens on the saved manual start, or on 09:00 when the start time comes from the
    // work schedule.
    if (editStartTime) {
        StartTimeDialog(
            current = settings.manualStart ?: LocalTime.of(9, 0),
            onDismiss = { editStartTime = false },
            onSave = MainActivityTimeLambda(
                scope, busyState, settingsStore, context, loggedInState, cookieStore, resultState, checkedAtState,
                editStartTimeState,
            ),
        )
    }

    // The dialog is closed before the save is launched; AlertsAction receives the edited list
    // together with the context.
    if (editAlerts) {
        AlertsDialog(
            current = settings.alerts,
            onDismiss = { editAlerts = false },
            onSave = { alerts ->
                editAlerts = false
                scope.launch { AlertsAction(settingsStore, alerts, context).run() }
            },
        )
    }
}

/** [check] for callers that hold the screen's state holders. */
fun check(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    cookieStore: CookieStore,
    settingsStore: SettingsStore,
    loggedIn: MutableState<Boolean?>,
    result: MutableState<CheckResult?>,
    checkedAt: MutableState<LocalTime?>,
) = check(scope, busy.value, cookieStore, settingsStore,
    { loggedIn.value = it }, { result.value = it }, { checkedAt.value = it }, { busy.value = it })

/** The login screen's result: after a login, the screen is logged in and checks. */
fun onActivityResult(
    loggedIn: MutableState<Boolean?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    cookieStore: CookieStore,
    settingsStore: SettingsStore,
    result: MutableState<CheckResult?>,
    checkedAt: MutableState<LocalTime?>,
    activityResult: ActivityResult,
) {
    // Any other result code, such as backing out of the login screen, leaves loggedIn and result
    // as they were.
    if (activityResult.resultCode == Activity.RESULT_OK) {
        loggedIn.value = true
        // loggedIn is set first so the login panel goes away at once; check still sets it back to
        // false if no cookie turns out to be stored.
        check(scope, busy, cookieStore, settingsStore, loggedIn, result, checkedAt)
    }
}

/** The start time dialog's save: a time, or null for the work schedule. */
fun onTimePicked(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    settingsStore: SettingsStore,
    context: Context,
    loggedIn: MutableState<Boolean?>,
    cookieStore: CookieStore,
    result: MutableState<CheckResult?>,
    checkedAt: MutableState<LocalTime?>,
    showPicker: MutableState<Boolean>,
    time: LocalTime?,
) {
    // The picker is hidden before the save starts, so the dialog closes without waiting for the
    // store write.
    showPicker.value = false
    // The save runs in the screen's scope, and ManualStartAction is handed every holder and store
    // that check itself needs.
    scope.launch {
        ManualStartAction(settingsStore, time, context, scope, busy, cookieStore, loggedIn, result, checkedAt).run()
    }
}

/**
 * Shared by the startup effect, the check button and the public overload; callers pass the busy
 * value they currently see together with setters that write into the screen's state.
 */
private fun check(
    scope: CoroutineScope,
    busy: Boolean,
    cookieStore: CookieStore,
    settingsStore: SettingsStore,
    setLoggedIn: (Boolean) -> Unit,
    setResult: (CheckResult?) -> Unit,
    setCheckedAt: (LocalTime) -> Unit,
    setBusy: (Boolean) -> Unit,
) {
    // The guard tests the value the caller passed in, not a live holder, so it sees busy as of the
    // moment of the call.
    if (busy) return
    // Busy is raised before the coroutine starts, so the button shows "확인하는 중" and turns disabled
    // on the next frame.
    setBusy(true)
    scope.launch {
        // The cookie is read again on every check rather than reused from startup, so a cookie
        // removed in the meantime leads to the logged-out state.
        val loaded = cookieStore.load()
        if (loaded == null) {
            // No cookie: the screen switches to the login panel and any earlier result is cleared
            // so it is not shown again after a later login.
            setLoggedIn(false)
            setResult(null)
            setBusy(false)
            return@launch
        }
        // A new client is built for each check from the cookie just loaded.
        val client = HiworksClient.create(loaded)
        // The manual start is read from the store itself rather than from the collected settings,
        // so a start time saved moments earlier is used even if the flow has not emitted it yet;
        // null leaves the start to the work schedule.
        setResult(checkNow(client, LocalDate.now(), settingsStore.read().manualStart))
        // The time recorded is when the check finished, and it is also what CheckResultView uses
        // as "now" when it looks for the next alarm.
        setCheckedAt(LocalTime.now())
        // Busy is cleared last, so the button is only enabled again once result and time are both
        // in place.
        setBusy(false)
    }
}

@Composable
private fun AlarmLines(
    settings: Settings,
    onStartTimeClick: () -> Unit,
    onAlertsClick: () -> Unit,
) {
    val manualStart = settings.manualStart
    // "auto" in string colour means the work schedule decides the start time; a manual time is
    // shown in number colour.
    AssignLine(
        name = "startTime",
        value = manualStart?.format(TIME) ?: "auto",
        valueColor = if (manualStart != null) Palette.number else Palette.string,
        comment = if (manualStart != null) "직접 입력 · 눌러서 변경" else "근무 일정 · 눌러서 변경",
        modifier = Modifier.fillMaxWidth().clickable(onClick = onStartTimeClick).padding(vertical = 12.dp),
    )
    // Offsets are shown in stored order, so a list of 30 and 10 reads "[T-30, T-10]".
    AssignLine(
        name = "alerts",
        value = settings.alerts.joinToString(", ", prefix = "[", postfix = "]") { "T-$it" },
        valueColor = Palette.number,
        comment = "눌러서 변경",
        modifier = Modifier.fillMaxWidth().clickable(onClick = onAlertsClick).padding(vertical = 12.dp),
    )
    // The next planned check comes from the stored settings, with its offset as the comment, e.g.
    // "T-10".
    val next = settings.nextCheck
    if (next != null) {
        AssignLine(
            name = "next",
            value = "${next.date.format(SHORT_DATE)} ${next.at.format(TIME)}",
            valueColor = Palette.number,
            comment = "T-${next.minutesBefore}",
        )
    } else {
        AssignLine(name = "next", value = "none", valueColor = Palette.string)
    }
    val lastCallAt = settings.lastCallAt
    val lastCallResult = settings.lastCallResult
    // The keepalive line appears only when both the time and the result of the last call are
    // stored.
    if (lastCallAt != null && lastCallResult != null) {
        // "200" shows green with its time, "401" shows red with its time, and any other value
        // shows "fail" with the raw value in the comment, e.g. "08:40 · 500".
        val ok = lastCallResult == "200"
        AssignLine(
            name = "keepalive",
            value = if (ok || lastCallResult == "401") lastCallResult else "fail",
            valueColor = if (ok) Palette.green else Palette.red,
            comment = if (ok || lastCallResult == "401") lastCallAt.format(TIME)
            else "${lastCallAt.format(TIME)} · $lastCallResult",
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun StartTimeDialog(
    current: LocalTime,
    onDismiss: () -> Unit,
    onSave: (LocalTime?) -> Unit,
) {
    // A 24-hour picker that starts at the given time; its state lives only as long as the dialog
    // does.
    val state = rememberTimePickerState(
        initialHour = current.hour,
        initialMinute = current.minute,
        is24Hour = true,
    )
    // Confirming saves the picked hour and minute, "자동" saves null, and cancelling or dismissing
    // saves nothing.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = Palette.card,
        text = { TimePicker(state = state) },
        confirmButton = {
            TextButton(onClick = { onSave(LocalTime.of(state.hour, state.minute)) }) { Text("확인") }
        },
        dismissButton = {
            Row {
                // Null clears the manual start, so later checks take the start time from the work
                // schedule again.
                TextButton(onClick = { onSave(null) }) { Text("자동") }
                TextButton(onClick = onDismiss) { Text("취소") }
            }
        },
    )
}

@Composable
private fun AlertsDialog(
    current: List<Long>,
    onDismiss: () -> Unit,
    onSave: (List<Long>) -> Unit,
) {
    // A local copy sorted largest first, so 10 and 30 become 30, 10; edits reach onSave only on
    // confirm, and cancelling drops them.
    var alerts by remember { mutableStateOf(current.sortedDescending()) }
    var adding by remember { mutableStateOf<String?>(null) } // null = 추가 안 함, String = 입력값
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = Palette.card,
        confirmButton = {
            TextButton(onClick = { onSave(alerts) }) { SaveButtonLabel() }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("취소") }
        },
        title = { Text("알림") },
        text = {
            Column {
                Text(
                    "출근 몇 분 전에 확인할지 · 최대 5개",
                    color = Palette.textMuted,
                    fontSize = 12.sp,
                )
                Spacer(Modifier.height(8.dp))
                // One row per offset, in the descending order kept by the local list.
                alerts.forEach { minutes ->
                    Row(
                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            "T-$minutes",
                            modifier = Modifier.width(56.dp),
                            color = Palette.text,
                            fontWeight = FontWeight.Bold,
                            fontFamily = jetBrainsMono,
                        )
                        Text("출근 ${minutes}분 전", modifier = Modifier.weight(1f), color = Palette.textSub, fontSize = 14.sp)
                        // Removal is disabled while only one offset remains, so this dialog can
                        // never save an empty list.
                        Text(
                            "✕",
                            modifier = Modifier
                                .clickable(enabled = alerts.size > 1) {
                                    alerts = alerts.minus(minutes)
                                }.padding(12.dp),
                            color = if (alerts.size > 1) Palette.textFaint else Palette.textDim,
                        )
                    }
                }
                // Copied to a local val so the branches below can smart-cast the delegated state.
                val input = adding
                if (input == null) {
                    // The add row is disabled once the list holds AlarmPlan.MAX_ALERTS entries;
                    // tapping it opens an empty input field.
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .clickable(enabled = alerts.size < AlarmPlan.MAX_ALERTS) { adding = "" }
                            .heightIn(min = 48.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            "＋ 알림 추가",
                            modifier = Modifier.weight(1f),
                            color = if (alerts.size >= AlarmPlan.MAX_ALERTS) Palette.textDim else Palette.brand,
                            fontWeight = FontWeight.Bold,
                        )
                        // Shows the count against the limit, with " 최대" added once the limit is
                        // reached.
                        Text(
                            "${alerts.size}/${AlarmPlan.MAX_ALERTS}" +
                                if (alerts.size < AlarmPlan.MAX_ALERTS) "" else " 최대",
                            color = Palette.textFaint,
                            fontSize = 12.sp,
                            fontFamily = jetBrainsMono,
                        )
                    }
                    // Shown when exactly one offset is left, which is when its ✕ is dimmed and
                    // disabled.
                    if (alerts.size == 1) {
                        Text(
                            "알림은 1개 이상 있어야 합니다",
                            color = Palette.textMuted,
                            fontSize = 12.sp,
                        )
                    }
                } else {
                    // An accepted value is added and the list sorted largest first again, and
                    // setting adding to null closes the field.
                    AddAlertField(
                        input = input,
                        alerts = alerts,
                        onChange = { adding = it },
                        onAdd = { alerts = (alerts + it).sortedDescending(); adding = null },
                    )
                }
            }
        },
    )
}

@Composable
private fun AddAlertField(
    input: String,
    alerts: List<Long>,
    onChange: (String) -> Unit,
    onAdd: (Long) -> Unit,
) {
    // An empty field parses to null; that shows no error but keeps adding disabled.
    val manual = input.toLongOrNull()
    // The range is tested before duplicates, so a value that is both out of range and already
    // listed shows the range message.
    val error = when {
        manual == null -> null
        manual !in AlarmPlan.MINUTES_RANGE ->
            "${AlarmPlan.MINUTES_RANGE.first}~${AlarmPlan.MINUTES_RANGE.last}분 사이로 입력하세요"
        manual in alerts -> "이미 있는 알림입니다"
        else -> null
    }
    val focus = remember { FocusRequester() }
    // Focus is requested once when the field appears, so the number keyboard opens straight away.
    LaunchedEffect(Unit) { focus.requestFocus() }
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
            .border(1.5.dp, Palette.brand, RoundedCornerShape(8.dp)).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("출근 ", color = Palette.textSub, fontSize = 14.sp)
            // The field shows whatever string AlertsDialog keeps in adding; edits go through
            // onChange and return as the new input.
            BasicTextField(
                value = input,
                // 숫자만 남기고 두 자리까지
                onValueChange = { onChange(it.filter(Char::isDigit).take(2)) },
                modifier = Modifier.width(48.dp).focusRequester(focus),
                textStyle = TextStyle(
                    color = Palette.text, fontSize = 18.sp, fontWeight = FontWeight.Bold,
                    fontFamily = jetBrainsMono, textAlign = TextAlign.Center,
                ),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { if (manual != null && error == null) onAdd(manual) }),
                singleLine = true,
                cursorBrush = SolidColor(Palette.brand),
                decorationBox = { innerTextField -> innerTextField() },
            )
            Text(" 분 전", modifier = Modifier.weight(1f), color = Palette.textSub, fontSize = 14.sp)
            // The keyboard's Done action and this button apply the same rule, so both add exactly
            // the same values.
            AppButton(
                text = "추가",
                selected = true,
                onClick = { if (manual != null && error == null) onAdd(manual) },
                enabled = manual != null && error == null,
            )
        }
        // For the range error the message shows the first and last values of
        // AlarmPlan.MINUTES_RANGE.
        if (error != null) Text(error, color = Palette.red, fontSize = 12.sp)
    }
}

@Composable
private fun CheckResultView(
    result: CheckResult,
    today: LocalDate,
    effectiveTime: LocalTime?,
    hasManualStart: Boolean,
    alerts: List<Long>,
    onRelogin: () -> Unit,
) {
    // Empty when no check time is known, in which case the messages below begin with a space.
    val time = effectiveTime?.format(TIME) ?: ""
    when (result) {
        is CheckResult.Ok -> {
            // The check-in time may be absent even when checkedIn is true; each place it is used
            // has its own fallback.
            val checkedAt = result.checkedInAt?.format(TIME)
            when (val expected = result.expected) {
                is ExpectedStart.At -> {
                    val startTime = expected.time.format(TIME)
                    // Once checked in, the big time is the recorded check-in time, or "--:--" if
                    // none came back.
                    if (result.checkedIn) {
                        CommentLine("오늘 ${result.date.format(DATE)} · 출근 확인됨")
                        BigTime(checkedAt ?: "--:--", Palette.green)
                    } else {
                        CommentLine("다음 확인 · 오늘 ${result.date.format(DATE)}")
                        // The next alarm stage is looked up on the result's date from the time the
                        // check finished, or from the current time if no check time is set.
                        val nextAlarm = AlarmPlan.nextStage(
                            date = result.date,
                            start = expected.time,
                            alerts = alerts,
                            now = result.date.atTime(effectiveTime ?: LocalTime.now()),
                        )
                        // A null stage means nothing is left to fire today, so the big time shows
                        // "--:--".
                        if (nextAlarm != null) {
                            BigTime(nextAlarm.at.format(TIME), Palette.text)
                        } else {
                            BigTime("--:--", Palette.textDim)
                        }
                    }
                    // The comment follows the current settings, so it can differ from the setting
                    // that was used when this result was checked.
                    AssignLine(
                        name = "start",
                        value = startTime,
                        valueColor = Palette.number,
                        comment = if (hasManualStart) "직접 입력" else "근무 일정",
                    )
                }
                is ExpectedStart.NoWork -> {
                    // No work today: no alarms are planned and no start time is shown.
                    CommentLine("오늘 ${result.date.format(DATE)} · 휴일 또는 종일 휴가")
                    BigTime("--:--", Palette.textDim)
                    AssignLine(name = "alarms", value = "none", valueColor = Palette.string, comment = "휴일·휴가")
                }
                is ExpectedStart.Unknown -> {
                    CommentLine("오늘 ${result.date.format(DATE)}")
                    BigTime("--:--", Palette.textDim)
                    // The start time could not be determined; the reason from the result is shown
                    // in red next to it.
                    AssignLine(
                        name = "start",
                        value = "unknown",
                        valueColor = Palette.red,
                        comment = expected.reason,
                        commentColor = Palette.red,
                    )
                }
            }
            // Shown for every Ok result whatever the expected start; "yes" stands in when checked
            // in without a recorded time.
            if (result.checkedIn) {
                AssignLine(
                    name = "checkedIn",
                    value = checkedAt ?: "yes",
                    valueColor = Palette.number,
                    comment = "하이웍스 기록",
                )
            } else {
                AssignLine(name = "checkedIn", value = "none", valueColor = Palette.string)
            }
        }
        CheckResult.SessionExpired -> {
            // An expired session carries no date of its own, so the header uses today's date.
            CommentLine("오늘 ${today.format(DATE)}")
            BigTime("--:--", Palette.textDim)
            MessagePanel(
                tag = "401",
                tagColor = Palette.red,
                background = Palette.errorBg,
                borderColor = Palette.errorBorder,
                body = "$time 확인에서 세션이 만료됐습니다. 다시 로그인해야 출근 여부를 확인할 수 있습니다.",
                note = "회사 밖에서 접속이 제한된 경우에도 이렇게 보일 수 있습니다.",
                actionLabel = "다시 로그인",
                onAction = onRelogin,
            )
        }
        is CheckResult.Failed -> {
            CommentLine("오늘 ${today.format(DATE)}")
            BigTime("--:--", Palette.textDim)
            // A failed check shows the reason from the result as the note and offers no button,
            // unlike the login and 401 panels.
            MessagePanel(
                tag = "WARN",
                tagColor = Palette.orange,
                background = Palette.warnBg,
                borderColor = Palette.warnBorder,
                body = "$time 출근 여부를 확인하지 못했습니다. 하이웍스 앱에서 직접 확인하세요.",
                note = result.reason,
            )
        }
    }
}
