/*
 * Thrown for connection, authentication, timeout, framing and D-Bus error-reply failures.
 */
package org.melmevik.evergreenhud.client.utils.media

import java.io.IOException

class DBusException(message: String) : IOException(message)
