// Stand-in for the Expo modules runtime's module definitions. Not the real runtime.
package expo.modules.kotlin.modules

import android.content.Context
import android.view.View
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.AsyncFunctionComponent
import expo.modules.kotlin.functions.SyncFunctionComponent
import expo.modules.kotlin.types.AnyType
import expo.modules.kotlin.types.LazyKType
import kotlin.reflect.KClass
import kotlin.reflect.typeOf

/** A native module; the host sets [appContext] before it calls [definition]. */
abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData
}

fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder(this).apply(block).buildModule()

/** What the host reads of a module: its name, its functions by name and its view. */
class ModuleDefinitionData(
  val name: String,
  val syncFunctions: Map<String, SyncFunctionComponent>,
  val asyncFunctions: Map<String, AsyncFunctionComponent>,
  val view: ViewDefinition<*>?
)

class ModuleDefinitionBuilder(private val module: Module) {
  private var moduleName: String? = null
  val syncFunctions = mutableMapOf<String, SyncFunctionComponent>()
  val asyncFunctions = mutableMapOf<String, AsyncFunctionComponent>()
  val converters = mutableMapOf<KClass<*>, (Any) -> Any?>()

  @PublishedApi
  internal var view: ViewDefinition<*>? = null

  fun name(name: String) {
    moduleName = name
  }

  fun AsyncFunction(name: String, body: (Promise) -> Unit) {
    // In this stub, the only builder-level async form takes no JavaScript arguments. It registers
    // an empty argument-type array, so a call that passes arguments is rejected with
    // ERR_ARGUMENT_CAST; expo-modules-core also offers overloads with typed arguments.
    asyncFunctions[name] = AsyncFunctionComponent(name, arrayOf()) { _, promise -> body(promise) }
  }

  inline fun <reified T : View> View(viewClass: KClass<T>, body: ViewDefinition<T>.() -> Unit) {
    view = ViewDefinition(viewClass, anyType<T>(converters), converters).apply(body)
  }

  fun buildModule() =
    ModuleDefinitionData(moduleName ?: module.javaClass.simpleName, syncFunctions, asyncFunctions, view)
}

@PublishedApi
internal inline fun <reified T> anyType(converters: Map<KClass<*>, (Any) -> Any?>): AnyType {
  val type = typeOf<T>()
  return AnyType(LazyKType(type.classifier as KClass<*>, type.isMarkedNullable) { type }, converters)
}

/** A native view: created through its (Context, AppContext) constructor, its functions take it first. */
class ViewDefinition<T : View>(
  private val viewClass: KClass<T>,
  @PublishedApi internal val viewType: AnyType,
  @PublishedApi internal val converters: Map<KClass<*>, (Any) -> Any?>
) {
  val events = mutableListOf<String>()
  val asyncFunctions = mutableMapOf<String, AsyncFunctionComponent>()
  private var onDestroy: (T) -> Unit = {}

  fun Events(vararg names: String) {
    events += names
  }

  @Suppress("UNCHECKED_CAST")
  fun AsyncFunction(name: String, body: (T, Promise) -> Unit) {
    asyncFunctions[name] = AsyncFunctionComponent(name, arrayOf(viewType)) { args, promise -> body(args[0] as T, promise) }
  }

  @Suppress("UNCHECKED_CAST")
  inline fun <reified P0> AsyncFunction(name: String, noinline body: (T, P0, Promise) -> Unit) {
    asyncFunctions[name] = AsyncFunctionComponent(name, arrayOf(viewType, anyType<P0>(converters))) { args, promise ->
      body(args[0] as T, args[1] as P0, promise)
    }
  }

  fun OnViewDestroys(body: (T) -> Unit) {
    onDestroy = body
  }

  fun createView(context: Context, appContext: AppContext): T =
    viewClass.java.getConstructor(Context::class.java, AppContext::class.java).newInstance(context, appContext)

  /** The host drops [view]. */
  fun destroyView(view: View) = onDestroy(viewClass.java.cast(view))
}
