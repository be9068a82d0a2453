package expo.modules.kioskmode

import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Trace
import android.provider.MediaStore

import java.io.File

import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.AsyncFunctionComponent
import expo.modules.kotlin.functions.SyncFunctionComponent
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionBuilder
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.kotlin.types.AnyType
import expo.modules.kotlin.types.AnyTypeProvider
import expo.modules.kotlin.types.LazyKType
import expo.modules.kotlin.types.ReturnType
import expo.modules.kotlin.types.ReturnTypeProvider

/**
 * Expo Module that controls Android kiosk (lock task) mode and related features.
 *
 * Provides methods to start/stop kiosk mode, query device owner/kiosk state,
 * and save images into the device media library. Intended to be bridged by Expo Modules Core.
 */
class KioskModeModule : Module() {
		override fun definition(): ModuleDefinitionData {
				Trace.beginSection("[ExpoModulesCore] ${javaClass}.ModuleDefinition")
				try {
						val builder = ModuleDefinitionBuilder(this)
						// The module will be accessible from the JavaScript side
						// under the name `KioskMode`
						builder.name("KioskMode")

						// Every no-argument function below looks up the same Any return type; the
						// first lookup caches it and later ones reuse that entry.

						// * Starts kiosk (lock task) mode and configures lock task packages if the app is the device owner.
						var startKioskReturnType = ReturnTypeProvider.types[Any::class]
						if (startKioskReturnType == null) {
								startKioskReturnType = ReturnType(Any::class)
								ReturnTypeProvider.types.put(Any::class, startKioskReturnType)
						}
						val startKiosk = SyncFunctionComponent("startKiosk", arrayOf<AnyType>(), startKioskReturnType) {
								// With no current activity there is nothing to pin, so the call
								// reports false instead of throwing.
								val activity = appContext.currentActivity ?: return@SyncFunctionComponent false
								val dpm = activity.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
								val packageName = activity.packageName
								val componentName = AdminReceiver.getComponentName(activity)

								// Run on UI thread
								activity.runOnUiThread(StartKioskRunnable(dpm, packageName, componentName, activity))

								// True only means the request was posted, not that lock task mode
								// was entered.
								return@SyncFunctionComponent true
						}
						builder.syncFunctions.put("startKiosk", startKiosk)

						// * Stops kiosk (lock task) mode for the current activity.
						var stopKioskReturnType = ReturnTypeProvider.types[Any::class]
						if (stopKioskReturnType == null) {
								stopKioskReturnType = ReturnType(Any::class)
								ReturnTypeProvider.types.put(Any::class, stopKioskReturnType)
						}
						val stopKiosk = SyncFunctionComponent("stopKiosk", arrayOf<AnyType>(), stopKioskReturnType) {
								val activity = appContext.currentActivity ?: return@SyncFunctionComponent false

								// Posted like startKiosk; true means queued, not that the task was
								// unpinned.
								activity.runOnUiThread(StopKioskRunnable(activity))

								return@SyncFunctionComponent true
						}
						builder.syncFunctions.put("stopKiosk", stopKiosk)

						// * Returns whether the app is currently running in lock task (kiosk) mode.
						var isKioskActiveReturnType = ReturnTypeProvider.types[Any::class]
						if (isKioskActiveReturnType == null) {
								isKioskActiveReturnType = ReturnType(Any::class)
								ReturnTypeProvider.types.put(Any::class, isKioskActiveReturnType)
						}
						val isKioskActive = SyncFunctionComponent("isKioskActive", arrayOf<AnyType>(), isKioskActiveReturnType) {
								val activity = appContext.currentActivity ?: return@SyncFunctionComponent false
								val am = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
								// Both pinned and full lock task states count as active; only
								// LOCK_TASK_MODE_NONE reports false.
								return@SyncFunctionComponent am.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE
						}
						builder.syncFunctions.put("isKioskActive", isKioskActive)

						// * Returns whether the current package is the device owner.
						var isDeviceOwnerReturnType = ReturnTypeProvider.types[Any::class]
						if (isDeviceOwnerReturnType == null) {
								isDeviceOwnerReturnType = ReturnType(Any::class)
								ReturnTypeProvider.types.put(Any::class, isDeviceOwnerReturnType)
						}
						val isDeviceOwner = SyncFunctionComponent("isDeviceOwner", arrayOf<AnyType>(), isDeviceOwnerReturnType) {
								val activity = appContext.currentActivity ?: return@SyncFunctionComponent false
								val dpm = activity.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
								// Checks ownership of this activity's own package only.
								return@SyncFunctionComponent dpm.isDeviceOwnerApp(activity.packageName)
						}
						builder.syncFunctions.put("isDeviceOwner", isDeviceOwner)

						// * Saves a local image file to the media store, under Pictures/<albumName> on Android 10+.
						val converters = builder.converters
						// All three arguments share the non-nullable String key, so once one
						// converter is cached the later lookups reuse it.
						var fileUriType = AnyTypeProvider.typesMap[Pair(String::class, false)]
						if (fileUriType == null) {
								fileUriType = AnyType(LazyKType(String::class, false, FileUriTypeProvider), converters)
						}
						var albumNameType = AnyTypeProvider.typesMap[Pair(String::class, false)]
						if (albumNameType == null) {
								albumNameType = AnyType(LazyKType(String::class, false, AlbumNameTypeProvider), converters)
						}
						var fileNameType = AnyTypeProvider.typesMap[Pair(String::class, false)]
						if (fileNameType == null) {
								fileNameType = AnyType(LazyKType(String::class, false, FileNameTypeProvider), converters)
						}
						val saveImageToAlbum = AsyncFunctionComponent(
								"saveImageToAlbum",
								arrayOf(fileUriType, albumNameType, fileNameType)
						) { args: Array<out Any?>, promise: Promise ->
								val fileUri = args[0] as String
								val albumName = args[1] as String
								val fileName = args[2] as String

								// The save needs a context for the content resolver; without one
								// the promise is rejected and nothing is inserted.
								val context = appContext.reactContext ?: run {
										promise.reject("ERR_CONTEXT", "React Context is null", null)
										return@AsyncFunctionComponent
								}

								// Kept outside the try so a failed copy can delete the row again.
								var uri: android.net.Uri? = null
								try {
										val resolver = context.contentResolver

										val contentValues = ContentValues().apply {
												put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
												put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
												// On Android 10+ the row stays pending while its
												// bytes are written, so other apps never see a
												// half-written image.
												if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
														// For example, albumName "Trips" files the image
														// under Pictures/Trips.
														put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/$albumName")
														put(MediaStore.MediaColumns.IS_PENDING, 1)
												}
										}

										// Determine collection based on SDK
										val collection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
												MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
										} else {
												MediaStore.Images.Media.EXTERNAL_CONTENT_URI
										}

										// A null uri means no row was created, so the promise is
										// rejected before any copy is tried.
										uri = resolver.insert(collection, contentValues)

										if (uri == null) {
												promise.reject("ERR_INSERT", "Failed to create new MediaStore record", null)
												return@AsyncFunctionComponent
										}

										// Handle file path (strip file:// if present)
										val cleanPath = fileUri.replace("file://", "")
										val file = File(cleanPath)

										// If no output stream is returned, the copy is skipped and
										// the row is still resolved without content.
										resolver.openOutputStream(uri)?.use { outputStream ->
												file.inputStream().use { inputStream ->
														inputStream.copyTo(outputStream)
												}
										}

										// Finish the pending state for Android 10+
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
												// Only IS_PENDING is sent in the update, so the
												// other columns set at insert stay as they are.
												contentValues.clear()
												contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0)
												resolver.update(uri, contentValues, null, null)
										}

										promise.resolve(uri.toString())
								} catch (e: Exception) {
										// A missing source file or failed copy lands here; the
										// already inserted row is deleted, so no empty entry stays.
										uri?.let { context.contentResolver.delete(it, null, null) }
										promise.reject("ERR_SAVE", e.message, e)
								}
						}
						builder.asyncFunctions.put("saveImageToAlbum", saveImageToAlbum)

						return builder.buildModule()
				} finally {
						// Pairs with the trace section opened above, so it closes even when
						// building the definition throws.
						Trace.endSection()
				}
		}
}
