/*
 * Opens the Audio245051 screen and checks two things. Every entry of its track title array must
 * appear as a text under the recycler, and the play button must be visible.
 */
package com.torlelin.lagumarawismerdump3;

import android.view.View;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest
{
	@Test
	public void playlistScreenOpensWithItsTracksAndPlayControl()
	{
		Audio245051 screen = Robolectric.buildActivity(Audio245051.class).setup().get();
		TestHost.settle();
		// List.contains compares whole strings, so a row must show a title exactly to match it.
		List<String> rows = TestHost.texts(screen.findViewById(R.id.recycler));
		for (String title : screen.getResources().getStringArray(R.array.Audio245051_track_titles)) {
			assertTrue(title + " listed in " + rows, rows.contains(title));
		}
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}
}
