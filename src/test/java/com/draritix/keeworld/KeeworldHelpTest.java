/*
 * Checks the help screen that menu item 1 of the world starts. Every topic row after the first
 * opens showing the collapse text. A click toggles only the clicked topic's description between
 * that text and its full text. A second test builds two help screens and expects their
 * descriptions maps to hold the same number of entries.
 */
package com.draritix.keeworld;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draritix.keeworldlstar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class KeeworldHelpTest {
	
	@Test
	public void topicsOpenCollapsedAndEachTapTogglesItsOwnTopic() {
		TestWorld w = TestWorld.start();
		shadowOf(w.world).clickMenuItem(1);
		Intent help = shadowOf(w.world).getNextStartedActivity();
		KeeworldHelp activity = Robolectric.buildActivity(KeeworldHelp.class, help).setup().get();
		ViewGroup topics = (ViewGroup)activity.findViewById(R.id.ll);
		// Child 4 is the layers topic and child 3 the themes topic. The loop below starts at child
		// 1, so child 0 is never checked.
		ViewGroup layers = (ViewGroup)topics.getChildAt(4);
		ViewGroup themes = (ViewGroup)topics.getChildAt(3);
		String collapsed = activity.getString(R.string.help_expand);
		for (int i = 1; i < topics.getChildCount(); i++) {
			assertEquals(collapsed, desc((ViewGroup)topics.getChildAt(i)));
		}
		
		layers.performClick();
		themes.performClick();
		assertEquals(activity.getString(R.string.help_layers_desc), desc(layers));
		assertEquals(activity.getString(R.string.help_themes_desc), desc(themes));
		// A second click collapses layers again, while themes stays open.
		layers.performClick();
		
		assertEquals(collapsed, desc(layers));
		assertEquals(activity.getString(R.string.help_themes_desc), desc(themes));
	}
	
	private static String desc(ViewGroup topic) {
		// The description is the TextView tagged "desc" inside the topic row.
		return ((TextView)topic.findViewWithTag("desc")).getText().toString();
	}
	
	/** Each help screen keeps the texts of its own topics only, so it holds no closed one. */
	@Test
	public void aReopenedHelpScreenKeepsOnlyItsOwnTopicTexts() {
		KeeworldHelp first = Robolectric.buildActivity(KeeworldHelp.class).setup().get();
		int topics = ReflectionHelpers.<Map<?, ?>>getField(first, "descriptions").size();
		KeeworldHelp second = Robolectric.buildActivity(KeeworldHelp.class).setup().get();
		// A map shared between screens, and added to on each creation, would have grown by the
		// time the second screen was set up.
		assertEquals(topics, ReflectionHelpers.<Map<?, ?>>getField(second, "descriptions").size());
	}
}
