/*
 * Wraps one EncoderRegistry, exposed read-only as registry.
 */
package app.dispatch

import encoders.EncoderRegistry

class RegistryWrapper(val registry: EncoderRegistry)
