// Stand-in for AndroidX camera-core's quirk class of the same name, which no registry here serves.
package androidx.camera.core.internal.compat.quirk

/** Present in a QuirkSet when the device's JPEG frames may start with bytes before the image. */
class IncorrectJpegMetadataQuirk
