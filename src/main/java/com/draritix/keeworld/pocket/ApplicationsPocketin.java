/*
 * A pocket entry that lists launchable apps as draggable, sorted action items, with icons scaled
 * to the theme's app icon height. onLoad loads its textures and, when no scan is running and none
 * has finished, starts a background thread. The thread first builds items from the application's
 * bitmap and label caches and shows them. It then loads each icon and label from the
 * PackageManager, refreshing the caches and the list. Package add, remove and replace broadcasts,
 * received between onLoad and onUnload, patch the list. actionItems is guarded by its own monitor
 * and the component map by bitmapLock. Icon textures are loaded when an item is fetched and
 * unloaded when it is hidden or removed.
 */
package com.draritix.keeworld.pocket;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Process;

import com.draritix.keeworldlstar.R;
import com.draritix.keeworld.ActionItem;
import com.draritix.keeworld.IntentReceivedCallback;
import com.draritix.keeworld.layers.PocketLayerType;
import com.draritix.opengl.Texture;
import com.draritix.opengl.TextureLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ApplicationsPocketin extends Pocketin implements IntentReceivedCallback {
    private IntentFilter appFilter;

    private int itemHeight;

    private ArrayList<ActionItem> actionItems;

    /**
     * Set only once a scan has walked every launcher activity; while true, later onLoad calls
     * reuse the list instead of rescanning.
     */
    private boolean gotPackageInfo = false;

    // HashMap of ComponentName -> ActionItem
    private HashMap<ComponentName, ActionItem> componentActionItemMap =
        new HashMap<ComponentName, ActionItem>(50);

    /**
     * Lets the anonymous Runnable pass this pocketin to the layer, since this inside the Runnable
     * is the Runnable.
     */
    private ApplicationsPocketin self;

    private boolean isRunning = false;
    /**
     * A zero-length array used only as a monitor for the component map, isRunning checks and icon
     * reloads.
     */
    private Object[] bitmapLock = new Object[0];
    /**
     * True while a loader thread exists; reset by that thread when it finishes or stops early.
     */
    private boolean isGettingPackageInfo = false;
    /**
     * Read by the loader thread to decide whether to tell the layer to reload.
     */
    private boolean ribbonShowing = false;

    private Context context;
    /**
     * One placeholder texture shared by items that have no texture of their own yet; code compares
     * against it by identity so it is never overwritten or unloaded per item.
     */
    private Texture defaultIcon;

    public ApplicationsPocketin(Pocket pocket, float x, float y, Context context) {
        super(pocket, x, y);

        this.context = context;
        self = this;

        actionItems = new ArrayList<ActionItem>(50);
        // Target height in pixels for every scaled icon; the theme value falls back to the
        // platform dimension and is truncated to int.
        itemHeight = (int)mThemeManager.getDimension(
                "app_icon_size",
                android.R.dimen.app_icon_size);

        appFilter = new IntentFilter();
        appFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        appFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        appFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        // Package broadcasts carry a package: URI, so the filter must name this scheme to match
        // them.
        appFilter.addDataScheme("package");

        sortedItems = true;
    }

    @Override
    public int getActionItemCount() {
        return actionItems.size();
    }

    @Override
    public void onReloadGL() {
        mTexture = TextureLoader.load(
                mTexture,
                mThemeManager.getDrawable("pocketin_applications", R.drawable.pocketin_applications),
                Bitmap.Config.ARGB_8888);
        // Holding bitmapLock keeps the loader thread and receivers from changing the map while
        // each cached bitmap is re-uploaded into the item's existing texture.
        synchronized(bitmapLock) {
            for(ComponentName comp : componentActionItemMap.keySet()) {
                Bitmap b = mApp.getBitmapCache(comp);
                if(b != null) {
                    ActionItem ai = componentActionItemMap.get(comp);

                    ai.setIcon(
                            TextureLoader.load(
                                    ai.getIcon(),
                                    b,
                                    false,
                                    Bitmap.Config.ARGB_8888));
                }
            }
        }
        defaultIcon = TextureLoader.load(
                defaultIcon,
                mThemeManager.getDrawable("pocketin_application_loading", R.drawable.pocketin_application_loading));
    }

    @Override
    public int getActionItemHeight() {
        return itemHeight;
    }

    @Override
    public String getName() {
        return "Applications";
    }

    @Override
    public void onRibbonHide() {
        ribbonShowing = false;
    }

    @Override
    public boolean onRibbonShow() {
        ribbonShowing = true;
        // Always returns true.
        return ribbonShowing;
    }

    @Override
    public boolean onLoad() {
        mTexture = TextureLoader.load(
                mTexture,
                mThemeManager.getDrawable("pocketin_applications", R.drawable.pocketin_applications),
                Bitmap.Config.ARGB_8888);

        defaultIcon = TextureLoader.load(
                defaultIcon,
                mThemeManager.getDrawable("pocketin_application_loading", R.drawable.pocketin_application_loading));

        // Set under bitmapLock, so a loader still running from before an unload carries on, or
        // has already reset isGettingPackageInfo and a new one starts below.
        synchronized(bitmapLock) {
            isRunning = true;
        }
        // A scan starts only when none is running and none has finished; these flags are read and
        // set without a lock.
        if(!isGettingPackageInfo && !gotPackageInfo) {
            isGettingPackageInfo = true;
            new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // onUnload clears isRunning; the second pass checks it under bitmapLock
                        // and resets both status flags, so the next onLoad starts a fresh scan.
                        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                        Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
                        launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);

                        PackageManager pm = context.getPackageManager();

                        PocketLayerType layer = mPocket.getLayer();

                        // Flags 0 returns every activity that handles the launcher intent.
                        List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(launcherIntent, 0);
                        ComponentName comp;
                        for(ResolveInfo info : resolveInfoList) {
                            comp = new ComponentName(
                                    info.activityInfo.applicationInfo.packageName,
                                    info.activityInfo.name);

                            Bitmap b = mApp.getBitmapCache(comp);
                            String s = mApp.getTextCache(comp);

                            // First pass: only components with both a cached bitmap and a cached
                            // label are listed now, with the placeholder icon; the real texture
                            // comes later from getActionItem. Uncached apps wait for the second
                            // pass.
                            if(b != null && s != null) {
                                Intent itemIntent = new Intent(Intent.ACTION_MAIN);
                                itemIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                                itemIntent.setComponent(comp);
                                itemIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

                                ActionItem item = new ActionItem(s, defaultIcon, itemIntent);
                                item.isDraggable = true;
                                item.dragAction = ActionItem.DRAG_ACTION_COPY;
                                item.data.put("vnd.android/intent", item.intent);

                                synchronized(actionItems) {
                                    actionItems.add(item);
                                }
                                synchronized(bitmapLock) {
                                    componentActionItemMap.put(comp, item);
                                }

                                continue;
                            }
                        }
                        synchronized(actionItems) {
                            // Sorted with ActionItem's own ordering.
                            Collections.sort(actionItems);
                        }
                        // Lets a visible ribbon show the cached entries before the slower icon
                        // loading below.
                        if(ribbonShowing) {
                            layer.notifyActionItemReload(self);
                        }

                        ActionItem item;
                        Drawable icon;
                        for(ResolveInfo info : resolveInfoList) {
                            // Each app is handled under bitmapLock, so onUnload's flag change is
                            // seen before the next app and receivers wait for at most one app.
                            synchronized(bitmapLock) {
                                if(!isRunning) {
                                    isGettingPackageInfo = false;
                                    gotPackageInfo = false;
                                    return;
                                }

                                comp = new ComponentName(
                                        info.activityInfo.applicationInfo.packageName,
                                        info.activityInfo.name);

                                // Reusing the first-pass item keeps one entry per component; a new
                                // item gets its title below.
                                item = componentActionItemMap.get(comp);
                                if(item == null) {
                                    Intent itemIntent = new Intent(Intent.ACTION_MAIN);
                                    itemIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                                    itemIntent.setComponent(comp);
                                    itemIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                            Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

                                    item = new ActionItem(null, defaultIcon, itemIntent);
                                    item.isDraggable = true;
                                    item.dragAction = ActionItem.DRAG_ACTION_COPY;
                                    item.data.put("vnd.android/intent", item.intent);
                                }

                                icon = info.loadIcon(pm);

                                // Only bitmap icons are used. An app with another kind of icon
                                // keeps a first-pass item if it had one; otherwise it never enters
                                // the list.
                                if(icon instanceof BitmapDrawable) {
                                    BitmapDrawable bIcon = (BitmapDrawable)icon;
                                    Bitmap b = bIcon.getBitmap();
                                    float w = b.getWidth(), h = b.getHeight();
                                    if(w <= 0 && h <= 0) {
                                        b.recycle();
                                    } else {
                                        // If one side is missing, it copies the other, so the
                                        // ratio becomes 1.
                                        if(w <= 0) {
                                            w = h;
                                        } else if(h <= 0) {
                                            h = w;
                                        }
                                        float ratio = w/h;

                                        // Width follows the aspect ratio, truncated: a 72x96 icon
                                        // with itemHeight 48 gives ratio 0.75 and a 36x48 bitmap.
                                        Bitmap bitmap = Bitmap.createScaledBitmap(
                                                b,
                                                (int)(itemHeight*ratio),
                                                itemHeight,
                                                true);
                                        String label = info.loadLabel(pm).toString();

                                        item.setTitle(label);

                                        // Refreshing the caches lets getActionItem and the next
                                        // first pass use this bitmap and label.
                                        mApp.putBitmapCache(comp, bitmap);
                                        mApp.putTextCache(comp, label);

                                        synchronized(actionItems) {
                                            // contains stops a first-pass item from being added a
                                            // second time.
                                            if(!actionItems.contains(item)) {
                                                actionItems.add(item);
                                            }
                                            Collections.sort(actionItems);
                                        }
                                        componentActionItemMap.put(comp, item);
                                        if(ribbonShowing) {
                                            layer.notifyActionItemReload(self);
                                        }
                                    }
                                }
                            }
                        }
                        // Reached only when every app was processed without an unload, so the list
                        // is complete and later loads skip scanning.
                        isGettingPackageInfo = false;
                        gotPackageInfo = true;
                    }
                }).start();
        }
        // Broadcasts are received only between this registration and onUnload.
        mApp.registerIntentReceiver(appFilter, this);
        return true;
    }

    @Override
    public void onUnload() {
        // Not taken under bitmapLock; the loader sees it at its next per-app check.
        isRunning = false;
        mApp.unregisterIntentReceiver(appFilter, this);
        TextureLoader.unload(mTexture);
        TextureLoader.unload(defaultIcon);
        // Items and caches are kept, so a later onLoad can reuse them and getActionItem reloads
        // their textures.
        synchronized(actionItems) {
            for(ActionItem ai : actionItems) {
                TextureLoader.unload(ai.getIcon());
            }
        }
    }

    @Override
    public ActionItem getActionItem(int i) {
        ActionItem item;
        try {
            synchronized(actionItems) {
                item = actionItems.get(i);
            }
            Texture t = item.icon;
            // The placeholder is never handed to the loader, so a new texture is made instead of
            // overwriting the shared one; the icon is uploaded again from the cached bitmap on
            // each call.
            if(t == defaultIcon) {
                t = null;
            }
            item.setIcon(TextureLoader.load(
                            t,
                            mApp.getBitmapCache(item.intent.getComponent()),
                            false,
                            Bitmap.Config.ARGB_8888));
        } catch(IndexOutOfBoundsException e) {
            // An index past the end, for example after a removal shrank the list, yields null.
            item = null;
        }

        return item;
    }

    @Override
    public void onActionItemHide(ActionItem item) {
        // The shared default icon stays loaded
        Texture t = item.icon;
        if(t != defaultIcon) {
            TextureLoader.unload(t);
        }
    }

    @Override
    public void receiveIntent(Context context, Intent intent, IntentFilter filter) {
        // An add that is part of an update is skipped; the replace branch handles it.
        if(intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED) &&
                !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
            String packageName = intent.getData().getSchemeSpecificPart();

            PackageManager pm = context.getPackageManager();

            // Only the package's single launch activity is added; packages without one return null
            // and are ignored.
            Intent launchIntent = pm.getLaunchIntentForPackage(packageName);

            if(launchIntent != null) {
                ComponentName comp = launchIntent.getComponent();
                // Unlike items from the scan, this one gets its own texture right away instead of
                // the placeholder.
                ActionItem item = new ActionItem(null, null, launchIntent);
                item.isDraggable = true;
                item.dragAction = ActionItem.DRAG_ACTION_COPY;
                item.data.put("vnd.android/intent", item.intent);

                Drawable icon;
                try {
                    icon = pm.getActivityIcon(comp);
                    if(icon instanceof BitmapDrawable) {
                        BitmapDrawable bIcon = (BitmapDrawable)icon;
                        Bitmap b = bIcon.getBitmap();
                        float w = b.getWidth(), h = b.getHeight();
                        if(w <= 0 && h <= 0) {
                            b.recycle();
                        } else {
                            if(w <= 0) {
                                w = h;
                            } else if(h <= 0) {
                                h = w;
                            }
                            float ratio = w/h;

                            Bitmap bitmap = Bitmap.createScaledBitmap(
                                    b,
                                    (int)(itemHeight*ratio),
                                    itemHeight,
                                    true);
                            // NameNotFoundException, for example if the package went away
                            // meanwhile, is caught below and the item is dropped.
                            String label = pm.getActivityInfo(comp, 0).loadLabel(pm).toString();

                            item.setTitle(label);
                            item.setIcon(TextureLoader.load(
                                            item.getIcon(),
                                            bitmap,
                                            false));

                            mApp.putBitmapCache(comp, bitmap);
                            mApp.putTextCache(comp, label);

                            synchronized(actionItems) {
                                actionItems.add(item);
                                Collections.sort(actionItems);
                            }

                            synchronized(bitmapLock) {
                                componentActionItemMap.put(comp, item);
                            }
                            // The layer is told even when the ribbon is hidden.
                            mPocket.getLayer().notifyActionItemReload(this);
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {}
            }
        } else if(intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED) &&
                !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
            String packageName = intent.getData().getSchemeSpecificPart();

            ComponentName comp;
            ArrayList<ComponentName> componentsToRemove =
                new ArrayList<ComponentName>(1);

            // The locks are taken in the same order as the loader thread's second pass:
            // bitmapLock, then actionItems.
            synchronized(bitmapLock) {
                synchronized(actionItems) {
                    // Matching keys are collected first and removed afterwards, since removing
                    // from the map while iterating its key set would throw
                    // ConcurrentModificationException.
                    for(Iterator<ComponentName> it = componentActionItemMap.keySet().iterator();
                            it.hasNext();) {
                        comp = it.next();
                        if(comp.getPackageName().equals(packageName)) {
                            componentsToRemove.add(comp);
                        }
                    }
                    ActionItem ai;
                    for(Iterator<ComponentName> it = componentsToRemove.iterator();
                            it.hasNext();) {
                        comp = it.next();

                        ai = componentActionItemMap.get(comp);
                        actionItems.remove(ai);
                        componentActionItemMap.remove(comp);
                        // The shared loading icon of an item never shown stays loaded
                        if(ai.getIcon() != defaultIcon) {
                            TextureLoader.unload(ai.getIcon());
                        }
                        mApp.removeBitmapCache(comp);
                        mApp.removeTextCache(comp);
                    }
                }
            }
            // The layer reloads only if the package had listed items.
            if(componentsToRemove.size() > 0) {
                mPocket.getLayer().notifyActionItemReload(this);
            }
        } else if(intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)) {
            String packageName = intent.getData().getSchemeSpecificPart();

            PackageManager pm = context.getPackageManager();

            ComponentName comp;

            synchronized(bitmapLock) {
                synchronized(actionItems) {
                    ArrayList<ComponentName> componentsToRemove =
                        new ArrayList<ComponentName>(1);

                    for(Iterator<ComponentName> it = componentActionItemMap.keySet().iterator();
                            it.hasNext();) {
                        comp = it.next();
                        if(comp.getPackageName().equals(packageName)) {
                            componentsToRemove.add(comp);
                        }
                    }
                    ActionItem ai;
                    for(Iterator<ComponentName> it = componentsToRemove.iterator();
                            it.hasNext();) {
                        comp = it.next();

                        ai = componentActionItemMap.get(comp);
                        actionItems.remove(ai);
                        componentActionItemMap.remove(comp);
                        // The shared loading icon of an item never shown stays loaded
                        if(ai.getIcon() != defaultIcon) {
                            TextureLoader.unload(ai.getIcon());
                        }
                        mApp.removeBitmapCache(comp);
                        mApp.removeTextCache(comp);
                    }

                    Intent launchIntent = pm.getLaunchIntentForPackage(packageName);

                    // If the package no longer has a launch activity, only the removals are
                    // reported.
                    if(launchIntent == null) {
                        if(componentsToRemove.size() > 0) {
                            mPocket.getLayer().notifyActionItemReload(this);
                        }
                    } else {
                        comp = launchIntent.getComponent();
                        ActionItem item = new ActionItem(null, null, launchIntent);
                        item.isDraggable = true;
                        item.dragAction = ActionItem.DRAG_ACTION_COPY;
                        item.data.put("vnd.android/intent", item.intent);

                        Drawable icon;
                        try {
                            icon = pm.getActivityIcon(comp);
                            if(icon instanceof BitmapDrawable) {
                                BitmapDrawable bIcon = (BitmapDrawable)icon;
                                Bitmap b = bIcon.getBitmap();
                                float w = b.getWidth(), h = b.getHeight();
                                if(w <= 0 && h <= 0) {
                                    b.recycle();
                                } else {
                                    if(w <= 0) {
                                        w = h;
                                    } else if(h <= 0) {
                                        h = w;
                                    }
                                    float ratio = w/h;

                                    Bitmap bitmap = Bitmap.createScaledBitmap(
                                            b,
                                            (int)(itemHeight*ratio),
                                            itemHeight,
                                            true);
                                    String label = pm.getActivityInfo(comp, 0).loadLabel(pm).toString();

                                    item.setTitle(label);
                                    item.setIcon(TextureLoader.load(
                                                    item.getIcon(),
                                                    bitmap,
                                                    false));

                                    mApp.putBitmapCache(comp, bitmap);
                                    mApp.putTextCache(comp, label);

                                    // The actionItems monitor is already held here, so no nested
                                    // synchronized block is needed.
                                    actionItems.add(item);
                                    componentActionItemMap.put(comp, item);
                                    Collections.sort(actionItems);
                                    mPocket.getLayer().notifyActionItemReload(this);
                                }
                            }
                        } catch (PackageManager.NameNotFoundException e) {}
                    }
                }
            }
        }
    }

    @Override
    public String getItemName() {
        return "pocket_tl.pocketin_applications";
    }
}
