package expo.modules.kioskmode

import I8.n

import kotlin.reflect.typeOf

object StringTypeProvider2 : A8.a {
		/**
		 * Supplies the String type for the albumName argument of saveImageToAlbum.
		 */
		override fun invoke(): n = typeOf<String>()
}
