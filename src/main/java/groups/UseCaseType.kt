/*
 * The four kinds of camera use case.
 */
package groups

enum class UseCaseType { PREVIEW, VIDEO_CAPTURE, IMAGE_CAPTURE, IMAGE_ANALYSIS }
