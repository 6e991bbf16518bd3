/*
 * Draws the app's shared Compose building blocks in a code-editor look: a brand-colored top bar,
 * comment-styled lines, a large time readout, colored assignment lines, message panels and
 * buttons. BrandBar supplies the filled, inset-padded row, and TopBar fills it with a title, a
 * version label and a status pill pushed to the right edge. MessagePanel reuses AppButton for its
 * optional action and passes its tag color so the button matches the tag. Every composable renders
 * only from its arguments plus Palette colors and theme fonts, holding no state of its own.
 */
package io.github.elvevan.checkinreminder.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import io.github.elvevan.checkinreminder.ui.theme.Palette
import io.github.elvevan.checkinreminder.ui.theme.jetBrainsMono
import io.github.elvevan.checkinreminder.ui.theme.nanumGothicCoding

// 브랜드 바 — 브랜드 색을 채우고 status bar 영역 패딩, 최소 높이를 건다.
// 내용은 호출처가 RowScope 로 채운다(TopBar: 로고+버전+상태).
@Composable
fun BrandBar(content: @Composable RowScope.() -> Unit) {
    // Background comes before statusBarsPadding, so the brand color also fills the area under the
    // status bar. heightIn follows the padding, so the 56dp minimum applies to the content area
    // below that inset.
    Row(
        Modifier.fillMaxWidth().background(Palette.brand).statusBarsPadding().heightIn(min = 56.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) { content() }
}

// 상단 바 — 브랜드색 + 로고/버전 + 우측 상태 뱃지.
@Composable
fun TopBar(status: String, statusColor: Color) {
    BrandBar {
        Spacer(Modifier.width(16.dp))
        Text("출근 체크 알림", color = Palette.onBrand, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.width(8.dp))
        Text("v0.1.0", color = Palette.onBrandSub, fontSize = 11.sp, fontFamily = jetBrainsMono)
        // The weighted spacer takes all leftover width, which pins the status pill to the right.
        // With long status text, this spacer shrinks first.
        Spacer(Modifier.weight(1f))
        Row(
            Modifier.background(Palette.card, RoundedCornerShape(4.dp)).padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 6dp dot and the status text both use statusColor, so a single argument tints the
            // whole badge.
            Box(Modifier.size(6.dp).background(statusColor, CircleShape))
            Spacer(Modifier.width(6.dp))
            Text(status, color = statusColor, fontSize = 11.sp, fontFamily = jetBrainsMono)
        }
        Spacer(Modifier.width(16.dp))
    }
}

// 주석 한 줄 (// ...)
@Composable
fun CommentLine(text: String, color: Color = Palette.textMuted) {
    // The "// " prefix is added here, so callers pass bare text. Empty text still renders "// ".
    Text("// $text", color = color, fontSize = 12.sp)
}

// 큰 시간 표시
@Composable
fun BigTime(text: String, color: Color) {
    // The negative spacing is relative to font size: at 84sp, -0.06em pulls each glyph pair about
    // 5sp closer.
    Text(text, color = color, fontSize = 84.sp, fontWeight = FontWeight.Bold,
        fontFamily = jetBrainsMono, letterSpacing = (-0.06).em)
}

// "변수 = 값  // 주석" — 값 부분은 valueColor, 주석은 commentColor.
@Composable
fun AssignLine(name: String, value: String, valueColor: Color, comment: String? = null, commentColor: Color = Palette.textMuted, modifier: Modifier = Modifier) {
    // Each part gets its own span. The name and " = " colors are fixed by Palette, and only the
    // value and comment colors come from the caller. For example, name "start", value "09:00" and
    // comment "x" render "start = 09:00  // x", with the comment in nanumGothicCoding.
    Text(
        buildAnnotatedString {
            withStyle(SpanStyle(color = Palette.key, fontFamily = jetBrainsMono)) { append(name) }
            withStyle(SpanStyle(color = Palette.textSub, fontFamily = jetBrainsMono)) { append(" = ") }
            withStyle(SpanStyle(color = valueColor, fontFamily = jetBrainsMono)) { append(value) }
            // Only null skips the trailing comment. An empty comment still appends "  // ".
            if (comment != null) {
                withStyle(SpanStyle(color = commentColor, fontFamily = nanumGothicCoding)) { append("  // $comment") }
            }
        },
        modifier = modifier,
        fontSize = 14.sp,
    )
}

// 메시지 패널 — 좌측 태그 + 메시지, 선택적 주석과 액션 버튼.
@Composable
fun MessagePanel(
    tag: String,
    tagColor: Color,
    background: Color,
    borderColor: Color,
    body: String,
    note: String? = null,
    actionLabel: String? = null,
    onAction: () -> Unit = {},
) {
    // The fill and the border share the same 6dp shape so their corners line up. Padding is
    // applied last, so it sits inside the border. spacedBy adds gaps only between children that
    // are present, so an absent note or action leaves no extra space.
    Column(
        Modifier.fillMaxWidth().background(background, RoundedCornerShape(6.dp)).border(1.dp, borderColor, RoundedCornerShape(6.dp)).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Top alignment keeps the tag pill level with the first line when a long body wraps under
        // itself.
        Row(verticalAlignment = Alignment.Top) {
            Text(tag,
                Modifier.background(tagColor, RoundedCornerShape(3.dp)).padding(horizontal = 5.dp, vertical = 1.dp),
                color = Palette.onBrand, fontSize = 10.sp, fontWeight = FontWeight.Bold, fontFamily = jetBrainsMono)
            Spacer(Modifier.width(8.dp))
            Text(body, color = Palette.messageText, fontSize = 13.sp, lineHeight = 19.sp)
        }
        if (note != null) {
            Text(note, color = Palette.textMuted, fontSize = 11.sp, lineHeight = 16.sp)
        }
        if (actionLabel != null) {
            // selected is always true here, so the action is drawn as a filled button in tagColor
            // and stays enabled.
            AppButton(text = actionLabel, selected = true, onClick = onAction, modifier = Modifier.fillMaxWidth(), color = tagColor)
        }
    }
}

// 버튼 — 선택 여부에 따라 스타일이 바뀐다:
//   선택됨   채움 배경=color(비활성이면 surface), 글자=onBrand, 굵게.
//   미선택   card 배경 + 얇은 border, 글자=textSub.
//   비활성이면 글자=textFaint.
// 최소 높이 48dp(터치 타겟), 내용은 가운데 정렬.
@Composable
fun AppButton(text: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, color: Color = Palette.brand) {
    val shape = RoundedCornerShape(6.dp)
    // Clipping before background and clickable keeps both the fill and the press ripple inside the
    // rounded corners.
    val base = modifier.heightIn(min = 48.dp).clip(shape)
    val styled = if (selected) base.background(if (enabled) color else Palette.surface, shape)
                 else base.background(Palette.card, shape).border(1.dp, Palette.border, shape)
    // Padding comes after clickable, so the padded margin is part of the touch area too.
    Box(styled.clickable(enabled = enabled, onClick = onClick).padding(horizontal = 12.dp), contentAlignment = Alignment.Center) {
        // In the color choice, disabled is checked before selected. For example, selected=true
        // with enabled=false gives a surface background, textFaint text and bold 14sp.
        Text(
            text, fontSize = if (selected) 14.sp else 13.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            color = when { !enabled -> Palette.textFaint; selected -> Palette.onBrand; else -> Palette.textSub },
        )
    }
}
