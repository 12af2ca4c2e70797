/*
 * Plays the Expo host for LumaCallServiceModule under Robolectric and runs LumaCallService as
 * Android would, for tests and for a command line. Each Call records its promise outcome, and each
 * module event adds its token to ended. run idles the looper and delivers service starts and stops
 * until nothing is left.
 */
package expo.modules.lumacallservice

import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper.idleMainLooper

class Call(private val name: String) : Promise {
  var outcome: String? = null

  /**
   * A resolve is recorded as the code "resolved", so outcome holds either that or a rejection
   * code.
   */
  override fun resolve(value: Any?) = reject("resolved", "", null)

  override fun reject(code: String, message: String?, cause: Throwable?) = println("$name -> $code $message").also { outcome = code }
}

// Does the Expo host's part as its autolinking lists the module in expo-module.config.json, and runs the service as Android would.
@RunWith(RobolectricTestRunner::class)
class LumaCallHost {
  val app = RuntimeEnvironment.getApplication()
  val ended = mutableListOf<Any?>()
  val module = LumaCallServiceModule()
  val definition = module.definition()
  private var service: ServiceController<LumaCallService>? = null
  private var startId = 0

  init {
    shadowOf(app).grantPermissions(RECORD_AUDIO)
    module.appContext = AppContext(app, Robolectric.buildActivity(Activity::class.java).setup().get())
    module.eventListener = { name, body -> ended += body["token"].also { println("$name $it") } }
    definition.onCreate()
  }

  /**
   * Throws if no function has that name. The Call's name lists its arguments, such as start[a,
   * false].
   */
  fun call(name: String, vararg args: Any?) = Call("$name${args.toList()}").also { definition.functions[name]!!.call(args.toList(), it) }

  fun run(vararg calls: Call): List<String?> {
    do {
      idleMainLooper()
      // A stopService request destroys the one controller.
      val stopped = shadowOf(app).nextStoppedService?.also { destroyService() }
      val started = generateSequence { shadowOf(app).nextStartedService }.toList()
      started.forEach {
        // One instance serves every start, and each start gets the next startId.
        service = service ?: Robolectric.buildService(LumaCallService::class.java).create()
        service!!.get().onStartCommand(it, 0, ++startId)
      }
      // Android stops a service only when stopSelf got its latest start id, so a later start keeps
      // it alive.
      if (service?.get()?.let { shadowOf(it).stopSelfId } == startId) destroyService()
    } while (stopped != null || started.isNotEmpty())
    return calls.map { it.outcome }
  }

  fun notification() = service?.get()?.let { "${shadowOf(it).lastForegroundNotification.extras.getString("android.title")}, type ${it.foregroundServiceType}" }

  private fun destroyService() {
    service?.destroy()
    service = null
  }

  @Test
  fun main() {
    System.getProperty("luma.args", "").split(" ").filter(String::isNotEmpty).forEach {
      // An argument such as start:b:camera gives command start and token b. Any command but stop
      // is treated as a start.
      val (command, token) = it.split(":")
      run(if (command == "stop") call("stop", token) else call("start", token, it.endsWith(":camera")))
      println("notification: ${notification()}")
    }
    definition.onDestroy()
    run()
  }

  companion object {
    @JvmStatic
    fun main(args: Array<String>) {
      System.setProperty("robolectric.usePreinstrumentedJars", "false")
      System.setProperty("luma.args", args.joinToString(" "))
      JUnitCore.main(LumaCallHost::class.java.name)
    }
  }
}
