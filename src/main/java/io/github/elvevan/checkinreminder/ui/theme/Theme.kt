/*
 * Builds the app's Material3 light theme from Palette colours and the bundled font families.
 * AppTheme pairs a colour scheme with a Typography in which several slots share one base style:
 * NanumGothic Coding, Korean locale, 1.5em line height and phrase-level word breaking.
 */
package io.github.elvevan.checkinreminder.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.intl.LocaleList
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.unit.em

import io.github.elvevan.checkinreminder.R

/** 폰트 — JetBrains Mono·나눔고딕 코딩. */
val jetBrainsMono = FontFamily(
    Font(R.font.jetbrains_mono_regular, FontWeight.Normal),
    Font(R.font.jetbrains_mono_bold, FontWeight.Bold),
)
/**
 * Only Normal and Bold faces are bundled, so other requested weights are matched to one of these
 * two.
 */
val nanumGothicCoding = FontFamily(
    Font(R.font.nanum_gothic_coding_regular, FontWeight.Normal),
    Font(R.font.nanum_gothic_coding_bold, FontWeight.Bold),
)

/** 전역 베이스 텍스트 — 기본색·폰트·줄간격(line-height)·단어단위 줄바꿈(word-break). */
private val baseText = TextStyle(
    color = Palette.text,
    fontFamily = nanumGothicCoding,
    // 언어=한국어 + 줄바꿈=단어(구)단위
    localeList = LocaleList("ko-KR"),
    lineHeight = 1.5.em,
    lineBreak = LineBreak.Paragraph.copy(wordBreak = LineBreak.WordBreak.Phrase),
)

/** 화이트/클린 톤 Material3 테마. */
@Composable
fun AppTheme(content: @Composable () -> Unit) {
    // Roles not passed here, such as secondary or surfaceVariant, keep lightColorScheme defaults
    // and do not follow Palette.
    val scheme = lightColorScheme(
        primary = Palette.brand,
        onPrimary = Palette.onBrand,
        background = Palette.bg,
        onBackground = Palette.text,
        surface = Palette.surface,
        onSurface = Palette.text,
        error = Palette.red,
    )
    // Editing baseText changes headlines and body text alike, while unset slots such as
    // displayLarge or labelSmall keep Material defaults without the Korean line-break rules.
    MaterialTheme(
        colorScheme = scheme,
        typography = Typography(
            headlineSmall = baseText,
            titleLarge = baseText,
            bodyLarge = baseText,
            bodyMedium = baseText,
            bodySmall = baseText,
            labelLarge = baseText,
        ),
        content = content,
    )
}
