/*
 * Returns the non-null String KType used to describe saveImageToAlbum's albumName argument.
 */
package expo.modules.kioskmode

import kotlin.reflect.KType

import kotlin.reflect.typeOf

object AlbumNameTypeProvider : () -> KType {
		override fun invoke(): KType = typeOf<String>()
}
