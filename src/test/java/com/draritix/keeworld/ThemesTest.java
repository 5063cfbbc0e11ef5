/*
 * Robolectric tests of theme selection. installGlassTheme registers a fake theme activity in the
 * shadow package manager, with a label, a metadata entry naming a config resource, and an intent
 * filter for ThemeManager's action and category. It also maps that package to a Resources object
 * built on the app's own assets, whose getXml answers the config id with an in-memory parser.
 * chooser opens ThemeSelectorActivity and makes its rows exist. choose clicks a row with a
 * do-nothing GL installed, then checks that the selector finishes. The tests read the
 * "theme.component" preference and the bottom-left pocket's texture width to see which theme is
 * active.
 */
package com.draritix.keeworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.util.Xml;
import android.widget.ListView;
import android.widget.TextView;

import com.draritix.keeworld.layers.PocketLayerType;
import com.draritix.keeworld.pocket.Pocket;
import com.draritix.keeworldlstar.R;
import com.draritix.opengl.OpenGLContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
public class ThemesTest {
	/**
	 * Its package name is also the key under which the theme's Resources are registered, so both
	 * must stay in step.
	 */
	private static final ComponentName GLASS = new ComponentName("com.example.keeworld.glass", "com.example.keeworld.glass.Theme");
	/**
	 * The id put in the theme's metadata. It is the only id the overridden getXml answers itself;
	 * every other id falls through to the app's own resources.
	 */
	private static final int CONFIG = 0x7f990001;
	
	/**
	 * Installs a theme package whose resources are this app's own, but for its config XML, which
	 * gives the bottom-left pocket the dock's background.
	 */
	private static void installGlassTheme(Context context) {
		ShadowPackageManager pm = shadowOf(context.getPackageManager());
		// addActivityIfNotPresent hands back the stored info. addOrUpdateActivity below writes the
		// edited label and metadata back, and label(list, 1) expects the label "Glass".
		ActivityInfo info = pm.addActivityIfNotPresent(GLASS);
		info.nonLocalizedLabel = "Glass";
		info.metaData = new Bundle();
		info.metaData.putInt(ThemeManager.CONFIG_RESOURCE, CONFIG);
		pm.addOrUpdateActivity(info);
		// Without this filter for the action and category, the activity would not be found as a
		// theme.
		IntentFilter filter = new IntentFilter(ThemeManager.INTENT_ACTION);
		filter.addCategory(ThemeManager.INTENT_CATEGORY);
		pm.addIntentFilterForActivity(GLASS, filter);
		Resources own = context.getResources();
		// Built from the app's own assets, display metrics and configuration, so the drawable the
		// config names resolves just as it does in the app.
		ShadowPackageManager.resources.put(GLASS.getPackageName(),
				new Resources(own.getAssets(), own.getDisplayMetrics(), own.getConfiguration()) {
			@Override
			public XmlResourceParser getXml(int id) {
				if (id != CONFIG) return super.getXml(id);
				// The value is "@" followed by the decimal resource id, for example "@123", which
				// getAttributeResourceValue below turns back into 123.
				return parser("<theme><item name=\"pocket_default_bl\" value=\"@" + R.drawable.dock_bg + "\"/></theme>");
			}
		});
	}
	
	/** A parser of an XML text whose references are written "@id", as aapt compiles them. */
	private static XmlResourceParser parser(String xml) {
		try {
			XmlPullParser p = Xml.newPullParser();
			p.setInput(new StringReader(xml));
			// The proxy forwards each call to the XmlPullParser method with the same name and
			// parameter types. The exceptions are getAttributeResourceValue, and close, which
			// XmlPullParser lacks.
			return (XmlResourceParser)Proxy.newProxyInstance(XmlResourceParser.class.getClassLoader(),
					new Class<?>[] { XmlResourceParser.class }, (proxy, m, args) -> {
				if (m.getName().equals("getAttributeResourceValue")) {
					// args[0] is the attribute index and the default value in args[1] is ignored.
					// The text after "@" must be a plain integer.
					return Integer.parseInt(p.getAttributeValue((Integer)args[0]).substring(1));
				}
				if (m.getName().equals("close")) return null;
				return XmlPullParser.class.getMethod(m.getName(), m.getParameterTypes()).invoke(p, args);
			});
		}
		catch (Exception e) {
			// Wraps the checked exceptions of newPullParser, setInput and reflection, so callers
			// need no throws clause.
			throw new RuntimeException(e);
		}
	}
	
