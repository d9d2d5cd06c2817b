/* Stand-in for Ornithe OSL's config API (not served): settings handed to a serializer (none used). */
package net.ornithemc.osl.config.api.serdes;

public class SerializationSettings {
}
