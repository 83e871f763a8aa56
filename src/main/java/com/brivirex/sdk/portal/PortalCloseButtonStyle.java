/*
 * Describes where the portal's close button is drawn and how large it is, plus an optional HTML
 * template for its content. fromJsonObject reads a JSON object with "position", "margin" {h, v},
 * "size" {w, h} and an optional "html". It returns null instead of throwing when any required
 * field is missing or malformed. DEFAULT gives a 32 by 32 button placed 16 from the top-right
 * corner.
 */
package com.brivirex.sdk.portal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that contains the style that the close button of the portal should be rendered with.
 */
public class PortalCloseButtonStyle {

    public enum Position {
        TOP_LEFT("top-left"),
        TOP_RIGHT("top-right"),
        BOTTOM_LEFT("bottom-left"),
        BOTTOM_RIGHT("bottom-right");

        public final String value;

        private Position(String value) {
            this.value = value;
        }

        /**
         * Matches the JSON spelling exactly, so "top-left" gives TOP_LEFT. Any other string,
         * including one in a different case or null, throws IllegalArgumentException, which
         * fromJsonObject turns into a null style.
         */
        public static Position fromString(String value) {
            Position[] allPositions = Position.values();
            for (Position position: allPositions) {
                if (position.value.equals(value)) {
                    return position;
                }
            }

            String errorMessage = String.format("Wrong value %s.", value);
            throw new IllegalArgumentException(errorMessage);
        }
    }

    /**
     * Fallback values for callers. fromJsonObject itself returns null, not this default, on bad
     * input.
     */
    public static final PortalCloseButtonStyle DEFAULT = new PortalCloseButtonStyle(
        Position.TOP_RIGHT,
        16.0,
        16.0,
        32.0,
        32.0,
        null
    );

    public final Position position;
    public final double marginHorizontal;
    public final double marginVertical;
    public final double width;
    public final double height;
    @Nullable public final String htmlTemplate;

    public PortalCloseButtonStyle(
        @NonNull Position position,
        double marginHorizontal,
        double marginVertical,
        double width,
        double height,
        @Nullable String htmlTemplate) {

        this.position = position;
        this.marginHorizontal = marginHorizontal;
        this.marginVertical = marginVertical;
        this.width = width;
        this.height = height;
        this.htmlTemplate = htmlTemplate;
    }

    public static @Nullable PortalCloseButtonStyle fromJsonObject(@NonNull JSONObject jsonObject) {
        try {
            String rawPosition = jsonObject.getString("position");
            Position position = Position.fromString(rawPosition);

            JSONObject marginSection = jsonObject.getJSONObject("margin");
            double marginHorizontal = marginSection.getDouble("h");
            double marginVertical = marginSection.getDouble("v");

            JSONObject sizeSection = jsonObject.getJSONObject("size");
            double width = sizeSection.getDouble("w");
            double height = sizeSection.getDouble("h");

            @Nullable String htmlTemplate = null;
            // The template is optional: a missing "html" key leaves it null without rejecting the
            // rest of the style.
            try {
                htmlTemplate = jsonObject.getString("html");
            } catch (JSONException ignored) {}

            return new PortalCloseButtonStyle(
                position,
                marginHorizontal,
                marginVertical,
                width,
                height,
                htmlTemplate
            );
        } catch (JSONException | IllegalArgumentException ignored) {
            return null;
        }
    }
}
