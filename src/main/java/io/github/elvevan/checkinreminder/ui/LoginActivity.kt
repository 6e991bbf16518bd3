/*
 * Runs a web sign-in page inside a WebView and, once a page URL satisfies HiworksLogin.isLoggedIn,
 * reads the session cookie from CookieManager, checks it with one workInfo call and stores it
 * through CookieStore. LoginScreen holds the Compose state (address, verifying, error, webView)
 * that the WebViewClient callbacks write into, while AddressBar only renders the scheme and host
 * of the current address. When saveSession returns null, LoginScreen calls AlarmWork.keepAlive and
 * onLoggedIn, so LoginActivity sets RESULT_OK and finishes. Any other return is shown as a warning
 * with a retry action, and each return path of saveSession clears the WebView's cookies.
 */
package io.github.elvevan.checkinreminder.ui

import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import io.github.elvevan.checkinreminder.alarm.AlarmWork
import io.github.elvevan.checkinreminder.data.ApiResult
import io.github.elvevan.checkinreminder.data.CookieStore
import io.github.elvevan.checkinreminder.data.HiworksClient
import io.github.elvevan.checkinreminder.data.HiworksLogin
import io.github.elvevan.checkinreminder.ui.theme.AppTheme
import io.github.elvevan.checkinreminder.ui.theme.Palette
import io.github.elvevan.checkinreminder.ui.theme.jetBrainsMono
import java.security.GeneralSecurityException
import kotlinx.coroutines.launch

/** Shows [LoginScreen]; returns RESULT_OK once the session is stored. */
class LoginActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Edge-to-edge drawing puts content behind the system bars, which is why LoginScreen pads
        // for the navigation bar and the IME.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContent {
            AppTheme {
                // Only onLoggedIn sets a result; onBack finishes without one, so the caller
                // receives the default RESULT_CANCELED.
                LoginScreen(
                    onLoggedIn = {
                        setResult(Activity.RESULT_OK)
                        finish()
                    },
                    onBack = { finish() },
                )
            }
        }
    }
}

@Composable
private fun LoginScreen(
    onLoggedIn: () -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var address by remember { mutableStateOf(HiworksLogin.START_URL) }
    var verifying by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Null until the AndroidView factory runs; BackHandler and the retry action both reach the
    // page through this reference.
    var webView: WebView? by remember { mutableStateOf(null) }
    // The guard makes verification one-shot: redirects can start several dashboard pages, but only
    // the first starts saveSession, and nothing more runs while an error is shown until retry
    // clears it.
    val onDashboard = remember(scope, context, onLoggedIn) {
        { view: WebView ->
            if (!verifying && error == null) {
                verifying = true
                // Stops the dashboard load so the page does not keep loading under the verifying
                // overlay.
                view.stopLoading()
                scope.launch {
                    val err = saveSession(CookieStore(context))
                    // Uses the application context so the scheduled work is not tied to this
                    // activity.
                    if (err == null) AlarmWork.keepAlive(context.applicationContext)
                    verifying = false
                    // verifying is reset on both outcomes; on failure the message replaces the
                    // notes and the overlay disappears.
                    if (err == null) onLoggedIn() else error = err
                }
            }
        }
    }
    BackHandler {
        val wv = webView
        // System back walks the web history first and closes the screen only from the first page.
        if (wv != null && wv.canGoBack()) wv.goBack() else onBack()
    }
    Column(
        Modifier
            .fillMaxSize()
            .background(Palette.bg)
            .navigationBarsPadding()
            .imePadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        AddressBar(address, onBack)
        // weight(1f) gives the WebView whatever height is left between the address bar and the
        // notes column.
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { ctx ->
                    WebView(ctx).apply {
                        // JavaScript and DOM storage are enabled for the sign-in page, while file
                        // and content URI access stay off.
                        settings.apply {
                            javaScriptEnabled = true
                            domStorageEnabled = true
                            allowFileAccess = false
                            allowContentAccess = false
                        }
                        webViewClient = object : WebViewClient() {
                            override fun shouldOverrideUrlLoading(
                                view: WebView,
                                request: WebResourceRequest,
                            ): Boolean {
                                // Returning true cancels the navigation without handling it, so
                                // any non-https link (http, intent and so on) is dropped; https
                                // loads normally.
                                return request.url.scheme != "https"
                            }

                            override fun onPageStarted(
                                view: WebView,
                                url: String?,
                                favicon: Bitmap?,
                            ) {
                                // onPageStarted runs for every navigation and redirect, so the bar
                                // follows each hop; a null URL becomes an empty string and renders
                                // with an empty scheme and host.
                                address = url.orEmpty()
                                if (HiworksLogin.isLoggedIn(url)) onDashboard(view)
                            }
                        }
                        // The view is published to state only after the first load is queued.
                        loadUrl(HiworksLogin.START_URL)
                        webView = this
                    }
                },
                onRelease = { it.destroy() },
            )
            // Covers the WebView completely while the session is being checked.
            if (verifying) {
                Box(
                    Modifier.fillMaxSize().background(Palette.bg),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = "// 세션을 확인하는 중",
                        color = Palette.textMuted,
                        fontSize = 13.sp,
                    )
                }
            }
        }
        Column(Modifier.padding(16.dp)) {
            val err = error
            // Retry clears error so the dashboard guard can fire again. Because saveSession has
            // already wiped the cookies, reloading START_URL means signing in again.
            if (err != null) {
                MessagePanel(
                    tag = "WARN",
                    tagColor = Palette.orange,
                    background = Palette.warnBg,
                    borderColor = Palette.warnBorder,
                    body = err,
                    actionLabel = "다시 로그인",
                    onAction = {
                        error = null
                        webView?.loadUrl(HiworksLogin.START_URL)
                    },
                )
            } else {
                // With no error, the three notes take the place of the warning panel.
                CommentLine("비밀번호는 하이웍스 페이지에만 입력합니다")
                CommentLine("앱은 비밀번호를 저장하지 않습니다")
                CommentLine("로그인 뒤 세션 쿠키만 기기에 암호화해 둡니다")
            }
        }
    }
}

