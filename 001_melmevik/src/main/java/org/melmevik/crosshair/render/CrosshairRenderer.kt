/*
 * Draws a custom or reconfigured vanilla crosshair in the HUD and tracks the area it covers so the
 * attack indicator can be moved below it. Each frame, render clears the stored bounds and picks
 * the profile for the current target. It then either draws that profile's texture layers or the
 * scaled vanilla icon, gated by the shared visible check. Afterwards it restores the tint, blend
 * function and icon atlas for the rest of the HUD. The attack indicator code then calls
 * attackIndicatorY, which reads the bounds left by that frame's render call.
 */
package org.melmevik.crosshair.render

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.roundToInt

import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_22168528
import net.minecraft.unmapped.C_29058632
import net.minecraft.unmapped.C_37925375
import net.minecraft.unmapped.C_43718703
import net.minecraft.unmapped.C_76154632

import org.lwjgl.opengl.GL11
import org.melmevik.crosshair.Compat
import org.melmevik.crosshair.config.CrosshairProfile
import org.melmevik.crosshair.config.ModConfig
import org.melmevik.oneconfig.api.config.v1.Property
import org.melmevik.oneconfig.api.hud.v1.HudManager

/**
 * Draws the custom crosshair over the vanilla HUD and owns the attack-indicator
 * offset, per active target. Visibility honours perspective and the
 * spectator/debug overrides.
 */
object CrosshairRenderer {
  /** Finest supported texel density per art cell. */
  private const val MAX_TEXELS_PER_CELL = 16
  private const val VANILLA_ART = 15

  private const val FULL_SWING_PITCH = 30f

  /**
   * Cleared at the start of every render call; while null, attackIndicatorY returns its input
   * unchanged.
   */
  private var indicator: Bounds? = null
  private var indicatorGap = 0
  private var indicatorGuiWidth = 0

  private val mc: Minecraft
    get() = Minecraft.m_20213497()

  /** Draws the crosshair for the current target, returning whether vanilla's was replaced. */
  fun render(window: C_43718703, vanillaVisible: Boolean): Boolean {
    indicator = null
    indicatorGuiWidth = window.m_39119333()

    // When no profile applies, the vanilla customization is off and no bounds are stored, render
    // returns false. When something was selected but nothing got drawn, it returns true early and
    // skips the state reset at the end.
    if (Compat.forcedOff) return false

    val enabled = ModConfig.enabled
    val profile = if (enabled) ModConfig.profile(TargetClassifier.current()) else null
    var replaced = false
    if (profile == null) {
      if (ModConfig.vanilla.enabled.get() == true) {
        if (drawVanilla(window, vanillaVisible) || indicator != null) replaced = true else return true
      } else if (indicator == null) {
        return false
      }
    } else {
      if (draw(window, profile, vanillaVisible)?.also { indicator = it } != null || indicator != null) replaced = true else return true
    }

    // Reset the tint and the blend function and rebind the icons atlas for the rest of the HUD.
    C_37925375.m_64365553(1f, 1f, 1f, 1f)
    C_37925375.m_55656894(770, 771, 1, 0)
    mc.m_65924382().m_69671809(C_29058632.f_01232700)
    return replaced
  }

  /** The attack indicator's top edge, clear of the crosshair art, or [y] when untouched. */
  @JvmOverloads
  fun attackIndicatorY(y: Int, x: Int = indicatorGuiWidth / 2 - 8): Int {
    val bounds = indicator ?: return y
    val clear = bounds.top + bounds.size + indicatorGap
    val overlaps = bounds.left < x + 16 &&
        bounds.left + bounds.size > x &&
        bounds.top < y + 16 &&
        bounds.top + bounds.size > y
    return if (overlaps) max(y, clear) else y
  }

