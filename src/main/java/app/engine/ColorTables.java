/*
 * Builds two colour lookup tables once in the static block and handles the login form's submit
 * step. The first table maps a 15-bit RGB colour (5 bits per channel, red highest) to a 16-bit
 * packed HSL value: hue in bits 10-15, saturation in bits 7-9, lightness in bits 0-6. The second
 * maps every such packed value back to 24-bit RGB.
 */
package app.engine;

public abstract class ColorTables
{
    /**
     * Indexed by 15-bit RGB; holds the packed HSL values.
     */
    public static final int[] hslToRgbTable;
    /**
     * Indexed by packed HSL; holds 0xRRGGBB colours.
     */
    public static final int[] rgbTable;
    public static ConfigDefinition paletteSource;

    /**
     * Email is checked before password, so with both empty only the email message shows, and a
     * failure leaves the game state unchanged. Only the email is trimmed, and the trimmed text is
     * stored back.
     */
    public static void submitLogin()
    {
        DataDirectory.email = DataDirectory.email.trim();
        if (DataDirectory.email.length() == 0)
        {
            SceneLoader.setConfig("", "Please enter your email address.", "");
            return;
        }
        if (DataDirectory.password.length() == 0)
        {
            SceneLoader.setConfig("", "Please enter your password.", "");
            return;
        } else
        {
            SceneLoader.setConfig("", "Connecting to server...", "");
            Alignment.updateFlags(false);
            MapZone.setGameState(20);
            // The exchange that state 20 runs (GameConnection.processLogin) starts from its first step.
            GameConnection.abandon();
            return;
        }
    }

    static 
    {
        hslToRgbTable = new int[32768];
        for (int bin = 0; bin < 32768; bin++)
        {
            double r = (double)(bin >> 10 & 0x1f) / 31D;
            double g = (double)(bin >> 5 & 0x1f) / 31D;
            double b = (double)(bin & 0x1f) / 31D;
            double minChannel = r;
            if (g < minChannel)
                minChannel = g;
            if (b < minChannel)
                minChannel = b;
            double maxChannel = r;
            if (g > maxChannel)
                maxChannel = g;
            if (b > maxChannel)
                maxChannel = b;
            double lightness = (maxChannel + minChannel) / 2D;
            double saturation;
            double hue;
            // Greys get no hue or saturation, which also avoids dividing by max - min = 0 below.
            if (maxChannel == minChannel)
            {
                saturation = hue = 0.0D;
            } else
            {
                if (lightness >= 0.5D)
                    saturation = (maxChannel - minChannel) / (2D - maxChannel - minChannel);
                else
                if (lightness < 0.5D)
                    saturation = (maxChannel - minChannel) / (maxChannel + minChannel);
                else
                    saturation = 0.0D;
                if (r == maxChannel)
                    hue = (g - b) / (maxChannel - minChannel);
                else
                if (maxChannel == g)
                    hue = 2D + (b - r) / (maxChannel - minChannel);
                else
                if (b == maxChannel)
                    hue = 4D + (r - g) / (maxChannel - minChannel);
                else
                    hue = 0.0D;
            }
            // Hue is in sixths of the wheel, -1 to 5; the & 0xff wraps negatives, e.g. hue -0.5
            // gives (int)-21.33 = -21, which becomes 235.
            int huePacket = (int)(256D * hue / 6D) & 0xff;
            double sat = 256D * saturation;
            if (sat < 0.0D)
                sat = 0.0D;
            else
            if (sat > 255D)
                sat = 255D;
            double lit = lightness;
            // Each threshold passed halves saturation: at lightness 0.9 a value of 255 drops to
            // 127, 63, then 31, which packs to 0.
            if (lit > 0.69999999999999996D)
                sat = Math.floor(sat / 2D);
            if (lit > 0.75D)
                sat = Math.floor(sat / 2D);
            if (lit > 0.84999999999999998D)
                sat = Math.floor(sat / 2D);
            if (lit > 0.94999999999999995D)
                sat = Math.floor(sat / 2D);
            // Keeps lit * 128 at most 127 so it fits 7 bits; 1.0 would give 128 and spill into the
            // saturation bits.
            if (lit > 0.995D)
                lit = 0.995D;
            int satPacket = (int)(sat / 32D);
            // Shift binds looser than +, so hue/4*8 + sat is shifted as a whole. Pure red (bin
            // 31744): hue 0, saturation 255 packs to 7, lightness 0.5 gives 64, so the entry is
            // 7<<7 | 64 = 960.
            hslToRgbTable[bin] = huePacket / 4 * 8 + satPacket << 7 | (int)(lit * 128D);
        }

        rgbTable = new int[0x10000];
        for (int hsl = 0; hsl < 0x10000; hsl++)
        {
            // Half-step offsets sample each hue and saturation bin at its centre.
            double hue = (double)(hsl >> 10 & 0x3f) / 64D + 0.0078125D;
            double saturation = (double)(hsl >> 7 & 7) / 8D + 0.0625D;
            double lightness = (double)(hsl & 0x7f) / 128D;
            double r = lightness;
            double g = lightness;
            double b = lightness;
            if (saturation != 0.0D)
            {
                double tmp1;
                if (lightness < 0.5D)
                    tmp1 = lightness * (1.0D + saturation);
                else
                    tmp1 = (lightness + saturation) - lightness * saturation;
                // tmp1 and tmp2 are the upper and lower channel bounds; each channel's hue is
                // shifted a third of the wheel and wrapped into 0..1 before the piecewise ramp.
                double tmp2 = 2D * lightness - tmp1;
                double rh = hue + 0.33333333333333331D;
                if (rh > 1.0D)
                    rh--;
                double gh = hue;
                double bh = hue - 0.33333333333333331D;
                if (bh < 0.0D)
                    bh++;
                if (6D * rh < 1.0D)
                    r = tmp2 + (tmp1 - tmp2) * rh * 6D;
                else
                if (2D * rh < 1.0D)
                    r = tmp1;
                else
                if (3D * rh < 2D)
                    r = tmp2 + (tmp1 - tmp2) * (0.66666666666666663D - rh) * 6D;
                else
                    r = tmp2;
                if (6D * gh < 1.0D)
                    g = tmp2 + (tmp1 - tmp2) * gh * 6D;
                else
                if (2D * gh < 1.0D)
                    g = tmp1;
                else
                if (3D * gh < 2D)
                    g = tmp2 + (tmp1 - tmp2) * (0.66666666666666663D - gh) * 6D;
                else
                    g = tmp2;
                if (6D * bh < 1.0D)
                    b = tmp2 + (tmp1 - tmp2) * bh * 6D;
                else
                if (2D * bh < 1.0D)
                    b = tmp1;
                else
                if (3D * bh < 2D)
                    b = tmp2 + (tmp1 - tmp2) * (0.66666666666666663D - bh) * 6D;
                else
                    b = tmp2;
            }
            // The 0.95 power lifts mid-range channels slightly; 0 and 1 are unchanged.
            r = Math.pow(r, 0.94999998807907104D);
            g = Math.pow(g, 0.94999998807907104D);
            b = Math.pow(b, 0.94999998807907104D);
            int rPack = (int)(r * 256D);
            int gPack = (int)(g * 256D);
            int bPack = (int)(b * 256D);
            rgbTable[hsl] = 0xffffff & (bPack + (gPack << 8) + (rPack << 16));
        }
    }
}
