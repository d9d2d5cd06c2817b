/*
 * Stand-in for the game's in-game HUD (a game engine is not rebuilt): draws the placed HUDs into one
 * headless Compose frame, then vanilla's crosshair and the attack indicator under it.
 */
package net.minecraft.client.gui;

import androidx.compose.ui.ImageComposeScene;
import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsOwner;
import androidx.compose.ui.semantics.SemanticsProperties;
import androidx.compose.ui.text.AnnotatedString;
import androidx.compose.ui.unit.DensityKt;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import kotlinx.coroutines.Dispatchers;
import org.jetbrains.skia.EncodedImageFormat;
import org.jetbrains.skia.Image;
import org.melmevik.oneconfig.api.hud.v1.HudManager;

import net.minecraft.client.Minecraft;
import net.minecraft.unmapped.C_23527099;
import net.minecraft.unmapped.C_29058632;
import net.minecraft.unmapped.C_37925375;
import net.minecraft.unmapped.C_43718703;

public class Gui {
    /** the scaled screen the HUDs are placed on (854 x 480 at GUI scale 2) */
    public static final int SCALED_WIDTH = 427;
    public static final int SCALED_HEIGHT = 240;
    public static final int SCALE = 2;

    private ImageComposeScene scene;
    private Image lastFrame;

    /** Draws one frame of the in-game HUD: every shown placed HUD at its position. */
    public void render(float partialTicks) {
        long now = System.nanoTime();
        HudManager.INSTANCE.tick(now);
        if (scene == null) {
            scene = new ImageComposeScene(SCALED_WIDTH * SCALE, SCALED_HEIGHT * SCALE, DensityKt.Density(SCALE, 1f),
                    Dispatchers.getUnconfined(), HudManager.INSTANCE.getFrame());
        }
        lastFrame = scene.render(now);
        C_43718703 window = new C_43718703(Minecraft.m_20213497());
        renderCrosshair(window);
        renderAttackIndicator(window);
    }

    /** The texts the last frame drew, in layout order. */
    public List<String> drawnTexts() {
        List<String> out = new ArrayList<>();
        for (SemanticsOwner owner : scene.getSemanticsOwners()) {
            collect(owner.getUnmergedRootSemanticsNode(), out);
        }
        return out;
    }

    private static void collect(SemanticsNode node, List<String> out) {
        List<AnnotatedString> text = node.getConfig().getOrElseNullable(SemanticsProperties.INSTANCE.getText(), () -> null);
        if (text != null) {
            for (AnnotatedString t : text) {
                out.add(t.getText());
            }
        }
        for (SemanticsNode child : node.getChildren()) {
            collect(child, out);
        }
    }

    /** Writes the last frame drawn as a PNG. */
    public void writeFrame(Path png) throws IOException {
        // quality 100, PNG compression level 6 (zlib's default)
        Files.write(png, lastFrame.encodeToData(EncodedImageFormat.PNG, 100, 6).getBytes());
    }

    /** vanilla's crosshair: the icons atlas's top-left 16 x 16 at the centre, inverting what is behind it */
    private void renderCrosshair(C_43718703 window) {
        if (!showCrosshair()) {
            return;
        }
        Minecraft.m_20213497().m_65924382().m_69671809(C_29058632.f_01232700);
        C_37925375.m_65692258();
        C_37925375.m_55656894(775, 769, 1, 0);
        C_29058632.m_83816474(window.m_39119333() / 2 - 7, window.m_16103615() / 2 - 7, 0, 0, 16, 16, 16, 16, 256, 256);
        C_37925375.m_55656894(770, 771, 1, 0);
    }

    /** the attack indicator's bar under the crosshair (this stand-in's attack is always charging) */
    private void renderAttackIndicator(C_43718703 window) {
        if (!showCrosshair()) {
            return;
        }
        int x = window.m_39119333() / 2 - 8;
        int y = window.m_16103615() / 2 - 7 + 16;
        Minecraft.m_20213497().m_65924382().m_69671809(C_29058632.f_01232700);
        C_29058632.m_83816474(x, y, 36, 94, 16, 4, 16, 4, 256, 256);
    }

    /** vanilla shows its crosshair in first person without the debug screen; a spectator only while pointing at an entity */
    private boolean showCrosshair() {
        Minecraft mc = Minecraft.m_20213497();
        if (mc.f_58088711.f_33865429 != 0 || mc.f_58088711.debugEnabled) {
            return false;
        }
        C_23527099 player = mc.f_28396371;
        return player == null || !player.m_13836848() || mc.f_81460813 != null && mc.f_81460813.f_38514196 != null;
    }
}