@Composable
private fun AddressBar(
    address: String,
    onBack: () -> Unit,
) {
    // Only the scheme and host are displayed; the path and query of the address are never shown.
    val uri = Uri.parse(address)
    val secure = uri.scheme == "https"
    BrandBar {
        // This 48dp back glyph calls onBack directly and closes the screen without stepping
        // through web history.
        Box(
            Modifier.size(48.dp).clickable(onClick = onBack),
            contentAlignment = Alignment.Center,
        ) {
            Text(text = "‹", color = Palette.onBrand, fontSize = 22.sp, fontFamily = jetBrainsMono)
        }
        val origin = buildAnnotatedString {
            // The scheme is green only when it is exactly "https"; anything else, including an
            // empty scheme, is red.
            withStyle(SpanStyle(color = if (secure) Palette.green else Palette.red)) {
                append(uri.scheme.orEmpty())
            }
            withStyle(SpanStyle(color = Palette.textFaint)) { append("://") }
            withStyle(SpanStyle(color = Palette.text)) { append(uri.host.orEmpty()) }
        }
        Text(
            text = origin,
            fontFamily = jetBrainsMono,
            fontSize = 13.sp,
            maxLines = 1,
            modifier = Modifier
                .weight(1f)
                .background(Palette.card, RoundedCornerShape(6.dp))
                .padding(horizontal = 12.dp, vertical = 8.dp),
        )
        Spacer(Modifier.width(16.dp))
    }
}

/** 로그인 완료 시 인증 쿠키를 검증하고 저장한다. 저장하면 null, 아니면 메시지. */
private suspend fun saveSession(store: CookieStore): String? {
    val cm = CookieManager.getInstance()
    // If sessionId finds no session in the cookie header, cookies are cleared and saveSession
    // returns a message without making any network call.
    val sid = HiworksLogin.sessionId(cm.getCookie(HiworksLogin.COOKIE_URL))
        ?: run {
            cm.removeAllCookies(null)
            cm.flush()
            return "세션 쿠키를 찾지 못했습니다."
        }
    // 쿠키를 저장하기 전에 세션을 한 번 검증한다.
    val client = HiworksClient.create(sid)
    // The session is used once against workInfo, and only a Success result leads to storing it.
    return when (val result = client.workInfo()) {
        is ApiResult.Success -> {
            try {
                store.save(sid)
                // After a successful save the WebView cookies are removed, so the session remains
                // only in CookieStore; flush persists the removal.
                cm.removeAllCookies(null)
                cm.flush()
                null
            } catch (_: GeneralSecurityException) {
                cm.removeAllCookies(null)
                cm.flush()
                "세션을 기기에 저장하지 못했습니다."
            }
        }
        ApiResult.SessionExpired -> {
            cm.removeAllCookies(null)
            cm.flush()
            "로그인을 확인하지 못했습니다 (401). 회사 밖에서 접속이 제한된 경우에도 이렇게 될 수 있습니다."
        }
        is ApiResult.Failed -> {
            cm.removeAllCookies(null)
            cm.flush()
            // Reasons are matched by prefix: one beginning with "network" gives the network
            // message, "HTTP 503" matches "HTTP 5" as a server error, and anything else, such as
            // "HTTP 404", falls through to the message saying the attendance feature is not in
            // use.
            when {
                result.reason.startsWith("network") -> "네트워크 오류로 로그인을 확인하지 못했습니다."
                result.reason.startsWith("HTTP 5") ->
                    "하이웍스 서버 오류로 로그인을 확인하지 못했습니다."
                else -> "이 회사는 하이웍스 근태관리를 쓰지 않는 것 같습니다."
            }
        }
    }
}
