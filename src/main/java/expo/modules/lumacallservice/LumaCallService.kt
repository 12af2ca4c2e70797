/*
 * Keeps a call alive as a foreground service and reports what happens to each call token through
 * broadcasts sent only to this app. A start intent carries a token and a camera flag. The service
 * enters the foreground, then adopts the token and broadcasts it ready if it equals currentToken,
 * and otherwise broadcasts it stopped.
 */
package expo.modules.lumacallservice

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

class LumaCallService : Service() {
  companion object {
    /**
     * A start whose token differs from this value is refused, even while another call is held.
     */
    var currentToken: String? = null
  }

  private var token: String? = null

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val next = intent?.getStringExtra("token") ?: return START_NOT_STICKY
    // startForeground is tried before the token is compared, and a refusal stops the service only
    // when it holds no call.
    if (!startForeground(intent.getBooleanExtra("camera", false)) || next != currentToken) {
      broadcast(next)
      if (token == null) stopSelf(startId)
    } else {
      // Adopting a different token first reports the replaced call as stopped.
      token?.takeIf { it != next }?.let { broadcast(it) }
      token = next
      broadcast(next, "app.luma.messenger.CALL_SERVICE_READY")
    }
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    token?.let { broadcast(it) }
    super.onDestroy()
  }

  private fun startForeground(camera: Boolean): Boolean {
    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      getSystemService(NotificationManager::class.java)?.createNotificationChannel(
        NotificationChannel("luma_call", "Appels en cours", NotificationManager.IMPORTANCE_LOW)
      )
      Notification.Builder(this, "luma_call")
    } else {
      @Suppress("DEPRECATION")
      Notification.Builder(this)
    }
    val notification = builder.setSmallIcon(applicationInfo.icon).setContentTitle("Appel Luma en cours").setOngoing(true).build()
    // Any exception makes this return false. On Q and later, MICROPHONE is 128 and CAMERA is 64,
    // so a camera call gets type 192.
    return runCatching {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val microphone = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        startForeground(1, notification, if (camera) microphone or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA else microphone)
      } else {
        startForeground(1, notification)
      }
    }.isSuccess
  }

  private fun broadcast(token: String, action: String = "app.luma.messenger.CALL_SERVICE_STOPPED") =
    sendBroadcast(Intent(action).setPackage(packageName).putExtra("token", token))
}
