// Stand-in for the Expo modules runtime's argument and return types. Not the real runtime.
package expo.modules.kotlin.types

import kotlin.reflect.KClass
import kotlin.reflect.KType

/** A type known by its class and nullability at once; the full [KType] is made only when asked. */
class LazyKType(val classifier: KClass<*>, val isMarkedNullable: Boolean, kTypeProvider: () -> KType) {
  val kType: KType by lazy(kTypeProvider)
}

/** An argument's type: turns a value from JavaScript into it, or throws when the value does not fit. */
class AnyType(val kType: LazyKType, val converters: Map<KClass<*>, (Any) -> Any?>) {
  fun convert(value: Any?): Any? = when {
    value == null && kType.isMarkedNullable -> null
    value == null -> throw IllegalArgumentException("null is not a ${kType.kType}")
    kType.classifier.isInstance(value) -> value
    else -> throw IllegalArgumentException("${value::class.simpleName} is not a ${kType.kType}")
  }
}

object AnyTypeProvider {
  val typesMap = mutableMapOf<Pair<KClass<*>, Boolean>, AnyType>()
}

class ReturnType(val kClass: KClass<*>)

object ReturnTypeProvider {
  val types = mutableMapOf<KClass<*>, ReturnType>()
}
