/*
 * Returns the non-null String KType used to describe saveImageToAlbum's fileName argument.
 */
package expo.modules.kioskmode

import kotlin.reflect.KType

import kotlin.reflect.typeOf

object FileNameTypeProvider : () -> KType {
		override fun invoke(): KType = typeOf<String>()
}
