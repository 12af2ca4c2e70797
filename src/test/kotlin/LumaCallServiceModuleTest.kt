/*
 * Checks the module's promise outcomes, ended tokens and foreground notification through
 * LumaCallHost, with a fresh host for each test.
 */
package expo.modules.lumacallservice

import android.Manifest.permission.RECORD_AUDIO
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper.idleMainLooper

@RunWith(RobolectricTestRunner::class)
class LumaCallServiceModuleTest {
  private val host = LumaCallHost()

  private fun start(token: String, camera: Boolean = false) = host.call("start", token, camera)

  @Test
  fun startKeepsTheCallInTheForeground() {
    assertEquals(listOf("resolved"), host.run(start("a")))
    assertEquals("Appel Luma en cours, type 128", host.notification())
    host.run(start("b", true))
    // Type 128 is the microphone alone and the camera flag adds 64, while starting b reports a as
    // ended.
    assertEquals("Appel Luma en cours, type 192", host.notification())
    assertEquals(listOf("a"), host.ended)
  }

  @Test
  fun stopEndsTheCurrentCallOnly() {
    host.run(start("a"), start("b"), host.call("stop", "a"))
    assertEquals(true, host.notification() != null)
    // All three calls are made before run idles the looper. Index 1 is c's start, which the
    // following stop of c cancels.
    assertEquals("CALL_SERVICE_CANCELLED", host.run(host.call("stop", "b"), start("c"), host.call("stop", "c"))[1])
    assertEquals(null, host.notification())
    assertEquals(listOf("a", "b", "c"), host.ended)
  }

  @Test
  fun destroyRejectsPendingStartsAndStopsTheService() {
    host.run(start("a"))
    val pending = start("b")
    // Idling lets the pending start run before the module is destroyed, and no token is reported
    // ended afterwards.
    idleMainLooper()
    host.definition.onDestroy()
    assertEquals(listOf("CALL_SERVICE_DESTROYED"), host.run(pending))
    assertEquals(null, host.notification())
    assertEquals(0, host.ended.size)
  }

  @Test
  fun startRejectsWhatCannotBeJoined() {
    // An empty token and a 121-character token are both rejected, as are a start without
    // RECORD_AUDIO and a start without a current activity.
    val invalid = host.run(start(""), start("x".repeat(121)))
    shadowOf(host.app).denyPermissions(RECORD_AUDIO)
    val noMicrophone = host.run(start("a"))
    shadowOf(host.app).grantPermissions(RECORD_AUDIO)
    host.module.appContext.currentActivity = null
    assertEquals(List(4) { "ERR_UNEXPECTED" }, invalid + noMicrophone + host.run(start("a")))
  }

  @Test
  fun startRejectsTimedOutReplacedAndStoppedStarts() {
    val late = start("a")
    idleMainLooper(5, SECONDS)
    assertEquals("CALL_SERVICE_TIMEOUT", late.outcome)
    assertEquals(true, shadowOf(host.app).nextStoppedService != null)
    // The second b replaces the first and is then ended as stopped while c resolves, so b is
    // reported ended twice after the timed-out a.
    assertEquals(listOf("CALL_SERVICE_REPLACED", "CALL_SERVICE_STOPPED", "resolved"), host.run(start("b"), start("b"), start("c")))
    assertEquals(listOf("a", "b", "b"), host.ended)
  }
}
