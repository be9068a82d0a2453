package expo.modules.kioskmode

import I8.n

import kotlin.reflect.typeOf

object StringTypeProvider3 : A8.a {
		/**
		 * Supplies the String type for the fileName argument of saveImageToAlbum.
		 */
		override fun invoke(): n = typeOf<String>()
}
