package com.mivorio.dev455392.app1050208;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseHelpersTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void aPageLooksUpItsOwnId() {
		Custompage948543 page = Robolectric.buildActivity(Custompage948543.class).setup().get();
		assertEquals(6, page.cacheKey);
	}

	@Test
	public void idsAreIndexesOfTheHomePagesClassesAndNameTheirTitles() {
		int id = ActivityIds.getIndex(context, "com.mivorio.dev455392.app1050208.Podcast39394");
		assertEquals(3, id);
		assertEquals("Quiet Hours", ActivityIds.getName(context, id));
		assertEquals(-1, ActivityIds.getIndex(context, "com.mivorio.dev455392.app1050208.Podcast39394_Episode"));
	}

	@Test
	public void parsesRssDates() {
		assertEquals(new Date(1796425200000L), DateParser.parse("Fri, 04 Dec 2026 23:00:00 +0000"));
	}

	@Test
	public void parsesIsoDatesWithAnOffsetOrZ() {
		assertEquals(new Date(1796425200000L), DateParser.parse("2026-12-05T01:00:00+02:00"));
		assertEquals(new Date(1796425200000L), DateParser.parse("2026-12-04T23:00:00Z"));
	}

	@Test
	public void textThatIsNotWhollyADateGivesNull() {
		assertNull(DateParser.parse("next Tuesday"));
		assertNull(DateParser.parse("2026 or so"));
	}

	@Test
	public void formatsTimesFromMillisAndSeconds() {
		assertEquals("0:07", TimeFormatter.formatTime(7999));
		assertEquals("12:05", TimeFormatter.formatTime(725000));
		assertEquals("1:02:03", TimeFormatter.formatDuration(3723));
	}

	@Test
	public void formatsDownloadSizes() {
		assertEquals("1.50 MB of 3.00 MB", TimeFormatter.formatProgress(context, 1500000, 3000000, "%1$s of %2$s"));
		assertEquals("1.50 MB", TimeFormatter.formatSize(context, 1500000, "%1$s"));
		assertEquals(1464, TimeFormatter.toProgressUnits(1500000));
	}

	@Test
	public void toolbarTintIsTheToolbarThemesTextColourAtPrimaryTextOpacity() {
		Activity000 page = Robolectric.buildActivity(Activity000.class).setup().get();
		int style = ThemeUtils.resolveAttr(page, R.attr.toolbar_theme);
		assertEquals(R.style.ToolbarTheme, style);
		assertEquals(0xDFFFFFFF, ThemeUtils.getTintColor(ThemeUtils.resolveColor(page, style)));
	}
}
