package org.melmevik.skinlayers

import java.nio.file.Files
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.skinlayers.config.LegacyJsonConfigSerializer
import org.melmevik.skinlayers.config.SkinLayersConfig
import org.melmevik.skinlayers.mesh.BoxLayout
import org.melmevik.skinlayers.mesh.LayerMesher
import org.melmevik.skinlayers.mesh.SkinPixels
import net.ornithemc.osl.config.api.serdes.SerializationSettings
import net.ornithemc.osl.core.api.json.JsonFile

/** The voxel mesher's rules and the settings file, on their own (no game needed). */
class MesherTest {
    private val head = BoxLayout(8, 8, 8, 32, 0)

    private fun mesh(fast: Boolean, vararg texels: Pair<Int, Int>, argb: Int = -1): FloatArray? {
        val pixels = IntArray(64 * 64)
        texels.forEach { (x, y) -> pixels[y * 64 + x] = argb }
        return LayerMesher(SkinPixels(64, 64, pixels), head, fast).build(false, 0.6f)
    }

    private fun quads(mesh: FloatArray?) = (mesh?.size ?: 0) / 23

    private fun all(): Array<Pair<Int, Int>> = Array(64 * 16) { it % 64 to it / 64 }

    @Test
    fun `present texels become voxels whose covered faces are hidden`() {
        assertNull(mesh(false))
        // one interior texel of the front face: four sides and the front; the back faces the head
        assertEquals(5, quads(mesh(false, 43 to 11)))
        // a solid layer shows one outward face per texel only
        assertEquals(384, quads(mesh(false, *all())))
        // two solid neighbours hide the faces they share; a translucent one hides nothing of a solid one
        assertEquals(8, quads(mesh(false, 43 to 11, 44 to 11)))
        val pixels = IntArray(64 * 64).also { it[11 * 64 + 43] = -1; it[11 * 64 + 44] = 0x80FFFFFF.toInt() }
        assertEquals(9, quads(LayerMesher(SkinPixels(64, 64, pixels), head, false).build(false, 0.6f)))
        // every quad is a normal and four corners; uvs are texels over 64
        val one = mesh(false, 43 to 11)!!
        assertEquals(0, one.size % 23)
        assertEquals(43 / 64f, one[3 + 5 + 3]) // second corner: min u, min v
        assertEquals(11 / 64f, one[3 + 5 + 4])
    }

    @Test
    fun `fast mode hides outward faces and adds the box shell only when a texel is present`() {
        assertEquals(10, quads(mesh(true, 43 to 11)))
        assertEquals(6, quads(mesh(true, *all())))
        assertNull(mesh(true))
    }

    /** per top or bottom plane (y) of the mitred quads: the corner (x, z) each triangle leaves out */
    private fun droppedCorners(mesh: FloatArray): Map<Float, List<Pair<Float, Float>>> = (0 until mesh.size / 23).mapNotNull { q ->
        val o = q * 23
        val corner = { i: Int -> Triple(mesh[o + 3 + i * 5], mesh[o + 4 + i * 5], mesh[o + 5 + i * 5]) }
        if (mesh[o + 1] == 0f || corner(2) != corner(3)) return@mapNotNull null
        val kept = (0..2).map { corner(it).first to corner(it).third }
        val square = kept.map { it.first }.distinct().flatMap { x -> kept.map { it.second }.distinct().map { z -> x to z } }
        corner(0).second to square.single { it !in kept }
    }.groupBy({ it.first }, { it.second })

    @Test
    fun `mitred edge voxels on both corners of the box leave no hole`() {
        // north-west corner (front texel next to the left side texel) and south-east (back next to right)
        for (pair in listOf(arrayOf(40 to 11, 39 to 11), arrayOf(56 to 11, 55 to 11))) {
            val mesh = mesh(false, *pair)!!
            assertEquals(8, quads(mesh))
            val planes = droppedCorners(mesh)
            assertEquals(2, planes.size)
            for ((_, dropped) in planes) {
                // the two voxels' triangles tile the square: they leave out opposite corners
                assertEquals(2, dropped.size)
                assertNotEquals(dropped[0].first, dropped[1].first, "$planes")
                assertNotEquals(dropped[0].second, dropped[1].second, "$planes")
            }
        }
    }

    @Test
    fun `the settings file holds every option by its key and reads back through the option checks`() {
        val file = Files.createTempFile("skinlayers", ".json")
        val serializer = LegacyJsonConfigSerializer()
        serializer.serialize(SkinLayersConfig, SerializationSettings(), JsonFile(file))
        val keys = Regex("\"(\\w+)\":").findAll(Files.readString(file)).map { it.groupValues[1] }.toList()
        assertContentEquals(SkinLayersConfig.legacyEntries.map { it.first }, keys)
        assertEquals(18, keys.size)
        assertTrue(Files.readString(file).contains("\"renderDistanceLOD\": 14"))

        Files.writeString(file, """{"enableHat": false, "baseVoxelSize": 0.0, "renderDistanceLOD": 32, "bogus": [1, 2], "skullVoxelSize": 1.5}""")
        serializer.deserialize(SkinLayersConfig, SerializationSettings(), JsonFile(file))
        assertEquals(false, SkinLayersConfig.enableHat.get())
        assertEquals(1.15f, SkinLayersConfig.baseVoxelSize.get()) // 0 is refused
        assertEquals(32, SkinLayersConfig.renderDistanceLOD.get())
        assertEquals(1.5f, SkinLayersConfig.skullVoxelSize.get())
        SkinLayersConfig.enableHat.set(true)
        SkinLayersConfig.renderDistanceLOD.set(14)
        SkinLayersConfig.skullVoxelSize.set(1.1f)
        Files.delete(file)
    }
}
