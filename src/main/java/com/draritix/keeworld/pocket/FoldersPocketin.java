package com.draritix.keeworld.pocket;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.provider.LiveFolders;

import com.draritix.keeworldlstar.R;
import com.draritix.keeworld.IntentReceivedCallback;
import com.draritix.keeworld.layers.PocketLayerType;
import com.draritix.opengl.TextureLoader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FoldersPocketin extends Pocketin implements IntentReceivedCallback {

	/**
	 * Guards liveFolders. The field is null until the first getPocketins call, and it is reset to
	 * null on any package change.
	 */
	private Object[] folderLock = {};
	private ArrayList<LiveFolderPocketin> liveFolders;
	private Context context;
	private PackageManager pm;
	long mFolderVersion = 0;
	boolean isShown = false;
	private IntentFilter appFilter;

	public FoldersPocketin(Pocket pocket, float x, float y, Context context) {
		super(pocket, x, y);
		this.context = context;
		this.pm = context.getPackageManager();
		appFilter = new IntentFilter();
		appFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		appFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		appFilter.addDataScheme("package");
	}

	@Override
	public boolean hasRibbon() {
		return false;
	}

	@Override
	public String getName() {
		return "Folders";
	}

	@Override
	public String getItemName() {
		return "pocket_tl.pocketin_folders";
	}

	@Override
	public boolean onRibbonShow() {
		return false;
	}

	@Override
	public void onHide() {
		isShown = false;
	}

	@Override
	public void onShow() {
		isShown = true;
	}

	@Override
	public Pocketin[] getPocketins() {
		final long folderVersion;
		synchronized(folderLock) {
			if(liveFolders != null) {
				return liveFolders.toArray(new Pocketin[liveFolders.size()]);
			}
			// An empty list is set under the lock first, so a second caller gets the same list
			// instead of building it again.
			liveFolders = new ArrayList<LiveFolderPocketin>();
			// Each rebuild gets its own version number with its list. If a package change drops
			// the list or a later rebuild replaces it, the version moves on and this build stops
			// adding folders and loading their icons.
			folderVersion = ++mFolderVersion;
		}
		final List<ResolveInfo> infos = pm.queryIntentActivities(new Intent(LiveFolders.ACTION_CREATE_LIVE_FOLDER), 0);

		float pw = (float)(PocketLayerType.POCKETIN_SIZE * 0.5);
		float[][] points = mPocket.getLayer().getPocketinCoords(infos.size(), mXPoint + pw, mYPoint + pw, PocketLayerType.POCKETIN_ROWDISTANCE, 0);

		LiveFolderPocketin lfp;
		synchronized(folderLock) {
			int i = 0;
			for(ResolveInfo info : infos) {
				if(mFolderVersion != folderVersion)break;
				Intent providerIntent = new Intent(LiveFolders.ACTION_CREATE_LIVE_FOLDER);
				providerIntent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
				// Points come from infos.size() in the same order as infos, so index i matches the
				// i-th provider.
				lfp = new LiveFolderPocketin(getPocket(), points[i][0], points[i][1], context, providerIntent);
				// The generic folder icon and a null name are placeholders until the background
				// thread loads the real icon and label.
				lfp.setIconDrawable(context.getResources().getDrawable(R.drawable.pocketin_folders));
				lfp.setName(null);
				lfp.setSorted(true);
				lfp.onLoad();
				liveFolders.add(lfp);
				i++;
			}
		}

		/* load real icons and labels in the background; stop if the folder list was rebuilt */
		new Thread(new Runnable() {
			@Override
			public void run() {
				LiveFolderPocketin lfp;
				synchronized(folderLock) {
					int i = 0;
					for(ResolveInfo info : infos) {
						// This check and liveFolders.get run under folderLock. receiveIntent, which
						// can set liveFolders to null between iterations, moves the version on too.
						if(mFolderVersion != folderVersion)break;
						lfp = liveFolders.get(i++);
						lfp.setIconDrawable(info.loadIcon(pm));
						lfp.setName(info.loadLabel(pm).toString());
						getPocket().getLayer().requestRender();
					}
				}
			}
		}).start();
		// A package change in the meantime leaves no list: none is shown until the next call.
		synchronized(folderLock) {
			return liveFolders != null ? liveFolders.toArray(new Pocketin[liveFolders.size()]) : new Pocketin[0];
		}
	}

	@Override
	public boolean onLoad() {
		mTexture = TextureLoader.load(mTexture, mThemeManager.getDrawable("pocketin_folders", R.drawable.pocketin_folders), Bitmap.Config.ARGB_8888);

		mPocket.getLayer().getApplication().registerIntentReceiver(appFilter, this);
		return true;
	}

	@Override
	public void onUnload() {
		mPocket.getLayer().getApplication().unregisterIntentReceiver(appFilter, this);
		TextureLoader.unload(mTexture);
	}

	@Override
	public void onReloadGL() {
		mTexture = TextureLoader.load(mTexture, mThemeManager.getDrawable("pocketin_folders", R.drawable.pocketin_folders), Bitmap.Config.ARGB_8888);
	}

	@Override
	public void receiveIntent(Context context, Intent intent, IntentFilter filter) {
		synchronized(folderLock) {
			if(liveFolders != null) {
				LiveFolderPocketin lfp;
				// Any package added or removed drops every live folder; the next getPocketins call
				// queries providers again and rebuilds the list.
				for(Iterator<LiveFolderPocketin> it = liveFolders.iterator();it.hasNext();) {
					lfp = it.next();
					lfp.onUnload();
					lfp.onUninstall();
				}
				liveFolders = null;
				mFolderVersion++;
				// While open, the new set of live folders is built now and gets its tap areas.
				if(mPocket.getLayer().getActivePocketin() == this) {
					mPocket.reenableInput();
				}
				if(isShown) {
					mPocket.getLayer().requestRender();
				}
			}
		}
	}

	@Override
	public void setPosition(float x, float y) {
		super.setPosition(x, y);

		synchronized(folderLock) {
			float pw = (float)(PocketLayerType.POCKETIN_SIZE * 0.5);
			if(liveFolders != null) {
				int l = liveFolders.size();
				// Live folders are laid out again around the new anchor, offset by half a pocketin
				// size to reach its centre.
				float[][] points = mPocket.getLayer().getPocketinCoords(l, mXPoint + pw, mYPoint + pw, PocketLayerType.POCKETIN_ROWDISTANCE, 0);
				for(int i=0;i<l;i++) {
					liveFolders.get(i).setPosition(points[i][0], points[i][1]);
				}
			}
		}
	}

}
