package org.melmevik.skinlayers.render

/**
 * Something that renders a [CompiledMesh] with its [MeshOffset].
 */
interface MeshHost {
    /** Hands over the mesh and offset to render. */
    fun attach(mesh: CompiledMesh?, offset: MeshOffset?)
}
