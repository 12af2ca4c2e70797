// Stand-in for the Expo modules host (expo-modules-core).
package expo.modules.kotlin.modules

import android.os.Handler
import android.os.Looper
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues

abstract class Module {
  lateinit var appContext: AppContext
  var eventListener: ((String, Map<String, Any?>) -> Unit)? = null

  abstract fun definition(): ModuleDefinitionBuilder

  fun sendEvent(name: String, body: Map<String, Any?>) = eventListener?.invoke(name, body)
}

class AsyncFunctionComponent(private val body: (List<Any?>, Promise) -> Unit) {
  private var queue: Queues? = null

  fun runOnQueue(queue: Queues) = apply { this.queue = queue }

  fun call(args: List<Any?>, promise: Promise) {
    val run = Runnable { runCatching { body(args, promise) }.onFailure { promise.reject("ERR_UNEXPECTED", it.message, it) } }
    if (queue == Queues.MAIN) Handler(Looper.getMainLooper()).post(run) else run.run()
  }
}

@Suppress("UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  var onCreate = {}
  var onDestroy = {}
  val functions = mutableMapOf<String, AsyncFunctionComponent>()

  /**
   * Both ignore their arguments in this stub, while in Expo Name sets the module's JavaScript name
   * and Events declares the events it may send.
   */
  fun Name(name: String) = Unit
  fun Events(vararg names: String) = Unit
  fun OnCreate(body: () -> Unit) { onCreate = body }
  fun OnDestroy(body: () -> Unit) { onDestroy = body }

  fun <P0, P1> AsyncFunction(name: String, body: (P0, P1, Promise) -> Unit) =
    add(name) { args, promise -> body(args[0] as P0, args[1] as P1, promise) }

  fun <P0, R> AsyncFunction(name: String, body: (P0) -> R) =
    add(name) { args, promise -> promise.resolve(body(args[0] as P0)) }

  private fun add(name: String, body: (List<Any?>, Promise) -> Unit) =
    AsyncFunctionComponent(body).also { functions[name] = it }
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block)