  /**
   * Returns the square the art covers in GUI units, or null when hidden or no texture is
   * available.
   */
  private fun draw(window: C_43718703, profile: CrosshairProfile, vanillaVisible: Boolean): Bounds? {
    if (!visible(profile.showInThirdPerson, profile.visibleInSpectator, vanillaVisible)) return null

    val cells = profile.grid.cells
    val factor = scaleFactor(profile)
    // The texture is built at about one texel per screen pixel, clamped to 1..16. For example, GUI
    // scale 2 and factor 1.5 give ceil(3.0) = 3 texels per cell.
    val texels = ceil(guiScale() * factor).toInt().coerceIn(1, MAX_TEXELS_PER_CELL)
    val texture = CrosshairTextures.get(profile, texels) ?: return null

    // With 15 cells and factor 1.5, 22.5 rounds to 23 drawn units and perCell is about 1.53, so an
    // offset of 2 cells shifts the art by 3.
    val drawn = (cells * factor).roundToInt().coerceAtLeast(1)
    val spread = spread(profile, factor)

    val perCell = drawn.toFloat() / cells
    val (offsetX, offsetY) = offset(profile)
    val shiftX = (offsetX * perCell).roundToInt()
    val shiftY = (offsetY * perCell).roundToInt()

    val left = window.m_39119333() / 2 - drawn / 2 + shiftX
    val top = window.m_16103615() / 2 - drawn / 2 + shiftY

    C_37925375.m_65692258()

    // Always drawn when non-null, even fully transparent.
    texture.outline?.let {
      // The outline goes first so the art and the health silhouette are drawn on top of it.
      drawLayer(window, it, left, top, drawn, cells, spread, profile.outlineColor.get()?.argb ?: 0xFF000000.toInt(), false)
    }
    val blending = profile.blendingEnabled.get() == true
    drawLayer(window, texture.art, left, top, drawn, cells, spread, if (blending) profile.blendingColor.get()?.argb ?: 0xFFFFFFFF.toInt() else 0xFFFFFFFF.toInt(), blending)
    healthTint(profile)?.let { drawLayer(window, texture.silhouette, left, top, drawn, cells, spread, it, false) }

    return Bounds(left, top, drawn)
  }

  private fun offset(profile: CrosshairProfile): Pair<Float, Float> {
    val x = profile.offsetX?.get() ?: 0f
    val y = profile.offsetY?.get() ?: 0f
    return x to y
  }

  /** Draws the customized configured vanilla crosshair, returning whether it was drawn. */
  private fun drawVanilla(window: C_43718703, vanillaVisible: Boolean): Boolean {
    val options = ModConfig.vanilla
    if (!visible(options.showInThirdPerson, options.visibleInSpectator, vanillaVisible)) return false

    val guiScale = guiScale()

    // factor is the drawing scale relative to the GUI scale, so a custom scale of 3 at GUI scale 2
    // draws the icon at 1.5 times its size.
    val drawScale = if (options.customScaleEnabled.get() == true) options.customScale.get()?.toDouble() ?: guiScale else guiScale
    val factor = (drawScale / guiScale).toFloat()

    val screenWidth = mc.f_31800787
    val screenHeight = mc.f_74192110
    val vanillaLeft = window.m_39119333() / 2 - 7
    val vanillaTop = window.m_16103615() / 2 - 7

    // Snap the art to the pixel grid, or keep it centred on vanilla's footprint.
    val left: Float
    val top: Float
    if (options.fixCentering.get() == true) {
      val vanillaPixels = VANILLA_ART * drawScale
      // Centres the 15-pixel art in real screen pixels, floors to a whole pixel, then converts to
      // GUI units. For example, width 1920 and draw scale 3 give floor(937.5) = 937, which is
      // 468.5 at GUI scale 2.
      left = (floor((screenWidth - vanillaPixels) / 2) / guiScale).toFloat()
      top = (floor((screenHeight - vanillaPixels) / 2) / guiScale).toFloat()
    } else {
      // Scaling happens about the top-left corner, so shifting by 7.5*(1-factor) keeps the 15-wide
      // art centred. A factor of 2 shifts it by -7.5.
      val centeringShift = 7.5f * (1f - factor)
      left = vanillaLeft + centeringShift
      top = vanillaTop + centeringShift
    }

    val blending = options.blendingEnabled.get() == true
    val tint = (if (blending) options.blendingColor else options.color).get()?.argb ?: 0xFFFFFFFF.toInt()

    C_37925375.m_65692258()
    GL11.glPushMatrix()
    GL11.glTranslatef(left, top, 0f)
    GL11.glScalef(factor, factor, 1f)
    // Draws the top-left 16x16 region of the 256x256 atlas at the translated and scaled origin.
    blit(window, C_29058632.f_01232700, 0, 0, 16, 16, 0f, 0f, 16, 16, 256, 256, tint, blending)
    GL11.glPopMatrix()
    return true
  }

  /**
   * Any non-first-person view needs showInThirdPerson. If vanilla would draw its crosshair, this
   * draws too. Otherwise the debug screen hides it, the m_13836848 case follows
   * visibleInSpectator, and only third person remains visible.
   */
  private fun visible(showInThirdPerson: Property<Boolean>, visibleInSpectator: Property<Boolean>, vanillaVisible: Boolean): Boolean {
    val perspective = mc.f_58088711.f_33865429
    val firstPerson = perspective == 0
    if (!firstPerson && showInThirdPerson.get() != true) return false
    if (vanillaVisible) return true
    if (HudManager.isDebugScreenVisible) return false
    val player = mc.f_28396371
    if (player != null && player.m_13836848()) return visibleInSpectator.get() == true
    return !firstPerson
  }