	private static ListView chooser() {
		// setup runs the activity through create, start and resume. populateItems makes the
		// ListView build its row views, so getChildAt can return them.
		ListView list = Robolectric.buildActivity(ThemeSelectorActivity.class).setup().get().getListView();
		shadowOf(list).populateItems();
		return list;
	}
	
	private static String label(ListView list, int position) {
		// Each row must contain a TextView with the id android.R.id.text1.
		return ((TextView)list.getChildAt(position).findViewById(android.R.id.text1)).getText().toString();
	}
	
	/**
	 * Clicks a theme. The app then frees its textures on the UI thread, which on a device has no
	 * EGL context and gets a GL that does nothing; this host has no EGL, so the test hands it one.
	 */
	private static void choose(ListView list, int position) {
		OpenGLContext.gl = (GL10)Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(proxy, m, args) -> null);
		shadowOf(list).performItemClick(position);
		// The click's work is posted, so it only runs once the looper is idled.
		TestWorld.idle();
		assertTrue(((Activity)list.getContext()).isFinishing());
	}
	
	@Test
	public void choosingAThemeStoresItAndReloadsTexturesFromItAndTheDefaultClearsIt() {
		// Installed before the world starts.
		installGlassTheme(RuntimeEnvironment.getApplication());
		TestWorld w = TestWorld.start();
		// Index 2 is the pocket the theme XML addresses as pocket_default_bl.
		Pocket bottomLeft = w.layer(PocketLayerType.class).getPockets()[2];
		// 128 is the app's default texture width. After the Glass theme, the width becomes 320,
		// the width of dock_bg.
		assertEquals(128, bottomLeft.getDefaultTexture().getWidth());
		
		ListView list = chooser();
		assertEquals("Default", label(list, 0));
		assertEquals("Glass", label(list, 1));
		choose(list, 1);
		// flattenToString gives "package/class". This string is what the app stores as the chosen
		// theme.
		assertEquals(GLASS.flattenToString(), w.world.getSharedPreferences("com.draritix.keeworld", 0).getString("theme.component", null));
		assertEquals(320, bottomLeft.getDefaultTexture().getWidth());
		
		// A new chooser is needed because the first one finished. Row 0, "Default", removes the
		// key and restores the 128-wide texture.
		choose(chooser(), 0);
		assertNull(w.world.getSharedPreferences("com.draritix.keeworld", 0).getString("theme.component", null));
		assertEquals(128, bottomLeft.getDefaultTexture().getWidth());
	}
	
	@Test
	public void anActivityWithoutMetaDataIsNoThemeAndGetMoreThemesWithoutAStoreDoesNothing() {
		installGlassTheme(RuntimeEnvironment.getApplication());
		ComponentName plain = new ComponentName("com.example.plain", "com.example.plain.Main");
		// The plain activity matches the theme filter but has no metadata.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(plain);
		IntentFilter filter = new IntentFilter(ThemeManager.INTENT_ACTION);
		filter.addCategory(ThemeManager.INTENT_CATEGORY);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(plain, filter);
		TestWorld.start();
		
		ListView list = chooser();
		// Three rows with Glass at 1 means the plain activity added none. A fourth row would mean
		// it was listed.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Glass", label(list, 1));
		// With activity checking on, starting an intent that nothing resolves raises
		// ActivityNotFoundException, as on a device. The click on row 2 must still leave the
		// selector open.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		list.getChildAt(2).performClick();
		assertFalse(((Activity)list.getContext()).isFinishing());
	}
}
