// Stand-in for the Expo modules runtime's function components. Not the real runtime.
package expo.modules.kotlin.functions

import expo.modules.kotlin.Promise
import expo.modules.kotlin.types.AnyType
import expo.modules.kotlin.types.ReturnType

private fun Array<AnyType>.convert(args: Array<out Any?>): Array<out Any?> {
  require(args.size == size) { "expected $size arguments, got ${args.size}" }
  return Array(size) { this[it].convert(args[it]) }
}

/** A function JavaScript calls and gets its result from at once; an argument that does not fit throws. */
class SyncFunctionComponent(
  val name: String,
  private val argTypes: Array<AnyType>,
  val returnType: ReturnType,
  private val body: (Array<out Any?>) -> Any?
) {
  fun call(args: Array<out Any?>): Any? = body(argTypes.convert(args))
}

/** A function that settles [Promise]; an argument that does not fit rejects it. */
class AsyncFunctionComponent(
  val name: String,
  private val argTypes: Array<AnyType>,
  private val body: (Array<out Any?>, Promise) -> Unit
) {
  fun call(args: Array<out Any?>, promise: Promise) {
    val converted = try {
      argTypes.convert(args)
    } catch (e: IllegalArgumentException) {
      promise.reject("ERR_ARGUMENT_CAST", e.message, e)
      return
    }
    body(converted, promise)
  }
}