  private fun guiScale(): Double = C_43718703(mc).m_51467571().toDouble()

  private fun scaleFactor(profile: CrosshairProfile): Float {
    if (profile.customScaleEnabled.get() != true) return 1f
    val scale = profile.customScale.get() ?: return 1f
    val guiScale = guiScale()
    // A non-positive GUI scale would make the division meaningless, so the factor falls back to 1.
    if (guiScale <= 0) return 1f
    return (scale / guiScale).toFloat()
  }

  private fun spread(profile: CrosshairProfile, factor: Float): Int {
    val player = mc.f_28396371 ?: return 0
    var px = 0f

    if (profile.bowEnabled?.get() == true) {
      val drawing = player.m_60923905()?.m_23235460() is C_76154632
      val ticks = player.m_42839784()
      // The spread shrinks linearly over 20 ticks. For example, 10 ticks with bowScale 4 give
      // (1-0.5)*4 = 2, which is 3 pixels at factor 1.5.
      if (drawing) px = max(px, (1f - (ticks / 20f).coerceIn(0f, 1f)) * (profile.bowScale?.get() ?: 1f))
    }

    return (px * factor).roundToInt()
  }

  private fun healthTint(profile: CrosshairProfile): Int? {
    if (profile.healthEnabled.get() != true) return null
    val player = mc.f_28396371 ?: return null
    val threshold = profile.healthThreshold.get() ?: return null
    // The tint applies only at or below the threshold; it stays null if no colour is set.
    if (player.m_09697920() > threshold) return null
    return profile.healthColor.get()?.argb
  }

  /**
   * Draws the layer whole, or with a positive [spread] as four quadrants
   * pushed apart from the centre.
   */
  private fun drawLayer(window: C_43718703, layer: CrosshairTexture.Layer, left: Int, top: Int, drawn: Int, cells: Int, spread: Int, argb: Int, inverted: Boolean) {
    if (spread <= 0) {
      blit(window, layer.location, left, top, drawn, drawn, 0f, 0f, layer.width, layer.height, layer.width, layer.height, argb, inverted)
      return
    }
    // With 15 cells, span is 8 and the second quadrant starts at cell 7, so the middle cell
    // appears in both halves. With 16 cells the halves split evenly at 8.
    val span = (cells + 1) / 2
    val texels = layer.width / cells
    val pixels = drawn.toFloat() / cells
    val armLength = (span * pixels).roundToInt()
    for (qy in 0..1) {
      for (qx in 0..1) {
        val atlasX = qx * (cells - span)
        val atlasY = qy * (cells - span)
        // Each quadrant keeps its place in the grid and is pushed outward by spread in both axes,
        // away from the centre.
        blit(window, layer.location,
            left + (atlasX * pixels).roundToInt() + if (qx == 0) -spread else spread,
            top + (atlasY * pixels).roundToInt() + if (qy == 0) -spread else spread,
            armLength, armLength,
            (atlasX * texels).toFloat(), (atlasY * texels).toFloat(), span * texels, span * texels,
            layer.width, layer.height, argb, inverted)
      }
    }
  }

  private fun blit(
    window: C_43718703, location: C_22168528,
    x: Int, y: Int, width: Int, height: Int,
    u: Float, v: Float, uWidth: Int, vHeight: Int,
    textureWidth: Int, textureHeight: Int,
    argb: Int, inverted: Boolean,
  ) {
    mc.m_65924382().m_69671809(location)
    // Inverted layers use a colour-inverting OpenGL blend function; the others use ordinary
    // source-alpha blending.
    if (inverted) C_37925375.m_55656894(775, 769, 1, 0) else C_37925375.m_55656894(770, 771, 1, 0)
    // Unpacks ARGB into the RGBA tint, so 0x80FF0000 becomes red 1, green 0, blue 0 and alpha
    // about 0.5.
    C_37925375.m_64365553(((argb ushr 16) and 0xFF) / 255f, ((argb ushr 8) and 0xFF) / 255f,
        (argb and 0xFF) / 255f, ((argb ushr 24) and 0xFF) / 255f)
    C_29058632.m_83816474(x, y, u, v, uWidth, vHeight, width, height, textureWidth.toFloat(), textureHeight.toFloat())
  }

  /**
   * A square in GUI units, with size used as both width and height.
   */
  private class Bounds(val left: Int, val top: Int, val size: Int)
}
