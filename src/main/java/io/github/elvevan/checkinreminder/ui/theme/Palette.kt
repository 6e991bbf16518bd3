package io.github.elvevan.checkinreminder.ui.theme

import androidx.compose.ui.graphics.Color

/** 화이트 / 클린 톤 팔레트. */
object Palette {
    // 배경
    val bg = Color(0xFFF6F8FA)
    /**
     * Every value is ARGB with an FF alpha byte, so all palette colors are fully opaque.
     */
    val card = Color(0xFFFFFFFF)
    val surface = Color(0xFFEEF2F6)
    val border = Color(0xFFD8DEE5)
    val divider = Color(0xFFEEF1F4)

    // 텍스트
    val text = Color(0xFF1B2430)
    val textSub = Color(0xFF4A5562)
    val textMuted = Color(0xFF66717E)
    val textFaint = Color(0xFF8A939E)
    val textDim = Color(0xFFB5BDC6)

    // 브랜드 (블루)
    val brand = Color(0xFF0080DD)
    val onBrand = Color(0xFFFFFFFF)
    val onBrandSub = Color(0xFFCFE6F8)

    // 알람 / 시계 (앰버)
    val alarm = Color(0xFFFF9A3D)
    val alarmBg = Color(0xFFFFF4EA)

    val green = Color(0xFF1F7A3A)
    val red = Color(0xFFC4321C)

    // 신택스 하이라이트
    val orange = Color(0xFFC25E00)
    val key = Color(0xFF0068B5) // 블루
    val number = Color(0xFF1B2430) // 숫자는 기본 텍스트색
    val string = Color(0xFF1F7A3A) // 문자열은 초록

    /**
     * Holds the same value as orange, so the two must be changed together to stay matched.
     */
    val keyword = Color(0xFFC25E00) // orange

    val warnBg = Color(0xFFFFF3EC)
    val warnBorder = Color(0xFFF3C9B2)

    val errorBg = Color(0xFFFDEDEA)
    val errorBorder = Color(0xFFF2C4BC)

    // 긴 본문(안내/메시지) 텍스트
    val messageText = Color(0xFF5A2E17)
}
