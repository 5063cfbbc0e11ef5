/*
 * Starts the app in its host, Robolectric, the way a launcher does: the HOME intent resolves to
 * the home activity, which is created, started, resumed and shown, with the GL device stand-in
 * running its frames. Then it prints what the app shows. Run it with the README's start command.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.draritix.keeworld.ActionItem;
import com.draritix.keeworld.KeeworldApplication;
import com.draritix.keeworld.layers.Layer;
import com.draritix.keeworld.layers.PocketLayerType;
import com.draritix.keeworld.pocket.Pocket;
import com.draritix.keeworld.pocket.Pocketin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(home, 0);
		home.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> homeActivity = (Class<? extends Activity>)Class.forName(info.activityInfo.name);
		Activity activity = Robolectric.buildActivity(homeActivity, home).setup().visible().get();
		shadowOf(Looper.getMainLooper()).idle();
		
		System.out.println("Started " + info.activityInfo.name);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog on screen: " + shadowOf(dialog).getTitle());
		}
		KeeworldApplication app = (KeeworldApplication)activity.getApplication();
		System.out.println("Layers, bottom to top:");
		for (int i = 0; i < app.layers.size(); i++) {
			Layer layer = app.layers.get(i);
			System.out.println("  " + i + ": " + layer.getName() + " (" + layer.getType().getName() + ")"
					+ (i == app.currentLayerIndex ? "  <- current" : ""));
		}
		PocketLayerType pockets = app.getLayerType(PocketLayerType.class);
		if (pockets != null) {
			for (Pocket pocket : pockets.getPockets()) {
				StringBuilder line = new StringBuilder("Pocket " + pocket.getName() + ":");
				for (Pocketin pocketin : pocket.getPocketins()) line.append(" ").append(pocketin.getName());
				System.out.println(line);
			}
			Object dock = ReflectionHelpers.getField(pockets, "mDock");
			if (dock != null) {
				StringBuilder line = new StringBuilder("Dock:");
				for (ActionItem item : ReflectionHelpers.<List<ActionItem>>getField(dock, "mItems")) {
					line.append(" ").append(item.getTitle());
				}
				System.out.println(line);
			}
		}
	}
}
