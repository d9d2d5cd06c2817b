/*
 * Lists the three playback commands a backend's send can perform.
 */
package org.melmevik.evergreenhud.client.utils.media

enum class MediaCommand { Previous, Toggle, Next }
