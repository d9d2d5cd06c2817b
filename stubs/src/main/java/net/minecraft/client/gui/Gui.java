/* Stand-in for the game's in-game HUD (a game engine is not rebuilt): draws the placed HUDs into one headless Compose frame. */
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
}
