/*
 * Converts colours between 0..255 RGB channels and integer HSL, and builds two helpers on top of
 * that. RGB2HSL writes hue on 0..239 and saturation and lightness on 0..240, while HSL2RGB reads
 * all three on 0..255. restoreColor rescales hue and saturation between the two calls and swaps in
 * a lightness taken from a percentage, and countLight uses RGB2HSL alone. Results go into
 * caller-supplied arrays of at least three ints.
 */
package com.welrevia.light.imagic;

import android.graphics.Color;

public class ColorTools {
    /**
     * Chroma is max minus min. For example, pure blue (0,0,255) takes the blue branch with h =
     * 240, L = 0.5 and s = 1/(1+0) = 1, so it ends as {159, 240, 120}, because 240/360*239
     * truncates to 159.
     */
    public static void RGB2HSL(int r, int g, int b, int[] hsl) {
        float h = 0, s = 0;

        float max_val, min_val;
        float R = (float) r / 255;
        float G = (float) g / 255;
        float B = (float) b / 255;
        float L = 0;
        float max = 0;

        max_val = Math.max(Math.max(R, G), B);
        min_val = Math.min(Math.min(R, G), B);

        L = (max_val + min_val) / 2;
        max = max_val - min_val;

        // When all three channels are equal there is no chroma, so hue is 0 and the divisions
        // below are skipped.
        if (max == 0) {
            h = 0;
        } else if (max_val == R && G >= B) {
            h = 60 * (G - B) / max;
        } else if (max_val == R && G < B) {
            h = 60 * (G - B) / max + 360;
        } else if (max_val == G) {
            h = 60 * (B - R) / max + 120;
        } else if (max_val == B) {
            h = 60 * (R - G) / max + 240;
        }

        if (L != 0 && max != 0) {
            // Chroma is divided by max+min in the darker half and by 2-(max+min) in the lighter
            // half; an L of 0 or zero chroma leaves s at 0.
            if (0 < L && L <= 0.5) {
                s = max / (max_val + min_val);
            } else if (L > 0.5) {
                s = max / (2 - (max_val + min_val));
            }
        } else {
            s = 0;
        }

        if (h > 360) {
            h = 360;
        } else if (h < 0) {
            h = 0;
        }

        h = h / 360;
        if (s > 1) {
            s = 1;
        } else if (s < 0) {
            s = 0;
        }

        if (L > 1) {
            L = 1;
        } else if (L < 0) {
            L = 0;
        }

        // The casts truncate, so a hue of 1.0 maps to 239 while saturation and lightness reach
        // 240.
        hsl[0] = (int) (h * 239);
        hsl[1] = (int) (s * 240);
        hsl[2] = (int) (L * 240);
    }

    /**
     * Inputs are read as 0..255 each, a different scale from the 0..239 and 0..240 values RGB2HSL
     * writes, so those are rescaled before they are passed in.
     */
    public static void HSL2RGB(int hue, int saturation, int luminance, int[] rgb) {
        float red, green, blue;
        float val1, val2;

        float h = hue / 255.0f;
        float s = saturation / 255.0f;
        float l = luminance / 255.0f;

        float T[] = new float[3];

        // A saturation of zero gives a grey whose three channels all equal the lightness scaled
        // back to 0..255.
        if (saturation == 0) {
            red = l * 255;
            green = l * 255;
            blue = l * 255;
        } else {
            if (l < 0.5) {
                val2 = l * (1 + s);
            } else {
                val2 = (l + s) - (l * s);
            }

            val1 = 2 * l - val2;

            // Red sits a third of the hue circle ahead of green and blue a third behind; the loop
            // wraps each one back into 0..1.
            T[0] = h + 0.3333333f;
            T[1] = h;
            T[2] = h - 0.3333333f;

            for (int i = 0; i < 3; i++) {
                if (T[i] < 0) {
                    T[i] = T[i] + 1;
                }

                if (T[i] > 1) {
                    T[i] = T[i] - 1;
                }

                // Each channel follows a ramp: it rises from val1 to val2 over the first sixth,
                // stays at val2 up to one half, falls back to val1 by two thirds, then stays at
                // val1.
                if (6 * T[i] < 1) {
                    T[i] = val1 + (val2 - val1) * 6 * T[i];
                } else if (2 * T[i] < 1) {
                    T[i] = val2;
                } else if (3 * T[i] < 2) {
                    T[i] = val1 + (val2 - val1) * (2.0f / 3.0f - T[i]) * 6;
                } else {
                    T[i] = val1;
                }

            }
            red = T[0] * 255;
            green = T[1] * 255;
            blue = T[2] * 255;

        }

        if (red > 255) {
            red = 255;
        } else if (red < 0) {
            red = 0;
        }

        rgb[0] = (int) red;

        if (green > 255) {
            green = 255;
        } else if (green < 0) {
            green = 0;
        }
        rgb[1] = (int) green;
        if (blue > 255) {
            blue = 255;
        } else if (blue < 0) {
            blue = 0;
        }
        rgb[2] = (int) blue;
    }

    /**
     * Keeps the hue and saturation and replaces the lightness with a 0..100 percentage rescaled to
     * 0..255. For pure red at 50, tempLight is 127 and RGB2HSL gives {0, 240, 120}, which is
     * rescaled to hue 0 and saturation 255; HSL2RGB then yields roughly (254, 0, 0).
     */
    public static int restoreColor(int currentLightValue, int currentColor) {
        // 得到色块显示的指定亮度值，取值范围在0~255之间：
        int tempLight = currentLightValue * 255 / 100;
        int[] rgb = new int[]{Color.red(currentColor), Color.green(currentColor),
                Color.blue(currentColor)};
        int[] hsl = new int[3];
        RGB2HSL(rgb[0], rgb[1], rgb[2], hsl);
        int[] rgb2 = new int[3];
        HSL2RGB(hsl[0] * 255 / 239, hsl[1] * 255 / 240, tempLight, rgb2);
        return Color.rgb(rgb2[0], rgb2[1], rgb2[2]);
    }

    public static int countLight(int lightColor) {
        int[] rgb = new int[]{Color.red(lightColor), Color.green(lightColor),
                Color.blue(lightColor)};
        int[] hsl = new int[3];
        RGB2HSL(rgb[0], rgb[1], rgb[2], hsl);
        // Lightness from RGB2HSL is 0..240, so pure white reports 100.
        return (hsl[2] * 100 / 240);
    }
}
