package io.github.elvevan.checkinreminder.notify

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import io.github.elvevan.checkinreminder.R
import io.github.elvevan.checkinreminder.domain.Notice
import io.github.elvevan.checkinreminder.ui.MainActivity
import java.time.format.DateTimeFormatter

/** Posts a [Notice] as a notification; tapping it opens the app. */
object Notifier {
    private const val CHANNEL = "checkin"
    private val TIME = DateTimeFormatter.ofPattern("HH:mm")

    fun show(context: Context, notice: Notice) {
        val nm = context.getSystemService(NotificationManager::class.java)!!
        nm.createNotificationChannel(NotificationChannel(CHANNEL, "출근 체크", NotificationManager.IMPORTANCE_HIGH))
        val (id, title, text) = when (notice) {
            is Notice.CheckIn -> Triple(
                1,
                "${notice.minutesBefore}분 뒤 출근",
                "${notice.start.format(TIME)} 출근까지 ${notice.minutesBefore}분 남았습니다. 아직 출근 기록이 없습니다.",
            )
            Notice.Login -> Triple(2, "다시 로그인하세요", "하이웍스 세션이 만료됐습니다. 로그인해야 출근 여부를 확인할 수 있습니다.")
            is Notice.Failed -> Triple(
                3,
                "출근 여부를 확인하지 못했습니다",
                (if (notice.network) "네트워크 오류입니다. " else "") + "하이웍스 앱에서 직접 확인하세요.",
            )
        }
        val open = PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        nm.notify(id, notification)
    }
}
