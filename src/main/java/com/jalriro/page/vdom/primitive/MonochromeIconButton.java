/*
 * Shows one MonochromeIcon as a tappable image. Render swaps in the "onClick" thunk on every pass,
 * recolors through the interaction color when "color" changes, and looks up "icon" by enum
 * constant name. The click listener reads the field at click time and runs it in INCLUSIVE mode,
 * so it always follows the latest render.
 */
package com.jalriro.page.vdom.primitive;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalriro.en8.Thunk;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.page.vdom.diff.StringDiff;
import com.jalriro.page.vdom.render.Orchestrator;
import com.jalriro.page.vdom.render.RenderPass;
import com.jalriro.page.vdom.ui.Interaction;
import com.jalriro.page.vdom.ui.InteractiveImageView;
import com.jalriro.page.vdom.ui.MonochromeIcon;

import org.json.JSONObject;

public final class MonochromeIconButton extends Primitive {
    private final InteractiveImageView root;

    private Thunk onClick = null;

    public MonochromeIconButton(@NonNull final Orchestrator orchestrator) {
        root = new InteractiveImageView(orchestrator.context);
        root.setOnClickListener(v -> {
            EventLoop.runThunk(EventLoop.ThunkMode.INCLUSIVE, onClick);
        });
    }

    @NonNull
    @Override
    public View getRootView() {
        return root;
    }

    @Override
    public void render(
            @NonNull final RenderPass pass,
            @Nullable final JSONObject oldProps,
            @NonNull final JSONObject newProps
    ) {
        // update onClick.
        EventLoop.disposeThunk(onClick);
        onClick = JsEnv.nullThunk(newProps, "onClick");
        // update color.
        final StringDiff colorDiff = new StringDiff(oldProps, newProps, "color");
        if (colorDiff.hasChanged) {
            root.setInteractionColor(Interaction.Color.fromRgbaString(colorDiff.next));
        }
        // update icon.
        final StringDiff iconDiff = new StringDiff(oldProps, newProps, "icon");
        if (iconDiff.hasChanged) {
            // Enum.valueOf throws IllegalArgumentException for a name that is not a MonochromeIcon
            // constant; a removed or unknown icon clears the image.
            MonochromeIcon icon = null;
            if (iconDiff.next != null) {
                try {
                    icon = MonochromeIcon.valueOf(iconDiff.next);
                } catch (final IllegalArgumentException ignored) {
                }
            }
            root.setImageResource(icon == null ? 0 : icon.getResourceId());
        }
    }

    @Override
    public void destroy(@NonNull final JSONObject props) {
        EventLoop.disposeThunk(onClick);
        // Cleared so that a click after destroy passes null rather than the disposed thunk.
        onClick = null;
    }
}
