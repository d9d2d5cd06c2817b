/*
 * Lets a C_94760802 part draw an attached CompiledMesh in place of its own render. attach stores a
 * mesh and a MeshOffset on the part. When m_71968273 starts with both set, the hook cancels the
 * original body and applies the part's transform, the offset and the mesh itself. A part with no
 * mesh or no offset runs its original render.
 */
package org.melmevik.skinlayers.mixin;

import net.minecraft.unmapped.C_37925375;
import net.minecraft.unmapped.C_94760802;

import org.melmevik.skinlayers.render.CompiledMesh;
import org.melmevik.skinlayers.render.MeshHost;
import org.melmevik.skinlayers.render.MeshOffset;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(C_94760802.class)
public abstract class ModelPartMixin implements MeshHost {
    /**
     * This is 180/π. It turns the radian angles in f_52640217, f_79014262 and f_15806199 into
     * degrees for m_51248307, so 0.5 becomes about 28.65.
     */
    @Unique private static final float DEGREES_PER_RADIAN = 57.295776F;

    /**
     * Going by use below: the next three are rotation angles, 58–60 a pivot scaled by unitFactor,
     * 61–63 a translation applied outside the bracketed block, and 64–65 gate drawing.
     */
    @Shadow public float f_52640217;
    @Shadow public float f_79014262;
    @Shadow public float f_15806199;
    @Shadow public float f_79022849;
    @Shadow public float f_84162593;
    @Shadow public float f_99846060;
    @Shadow public float f_45650245;
    @Shadow public float f_31509258;
    @Shadow public float f_92520601;
    @Shadow public boolean f_44206281;
    @Shadow public boolean f_98170859;

    /**
     * Both stay null until attach runs, and both must be non-null for the mesh path to run.
     */
    @Unique private CompiledMesh skinLayers$mesh;
    @Unique private MeshOffset skinLayers$offset;

    /**
     * Overwrites any earlier attachment. Passing null for either argument sends the part back to
     * its original render.
     */
    @Override
    public void attach(CompiledMesh mesh, MeshOffset offset) {
        this.skinLayers$mesh = mesh;
        this.skinLayers$offset = offset;
    }

    /**
     * Replaces the vanilla box render with the attached compiled mesh: applies
     * the part's offset, pivot and rotations, then the per-part mesh offset,
     * draws the mesh and unwinds the transform.
     */
    @Inject(method = "m_71968273(F)V", at = @At("HEAD"), cancellable = true)
    private void skinLayers$renderMesh(float unitFactor, CallbackInfo ci) {
        final CompiledMesh mesh = this.skinLayers$mesh;
        final MeshOffset offset = this.skinLayers$offset;
        if (mesh == null || offset == null) return; // not a compiled mesh — render the vanilla box

        // The cancel comes before the visibility check, so a gated-off part draws nothing at all,
        // neither the mesh nor the original.
        ci.cancel();
        if (this.f_98170859 || !this.f_44206281) {
            return;
        }

        // This translation runs before m_55305366 and is undone by the negated call after
        // m_23590488, so its values must not change during the render.
        C_37925375.m_36201038(
            this.f_45650245,
            this.f_31509258,
            this.f_92520601
        );
        C_37925375.m_55305366();
        // The pivot is scaled by unitFactor: a pivot of 5 with unitFactor 0.0625 moves by 0.3125.
        C_37925375.m_36201038(
            this.f_79022849 * unitFactor,
            this.f_84162593 * unitFactor,
            this.f_99846060 * unitFactor
        );
        // The rotations are applied about Z, then Y, then X, as the axis arguments show. A zero
        // angle skips its call. Reordering them changes the final orientation.
        if (this.f_52640217 != 0.0f) {
            C_37925375.m_51248307(this.f_52640217 * DEGREES_PER_RADIAN, 0.0f, 0.0f, 1.0f);
        }
        if (this.f_79014262 != 0.0f) {
            C_37925375.m_51248307(this.f_79014262 * DEGREES_PER_RADIAN, 0.0f, 1.0f, 0.0f);
        }
        if (this.f_15806199 != 0.0f) {
            C_37925375.m_51248307(this.f_15806199 * DEGREES_PER_RADIAN, 1.0f, 0.0f, 0.0f);
        }

        // The offset comes after the rotations, so it acts in the part's rotated frame.
        offset.apply();
        mesh.render(unitFactor);

        C_37925375.m_23590488();
        C_37925375.m_36201038(
            -this.f_45650245,
            -this.f_31509258,
            -this.f_92520601
        );
    }
}
