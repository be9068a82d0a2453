/*
 * Returns the non-null String KType used to describe saveImageToAlbum's fileUri argument.
 */
package expo.modules.kioskmode

import kotlin.reflect.KType

import kotlin.reflect.typeOf

object FileUriTypeProvider : () -> KType {
		override fun invoke(): KType = typeOf<String>()
}
