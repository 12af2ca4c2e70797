/*
 * Bridges JavaScript requests to start and stop an Android call service and settles each start
 * request's promise once the service reports back. start checks the token, microphone permission
 * and a current activity, records the token in LumaCallService.currentToken, stores the promise
 * and launches the service. The receiver registered in OnCreate resolves a pending start on the
 * READY action, or rejects it and emits onCallEnded on STOPPED. A 5-second timer rejects
 * unanswered starts, and OnDestroy tears everything down.
 */
package expo.modules.lumacallservice

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.concurrent.ConcurrentHashMap

class LumaCallServiceModule : Module() {
  /**
   * Every path removes a promise from this map before settling it, so only the path that removes
   * it settles it.
   */
  private val starts = ConcurrentHashMap<String, Promise>()
  private val handler = Handler(Looper.getMainLooper())
  private var receiver: BroadcastReceiver? = null
  /**
   * Keeps the context used for registration so that teardown and the timeout stop the service
   * through it, without calling getContext again.
   */
  private var registeredContext: Context? = null
  private fun getContext(): Context = appContext.reactContext ?: throw IllegalArgumentException("Application indisponible.")

  override fun definition() = ModuleDefinition {
    Name("LumaCallService")
    Events("onCallEnded")

    OnCreate {
      receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
          // Broadcasts without a token extra are ignored.
          val token = intent?.getStringExtra("token") ?: return
          if (intent.action == "app.luma.messenger.CALL_SERVICE_READY") {
            starts.remove(token)?.resolve()
            return
          }
          // Only the STOPPED action reaches this point. If the start already resolved, remove
          // returns null and only the event is sent.
          starts.remove(token)?.reject(
            "CALL_SERVICE_STOPPED",
            "Le service d’appel Android n’a pas pu démarrer.",
            null
          )
          // onCallEnded fires on every STOPPED broadcast, whether or not a start was pending.
          sendEvent("onCallEnded", mapOf("token" to token))
        }
      }
      val filter = IntentFilter("app.luma.messenger.CALL_SERVICE_STOPPED")
      filter.addAction("app.luma.messenger.CALL_SERVICE_READY")
      registeredContext = getContext()
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // On API 33 and above the receiver is registered as not exported.
        getContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
      } else {
        @Suppress("DEPRECATION")
        getContext().registerReceiver(receiver, filter)
      }
    }

    AsyncFunction("start") { token: String, camera: Boolean, promise: Promise ->
      if (token.isEmpty() || token.length > 120) throw IllegalArgumentException("Identifiant d’appel invalide.")
      if (getContext().checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
        throw IllegalStateException("Autorisez le microphone avant de rejoindre l’appel.")
      }
      if (appContext.currentActivity == null) throw IllegalStateException("Ouvrez Luma avant de rejoindre l’appel.")
      LumaCallService.currentToken = token
      // A second start with the same token rejects the earlier promise and keeps the new one.
      starts.put(token, promise)?.reject("CALL_SERVICE_REPLACED", "Cette demande a été remplacée.", null)
      val intent = Intent(getContext(), LumaCallService::class.java)
        .putExtra("token", token)
        .putExtra("camera", camera)
      try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          getContext().startForegroundService(intent)
        } else {
          getContext().startService(intent)
        }
      } catch (error: Exception) {
        // Clears the shared token only if no later start has overwritten it.
        if (LumaCallService.currentToken == token) LumaCallService.currentToken = null
        starts.remove(token)?.reject(
          "CALL_SERVICE_START_FAILED",
          "Impossible de maintenir cet appel Android en arrière-plan.",
          error
        )
      }
      // Reject if the service has not reported back within 5 seconds
      handler.postDelayed({
        // The two-argument remove succeeds only while this exact promise is still pending. A timer
        // left by a replaced or already settled request therefore does nothing.
        if (starts.remove(token, promise)) {
          promise.reject("CALL_SERVICE_TIMEOUT", "Le service d’appel Android ne répond pas.", null)
          if (LumaCallService.currentToken == token) {
            LumaCallService.currentToken = null
            registeredContext?.stopService(Intent(registeredContext, LumaCallService::class.java))
          }
        }
      }, 5000)
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("stop") { token: String ->
      starts.remove(token)?.reject("CALL_SERVICE_CANCELLED", "Appel terminé.", null)
      // With a stale token, stop only cancels that token's pending promise and leaves the running
      // service alone.
      if (LumaCallService.currentToken == token) {
        LumaCallService.currentToken = null
        getContext().stopService(Intent(getContext(), LumaCallService::class.java))
      }
    }.runOnQueue(Queues.MAIN)

    OnDestroy {
      registeredContext?.let { ctx -> receiver?.let { ctx.unregisterReceiver(it) } }
      receiver = null
      LumaCallService.currentToken = null
      registeredContext?.stopService(Intent(registeredContext, LumaCallService::class.java))
      starts.values.forEach {
        it.reject("CALL_SERVICE_DESTROYED", "Luma a fermé le service d’appel.", null)
      }
      starts.clear()
      // Drops pending timeouts so they cannot fire after teardown.
      handler.removeCallbacksAndMessages(null)
      registeredContext = null
    }
  }
}
