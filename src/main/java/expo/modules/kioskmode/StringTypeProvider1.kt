package expo.modules.kioskmode

import I8.n

import kotlin.reflect.typeOf

object StringTypeProvider1 : A8.a {
		/**
		 * Supplies the String type for the fileUri argument of saveImageToAlbum.
		 */
		override fun invoke(): n = typeOf<String>()
}
