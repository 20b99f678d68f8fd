/*
 * Checks Welcome's splash without a saved session: it starts nothing within 1400 ms, and by 1600
 * ms it has opened GuideActivity and is finishing. The guide's pager must have four pages and its
 * viewGroup four children.
 */
package com.brileno.sns.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import org.junit.Test;

public class StartTest extends AppTestCase {

	@Test
	public void withoutSessionWelcomeOpensTheGuideAfterItsSplash() throws Exception {
		Welcome welcome = launch(Welcome.class);
		runFor(1400);
		assertNull(shadowOf(welcome).getNextStartedActivity());
		assertFalse(welcome.isFinishing());

		runFor(200);
		GuideActivity guide = (GuideActivity) next(welcome);
		assertTrue(welcome.isFinishing());
		ViewPager pager = (ViewPager) guide.findViewById(R.id.viewpager);
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals(4, ((ViewGroup) guide.findViewById(R.id.viewGroup)).getChildCount());
	}
}
