/*
 * Turns a 0 to 100 volume setting into a brightness between 0.5 and 1.0 and applies it to the
 * palette, texture gamma, sprite cache and saved audio settings.
 */
package app.engine;

import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

public abstract class VolumeControl
{

	public static final int MAX_LEVEL;

	static
	{
		MAX_LEVEL = 0;
		// Looks up the Europe/London zone and creates a calendar for it.
		HashMap zones = new HashMap();
		TimeZone zone;
		synchronized (zones)
		{
			zone = (TimeZone) zones.get("Europe/London");
			if (zone == null)
			{
				zone = TimeZone.getTimeZone("Europe/London");
				zones.put("Europe/London", zone);
			}
		}
		Calendar.getInstance(zone);
	}

	public static final void setVolume(int volume)
	{
		if (volume > 100)
		{
			volume = 100;
		}

		if (volume < 0)
		{
			volume = 0;
		}

		// After clamping, volume 100 gives 0.5, 50 gives 0.75 and 0 gives 1.0.
		double brightness = 0.5F + (100 - volume) / (100 * (float) 2);
		RenderUtil.buildPalette(brightness);
		Animation renderer = RenderUtil.state.textures;
		renderer.gamma = brightness;
		renderer.reset();
		ItemType.spriteCache.clear();
		AudioSettings.settings.brightness = brightness;
		Animation.saveState();
	}
}
