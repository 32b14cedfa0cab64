/*
 * Keeps one map of cached audio items (the current cache), named by a cache file, and runs the
 * downloading, saving, loading and updating of that cache by starting worker services with intents
 * and listening for their local broadcasts. Each worker result changes item states in the map,
 * raises or lowers a count of active downloads, and is sent on as this service's own broadcast. A
 * static registry keyed by cache filename lets a map outlive the service and be reached by name,
 * and startSaver puts a map there before it starts a saver. onCreate must run before commands
 * arrive, since it creates the notification channel, attaches the status listener and registers
 * the four receivers; onDestroy unregisters them and then saves the cache if it changed. Saves
 * happen only when lastUpdateTime is later than lastSaveTime, and only one save and one load are
 * tracked at a time through savingFile and loadingFile.
 */
package com.Brivetor.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each CacheController method works on currentCache and returns an empty item, false or "" when
 * that field is null, as it is after onDestroy.
 */
public class AudioCacheService
extends Service
implements CacheController
{
	/**
	 * currentCache gets a map from construction on, so controller calls have something to act on;
	 * onCreate keeps this map unless it is null or the shared EMPTY instance, and only onCreate
	 * attaches the status listener to it.
	 */
	public AudioCacheService()
	{
		this.currentCache= new AudioCacheMap(defaultCacheSize(),this.removalListener);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// A new LocalBinder is built around this service on every bind.
		return new LocalBinder<>(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		this.localBroadcastManager= LocalBroadcastManager.getInstance(this);

		this.notificationManager= (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		// Notification channels exist only from Android O on. The channel is low importance,
		// hidden on the lock screen and has no badge, lights or vibration; getNotificationBuilder
		// posts to it through the same id.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
		{
			String channelName= getString(R.string.audio_manager_notification_channel);
			NotificationChannel notificationChannel= new NotificationChannel(AUDIO_MANAGER_CHANNEL_ID,channelName,NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			this.notificationManager.createNotificationChannel(notificationChannel);
		}

		// The map made in the constructor is reused here, so only a null or EMPTY map is replaced.
		if(this.currentCache==null || this.currentCache==AudioCacheMap.EMPTY)
			this.currentCache= new AudioCacheMap(defaultCacheSize(),removalListener);
		// From here on every state change in the map stamps lastUpdateTime and goes out as a
		// STATUS_CHANGE broadcast, which is what makes a later saveCurrentCache actually save.
		this.currentCache.statusListener= cacheStatusListener;

		// Each receiver is registered only while its field is null; onDestroy unregisters it and
		// sets the field back to null, so one instance never registers the same receiver twice.
		if(this.downloaderReceiver==null)
		{
			IntentFilter filter= new IntentFilter("com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.downloaderReceiver= new FileDownloaderReceiver();
			if(this.downloaderReceiver!=null)
				this.localBroadcastManager.registerReceiver(this.downloaderReceiver,filter);
		}
		if(this.saverReceiver==null)
		{
			IntentFilter filter= new IntentFilter("com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.saverReceiver= new AudioCacheSaverReceiver();
			if(this.saverReceiver!=null)
			{
				this.localBroadcastManager.registerReceiver(this.saverReceiver,filter);
				// savingFile starts as "" instead of null. startSaver accepts only non-empty
				// names, so "" never matches a real save and the first save is not blocked.
				this.savingFile= "";
			}
		}
		if(this.loaderReceiver==null)
		{
			IntentFilter filter= new IntentFilter("com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.loaderReceiver= new AudioCacheLoaderReceiver();
			if(this.loaderReceiver!=null)
			{
				this.localBroadcastManager.registerReceiver(this.loaderReceiver,filter);
				// loadingFile is reset in the same way, so startLoader's duplicate check does not
				// block the first load.
				this.loadingFile= "";
			}
		}
		if(this.updaterReceiver==null)
		{
			IntentFilter filter= new IntentFilter("com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.updaterReceiver= new AudioCacheUpdaterReceiver();
			if(this.updaterReceiver!=null)
				this.localBroadcastManager.registerReceiver(this.updaterReceiver,filter);
		}
	}

	@Override
	public void onDestroy()
	{
		// Receivers are removed before the final save, so worker results that arrive after this
		// point are not handled.
		if(this.downloaderReceiver!=null)
		{
			this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver= null;
		}
		if(this.saverReceiver!=null)
		{
			this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
			this.saverReceiver= null;
			this.savingFile= "";
		}
		if(this.loaderReceiver!=null)
		{
			this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver= null;
			this.loadingFile= "";
		}
		if(this.updaterReceiver!=null)
		{
			this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
			this.updaterReceiver= null;
		}

		// The save runs only if something changed since the last SAVED broadcast and
		// currentFilename is not empty. startSaver puts the map in the static registry, so the map
		// is still reachable after the field is cleared below.
		saveCurrentCache();

		if(this.currentCache!=null)
		{
			// The map may stay in the static registry, so its listeners are removed and it no
			// longer calls back into a destroyed service.
			this.currentCache.statusListener= null;
			this.currentCache.removalListener= null;
		}
		this.currentCache= null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent,int flags,int startId)
	{
		// Dispatches on the intent action. START and SET_ITEM do nothing beyond getting the
		// service created, which runs onCreate. START_NOT_STICKY means the system does not
		// recreate the service to redeliver work after killing it.
		String action= intent.getAction();
		if(action.equals(ACTION_START))
		{
			// nothing to do
		}
		else if(action.equals(ACTION_SAVE_CACHE))
		{
			String filename;
			boolean only_if_changed;

			filename= intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
			// A missing or empty filename falls back to currentFilename. If that is empty too,
			// startSaver receives null or "" and does nothing.
			if(filename==null || filename.length()==0)
			{
				if(this.currentFilename!=null && this.currentFilename.length()>0)
					filename= this.currentFilename;
			}

			// Example: with lastUpdateTime 5000 and lastSaveTime 4000, only_if_changed still
			// saves. Once SAVED has set lastSaveTime to 6000 and no status change has happened
			// since, a repeat request with only_if_changed starts nothing.
			only_if_changed= intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED,false);
			boolean changed;
			if(!only_if_changed)
			{
				changed= true;
			}
			else
			{
				changed= hasChangedSinceSave();
			}
			if(changed)
			{
				saveCache(filename);
			}
		}
		else if(action.equals(ACTION_LOAD_CACHE))
		{
			String filename;

			filename= intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
			if(filename==null || filename.length()==0)
			{
				if(this.currentFilename!=null && this.currentFilename.length()>0)
					filename= this.currentFilename;
			}

			// startLoader ignores a name equal to the load already in progress.
			startLoader(filename);
		}
		else if(action.equals(ACTION_SET_ITEM))
		{
			// nothing to do
		}
		else if(action.equals(ACTION_DOWNLOAD))
		{
			// The overwrite extra becomes downloadFile's upload argument. When it is true, the
			// already-cached check is skipped and the file is downloaded again.
			String url= intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite= intent.getBooleanExtra(EXTRA_OVERWRITE,false);
			boolean autoplay= intent.getBooleanExtra(EXTRA_AUTOPLAY,false);
			PendingIntent autoplay_intent= intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
			downloadFile(url,overwrite,autoplay,autoplay_intent);
		}
		else if(action.equals(ACTION_DELETE))
		{
			String url= intent.getStringExtra(EXTRA_FROM_URI);
			// The result is not used here; deleteCachedFile does nothing without network
			// availability or a cached entry.
			deleteCachedFile(url);
		}

		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent intent)
	{
		super.onTaskRemoved(intent);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;
	}


	/**
	 * Counts downloads that raised the foreground notification. Each finished, cancelled or failed
	 * download that was pending lowers it, and when it reaches zero the cache is saved and the
	 * service leaves the foreground.
	 */
	private int activeDownloads;
	/**
	 * Millisecond wall-clock stamps, both 0 at start. hasChangedSinceSave compares them, so a new
	 * service reports no change until a status change or a load stamps lastUpdateTime.
	 */
	private long lastSaveTime;
	private long lastUpdateTime;

	static int defaultCacheSize()
	{
		// The size handed to every AudioCacheMap this service creates.
		return 1024;
	}

	private void showForegroundNotification(Notification notification)
	{
		// Every queued download raises the count and posts the notification again under the same
		// id, so all downloads share one foreground notification.
		this.activeDownloads++;
		startForeground(R.id.audio_download_notification,notification);
	}

	private NotificationManager notificationManager;

	/**
	 * Handles the downloader's broadcasts. A broadcast counts as current when its cache filename
	 * equals currentFilename. Broadcasts for other cache files are acted on here only if the
	 * current map already holds the url.
	 */
	public class FileDownloaderReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context,Intent intent)
		{
			String action= intent.getAction();

			String filename= intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
			// The downloader gets currentFilename from downloadFile, so this matches unless
			// setCurrentFile changed the cache file while the download ran.
			boolean is_current= (filename!=null && filename.equals(currentFilename));

			if("com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String url= intent.getStringExtra(EXTRA_FROM_URI);
				if(url!=null && url.length()>0)
				{
					// An unknown url from another cache file is ignored here.
					if(!is_current && !currentCache.hasItem(url))
					{
					}
					else
					{
						String filepath= intent.getStringExtra(EXTRA_TO_PATH);
						currentCache.setState(url,CacheItem.CacheState.DOWNLOADING);
						// Marks the url so that its end result lowers activeDownloads. The set has
						// no duplicates, so adding a url that downloadFile already added is
						// harmless.
						addPending(url);
						broadcastDownloading(url,filepath);
					}
				}
			}
			if("com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String url= intent.getStringExtra(EXTRA_FROM_URI);
				if(url!=null && url.length()>0)
				{
					if(!is_current && !currentCache.hasItem(url))
					{
					}
					else
					{
						String filepath= intent.getStringExtra(EXTRA_TO_PATH);
						currentCache.setFlag(url,true);
						currentCache.setState(url,CacheItem.CacheState.DOWNLOADED);

						boolean autoplay= intent.getBooleanExtra(EXTRA_AUTOPLAY,false);
						// Autoplay is fired through the caller's PendingIntent; a cancelled
						// PendingIntent is ignored and the download still counts as done.
						if(autoplay)
						{
							PendingIntent autoplayIntent= intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							if(autoplayIntent!=null)
							{
								try
								{
									autoplayIntent.send();
								}
								catch(PendingIntent.CanceledException e)
								{
								}
							}
						}

						// This is read before the url is removed from the set, because isPending
						// would be false afterwards.
						boolean was_pending= is_current || isPending(url);
						// The set is dropped once empty; addPending creates a new one when needed.
						if(pendingUrls!=null)
						{
							pendingUrls.remove(url);
							if(pendingUrls.isEmpty())
								pendingUrls= null;
						}
						broadcastDownloaded(url,filepath);

						// Example: two queued downloads give activeDownloads 2. The first
						// DOWNLOADED lowers it to 1 and nothing else happens; the second lowers it
						// to 0, saves the cache and removes the notification with
						// stopForeground(true).
						if(was_pending)
						{
							activeDownloads--;
							if(activeDownloads<=0)
							{
								activeDownloads= 0;
								saveCurrentCache();
								stopForeground(true);
							}
						}
					}

					// A download started under another cache file is recorded in that file by an
					// AudioCacheUpdater service, which gets the original extras plus filename, key
					// and path; its SAVED broadcast returns to AudioCacheUpdaterReceiver. This
					// also runs when the current map knew the url and was updated above.
					if(!is_current)
					{
						String path= intent.getStringExtra(EXTRA_TO_PATH);
						// The updater is started only when filename, url and path are all
						// non-empty.
						if(filename==null || filename.isEmpty()
							|| url==null || url.isEmpty()
							|| path==null || path.isEmpty()
							)
						{
						}
						else
						{
							Intent updater_intent= new Intent("com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.action.SET_DOWNLOADED",
															  null,getApplicationContext(),AudioCacheUpdater.class
															  );
							if(intent!=null)
								updater_intent.putExtras(intent.getExtras());
							updater_intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME,filename);
							updater_intent.putExtra(EXTRA_KEY,url);
							updater_intent.putExtra(EXTRA_PATH,path);
							ContextCompat.startForegroundService(AudioCacheService.this,updater_intent);
						}
					}
				}
			}
			else if("com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String url= intent.getStringExtra(EXTRA_FROM_URI);
				if(url!=null && url.length()>0)
				{
					if(!is_current && !currentCache.hasItem(url))
					{
					}
					else
					{
						// setProgress takes ints, so both byte counts are narrowed with a cast.
						long progress= intent.getLongExtra(EXTRA_PROGRESS_BYTES,0);
						long total= intent.getLongExtra(EXTRA_TOTAL_BYTES,0);
						String shown_name = "";
						String path= intent.getStringExtra(EXTRA_TO_PATH);
						// The notification shows only the last path segment, split at '/' or, if
						// there is none, at '\'. Example: "/files/audio/a.mp3" gives "a.mp3";
						// "a.mp3" stays as it is.
						if(path!=null)
						{
							shown_name= path;
							int pos= shown_name.lastIndexOf('/');
							if(pos<0)
								pos= shown_name.lastIndexOf('\\');
							if(pos>=0)
								shown_name= shown_name.substring(pos+1);
						}
						// The builder is shared, so the text and progress set here stay on it for
						// the next notification built from it.
						Notification notification= getNotificationBuilder()
							.setContentText(shown_name)
							.setProgress((int)total,(int)progress,false)
							.build();
						// Posting under the foreground notification's id replaces that
						// notification with this progress.
						notificationManager.notify(R.id.audio_download_notification,notification);
					}
				}
			}
			else if("com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String url= intent.getStringExtra(EXTRA_FROM_URI);
				if(url!=null && url.length()>0)
				{
					if(!is_current && !currentCache.hasItem(url))
					{
					}
					else
					{
						// The state is always set for a known url, but the count is lowered only
						// for a pending or current download.
						currentCache.setState(url,CacheItem.CacheState.CANCELLED);

						boolean was_pending= is_current || isPending(url);
						if(was_pending)
						{
							if(pendingUrls!=null)
							{
								pendingUrls.remove(url);
								if(pendingUrls.isEmpty())
									pendingUrls= null;
							}

							activeDownloads--;
							if(activeDownloads<=0)
							{
								activeDownloads= 0;
								saveCurrentCache();
								stopForeground(true);
							}
						}
					}
				}
			}
			else if("com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR".equals(action))
			{
				String url= intent.getStringExtra(EXTRA_FROM_URI);
				if(url!=null && url.length()>0)
				{
					if(!is_current && !currentCache.hasItem(url))
					{
					}
					else
					{
						currentCache.setState(url,CacheItem.CacheState.ERROR);

						// A message from the downloader is sent on with the url; otherwise a
						// generic error with an empty file extra is sent.
						String error_message= intent.getStringExtra(EXTRA_ERROR_MESSAGE);
						if(error_message!=null && error_message.length()>0)
						{
							Intent error_intent= new Intent();
							error_intent.setAction(BROADCAST_ERROR);
							error_intent.addCategory(Intent.CATEGORY_DEFAULT);
							error_intent.putExtra(EXTRA_ERROR_MESSAGE,error_message);
							error_intent.putExtra(EXTRA_FILE,url);
							localBroadcastManager.sendBroadcast(error_intent);
						}
						else
							broadcastError();

						boolean was_pending= is_current || isPending(url);
						if(was_pending)
						{
							if(pendingUrls!=null)
							{
								pendingUrls.remove(url);
								if(pendingUrls.isEmpty())
									pendingUrls= null;
							}

							activeDownloads--;
							if(activeDownloads<=0)
							{
								activeDownloads= 0;
								saveCurrentCache();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Name of the cache file behind currentCache; "" until setCurrentFile runs. Download results
	 * and LOADED broadcasts are matched against it.
	 */
	String currentFilename= "";
	/**
	 * Optional extra listener that cacheStatusListener calls after broadcasting; it is checked for
	 * null before each call.
	 */
	private CacheStatusListener statusListener;
	private String loadingFile;
	/**
	 * A cache file to load once the running save ends. SAVED, CANCELLED and ERROR from the saver
	 * each start it, and startLoader clears it.
	 */
	private String queuedFilename= "";
	private String savingFile;
	/**
	 * Built lazily by getNotificationBuilder and reused for every download notification.
	 */
	private NotificationCompat.Builder notificationBuilder;
	private AudioCacheSaverReceiver saverReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Handles the saver's results. Results for a file other than savingFile are ignored, so only
	 * the latest save started is tracked.
	 */
	public class AudioCacheSaverReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context,Intent intent)
		{
			String action= intent.getAction();
			if("com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename= intent.getStringExtra(EXTRA_FILENAME);
				if(filename!=null && filename.equals(savingFile))
				{
					// Only a successful save moves lastSaveTime. After a cancel or error the cache
					// still counts as changed and the next saveCurrentCache tries again.
					lastSaveTime= System.currentTimeMillis();

					broadcastSaved(filename);
					savingFile= "";

					// The queued load starts only after the save has ended, so the load does not
					// overlap the save.
					if(queuedFilename!=null && queuedFilename.length()>0)
					{
						startLoader(queuedFilename);
						queuedFilename= "";
					}
				}
			}
			else if("com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename= intent.getStringExtra(EXTRA_FILENAME);
				if(filename!=null && filename.equals(savingFile))
				{
					broadcastCancelled(filename);
					savingFile= "";

					if(queuedFilename!=null && queuedFilename.length()>0)
					{
						startLoader(queuedFilename);
						queuedFilename= "";
					}
				}
			}
			else if("com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename= intent.getStringExtra(EXTRA_FILENAME);
				if(filename!=null && filename.equals(savingFile))
				{
					broadcastError();
					savingFile= "";

					if(queuedFilename!=null && queuedFilename.length()>0)
					{
						startLoader(queuedFilename);
						queuedFilename= "";
					}
				}
			}
		}
	}

	/**
	 * Handles the loader's results. MERGE_AND_DELETE selects a mode in which the loaded file is
	 * folded into the current cache and then removed.
	 */
	public class AudioCacheLoaderReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context,Intent intent)
		{
			String action= intent.getAction();
			if("com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename= intent.getStringExtra(EXTRA_FILENAME);

				boolean merge_and_delete= intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE,false);
				if(merge_and_delete)
				{
					boolean delete= false;
					if(filename!=null && filename.length()>0
						&& !filename.equals(currentFilename)
						)
					{
						// Looks the loaded map up in the static registry. Without an entry nothing
						// is merged or deleted, and no LOADED is sent on.
						AudioCacheMap cache= AudioCacheService.getCache(filename);
						if(cache!=null)
						{
							cache.removalListener= removalListener;
							cache.statusListener= cacheStatusListener;

							// Calls merge on the loaded map with the current map, then makes the
							// loaded map current and registers it under currentFilename, so the
							// current name now refers to the merged map.
							if(cache!=currentCache && currentCache!=null)
								cache.merge(currentCache);

							currentCache= cache;
							AudioCacheService.putCache(currentFilename,currentCache);

							// getFileStreamPath resolves the name in the app's private files
							// directory. The file is deleted in the background and the callback
							// ignores the result.
							File file= getFileStreamPath(filename);
							String path= file.getAbsolutePath();
							if(file.exists())
							{
								FileDeleteTask.FileDeleteCallback callback= new FileDeleteTask.FileDeleteCallback()
								{
									@Override
									public void onResult(boolean success)
									{
									}
								};
								new FileDeleteTask(callback).execute(path);
							}

							// Marks the file as not found, so wasNotFound returns true for it
							// later, and removes its registry entry, since its contents now live
							// under currentFilename.
							AudioCacheService.markNotFound(AudioCacheService.this,filename);
							AudioCacheService.putCache(filename,null);
							delete= true;
						}
					}
					if(delete)
					{
						lastUpdateTime= System.currentTimeMillis();
						broadcastLoaded(filename);
					}
				}
				else
				{
					// Without merge, only a load of the current file is accepted. setCurrentFile
					// then finds the registered map, attaches the listeners and merges the
					// previous map into it. For a load started by startLoader, loadingFile still
					// holds this name during that call, so setCurrentFile cannot start the same
					// load again.
					if(filename!=null && filename.length()>0 && filename.equals(currentFilename))
					{
						setCurrentFile(filename,true);

						// The queued request is already satisfied by this load.
						if(filename.equals(queuedFilename))
							queuedFilename= "";

						// The stamp marks the cache as changed, so the next saveCurrentCache
						// writes the merged result.
						lastUpdateTime= System.currentTimeMillis();
						broadcastLoaded(filename);

						loadingFile= "";
					}
				}
			}
			else if("com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename= intent.getStringExtra(EXTRA_FILENAME);
				// Cancellation is sent on only for the load being tracked, whatever the merge flag
				// says.
				if(filename!=null && filename.equals(loadingFile))
				{
					broadcastCancelled(filename);
					loadingFile= "";
				}
			}
			else if("com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename= intent.getStringExtra(EXTRA_FILENAME);
				boolean merge_and_delete= intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE,false);
				// In merge mode a missing file is only recorded, with no broadcast and no change
				// to loadingFile.
				if(merge_and_delete)
				{
					AudioCacheService.markNotFound(AudioCacheService.this,filename);
				}
				else
				{
					if(filename!=null && filename.equals(loadingFile))
					{
						broadcastError();
						loadingFile= "";
					}
				}
			}
			else if("com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename= intent.getStringExtra(EXTRA_FILENAME);
				boolean merge_and_delete= intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE,false);
				// Errors from a merge-mode load are not sent on.
				if(merge_and_delete)
				{
				}
				else
				{
					if(filename!=null && filename.equals(loadingFile))
					{
						broadcastError();
						loadingFile= "";
					}
				}
			}
		}
	}

	/**
	 * Handles the updater's results for downloads that belonged to another cache file. A pending
	 * url finishes its download here, with the same count and save rules as
	 * FileDownloaderReceiver.
	 */
	public class AudioCacheUpdaterReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context,Intent intent)
		{
			String action= intent.getAction();
			if("com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String url= intent.getStringExtra(EXTRA_KEY);
				if(url!=null && url.length()>0)
				{
					String path= intent.getStringExtra(EXTRA_PATH);

					boolean autoplay= intent.getBooleanExtra(EXTRA_AUTOPLAY,false);
					if(autoplay)
					{
						PendingIntent autoplayIntent= intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if(autoplayIntent!=null)
						{
							try
							{
								autoplayIntent.send();
							}
							catch(PendingIntent.CanceledException e)
							{
							}
						}
					}

					// A pending url lowers the count; any other url only sends DOWNLOADED on to
					// listeners.
					if(isPending(url))
					{
						if(pendingUrls!=null)
						{
							pendingUrls.remove(url);
							if(pendingUrls.isEmpty())
								pendingUrls= null;
						}

						broadcastDownloaded(url,path);

						activeDownloads--;
						if(activeDownloads<=0)
						{
							activeDownloads= 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
					else
					{
						broadcastDownloaded(url,path);
					}
				}
			}
			if("com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String url= intent.getStringExtra(EXTRA_KEY);
				if(url!=null && url.length()>0)
				{
					if(isPending(url))
					{
						if(pendingUrls!=null)
						{
							pendingUrls.remove(url);
							if(pendingUrls.isEmpty())
								pendingUrls= null;
						}

						activeDownloads--;
						if(activeDownloads<=0)
						{
							activeDownloads= 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
			}
			else if("com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String url= intent.getStringExtra(EXTRA_KEY);
				if(url!=null && url.length()>0)
				{
					if(isPending(url))
					{
						if(pendingUrls!=null)
						{
							pendingUrls.remove(url);
							if(pendingUrls.isEmpty())
								pendingUrls= null;
						}

						activeDownloads--;
						if(activeDownloads<=0)
						{
							activeDownloads= 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Static registry from cache filename to map, shared by all instances and created on the first
	 * put. ConcurrentHashMap does not allow null keys or values, so putCache removes the entry
	 * instead of storing null.
	 */
	private static Map<String,AudioCacheMap> caches;

	public static void putCache(String filename,AudioCacheMap cache)
	{
		// A null or empty name is ignored, and a null map removes the entry. Example:
		// putCache("a", null) after a merge drops "a".
		if(filename!=null && filename.length()>0)
		{
			if(caches==null)
				caches= new ConcurrentHashMap<>();
			if(caches!=null)
			{
				if(cache!=null)
					caches.put(filename,cache);
				else
					caches.remove(filename);
			}
		}
	}

	public static AudioCacheMap getCache(String filename)
	{
		// Returns null for a null or empty name and before any put has created the registry.
		return (filename!=null && filename.length()>0 && caches!=null?caches.get(filename):null);
	}

	AudioCacheMap currentCache;
	private Set<String> pendingUrls;

	private static final String PREF_AUDIO_CACHE_SERVICE= "AudioCacheService";

	/**
	 * Stores true under "notfound_" plus the filename in the private "AudioCacheService"
	 * preferences. apply writes to disk in the background. Example: "list.cache" gives the key
	 * "notfound_list.cache".
	 */
	private static void markNotFound(Context context,String filename)
	{
		if(filename!=null && filename.length()>0)
		{
			SharedPreferences preferences= context.getSharedPreferences(PREF_AUDIO_CACHE_SERVICE,Context.MODE_PRIVATE);
			if(preferences!=null)
			{
				SharedPreferences.Editor ed= preferences.edit();
				if(ed!=null)
				{
					ed.putBoolean("notfound_"+filename,true);
					ed.apply();
				}
			}
		}
	}

	/**
	 * The filename must not be null, because length() is called on it directly. An empty name
	 * returns false without reading the preferences.
	 */
	static boolean wasNotFound(Context context,String filename)
	{
		boolean result= false;
		if(filename.length()>0)
		{
			SharedPreferences preferences= context.getSharedPreferences(PREF_AUDIO_CACHE_SERVICE,Context.MODE_PRIVATE);
			if(preferences!=null)
				result= preferences.getBoolean("notfound_"+filename,false);
		}
		return result;
	}

	LocalBroadcastManager localBroadcastManager;

	/**
	 * Saves under currentFilename only if something changed since the last save. startSaver also
	 * drops the request when the name is empty or a save of the same file is running.
	 */
	private void saveCurrentCache()
	{
		if(hasChangedSinceSave())
		{
			startSaver(this.currentFilename,this.currentCache);
		}
	}

	private boolean hasChangedSinceSave()
	{
		return lastUpdateTime>lastSaveTime;
	}

	/**
	 * Called when the map reports a removed entry. A true deleted flag sends DELETED with the url
	 * and path; otherwise an error message naming the path is sent.
	 */
	private AudioCacheMap.RemovalListener removalListener= new AudioCacheMap.RemovalListener()
	{
		@Override
		public void onRemoved(String fromUri,String toPath,boolean deleted)
		{
			if(deleted)
			{
				broadcastDeleted(fromUri,toPath);
			}
			else
			{
				broadcastErrorMessage(fromUri,getString(R.string.unable_to_delete_file,toPath));
			}
		}
	};


	/**
	 * The channel id is the one onCreate created on Android O and later. The notification is
	 * ongoing and alerts only once, so later progress updates replace it silently.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if(this.notificationBuilder==null)
		{
			String title= getString(R.string.status_downloading);
			this.notificationBuilder= new NotificationCompat.Builder(getApplicationContext(),AUDIO_MANAGER_CHANNEL_ID)
				.setContentTitle(title)
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return this.notificationBuilder;
	}

	private void addPending(String url)
	{
		// The set is created on first use; ArraySet suits a small set of urls.
		if(this.pendingUrls==null)
			this.pendingUrls= new ArraySet<>();
		this.pendingUrls.add(url);
	}

	boolean isPending(String url)
	{
		// False for a null url or when nothing is pending.
		return (this.pendingUrls!=null && url!=null && this.pendingUrls.contains(url));
	}

	// IMPLEMENTATION of CACHE CONTROLLER

	@Override
	public boolean download(String url)
	{
		// A plain download: the cached check runs, and there is no autoplay and no PendingIntent.
		return downloadFile(url,false,false,null);
	}

	/**
	 * Every state change in the current map stamps lastUpdateTime, sends a STATUS_CHANGE broadcast
	 * with the state's enum name and the url, and then calls the optional extra listener.
	 */
	private CacheStatusListener cacheStatusListener= new CacheStatusListener()
	{
		@Override
		public void onStatusChanged(String url,CacheItem.CacheState state)
		{
			lastUpdateTime= System.currentTimeMillis();

			Intent intent= new Intent();
			intent.setAction(BROADCAST_STATUS_CHANGE);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_STATUS,state.name());
			intent.putExtra(EXTRA_FILE,url);
			localBroadcastManager.sendBroadcast(intent);

			if(statusListener!=null)
				statusListener.onStatusChanged(url,state);
		}
	};

	@Override
	public CacheItem getCacheItem(String url)
	{
		// Returns CacheItem.empty() when there is no map, so callers get an item instead of null.
		return (this.currentCache!=null?this.currentCache.getItem(url):CacheItem.empty());
	}

	@Override
	public boolean hasItem(String url)
	{
		return (this.currentCache!=null?this.currentCache.hasItem(url):false);
	}

	@Override
	public boolean isCached(String url)
	{
		return (this.currentCache!=null?this.currentCache.isCached(url):false);
	}

	@Override
	public boolean deleteCachedFile(final String url)
	{
		boolean result= false;

		// Deletion needs a map, a non-empty url, network availability and a cached entry, and
		// returns false otherwise. True means the deletion was started or the file was already
		// gone; the real outcome arrives later as DELETED or an error broadcast.
		if(this.currentCache!=null && url!=null && url.length()>0)
		{
			if(!NetworkChecker.isAvailable())
			{
				result= false;
			}
			else if(this.currentCache.isCached(url))
			{
				result= true;
				// With an empty path the method returns true without changing the entry.
				final String path= this.currentCache.getFilePath(url);
				if(path!=null && path.length()>0)
				{
					File file= new File(path);
					if(file.exists())
					{
						FileDeleteTask.FileDeleteCallback callback= new FileDeleteTask.FileDeleteCallback()
						{
							@Override
							public void onResult(boolean success)
							{
								if(success)
								{
									// Once the file is gone, the entry's flag and state are reset,
									// so the url can be downloaded again.
									currentCache.setFlag(url,false);
									currentCache.setState(url,CacheItem.CacheState.READY);
									broadcastDeleted(url,path);
								}
								else
								{
									broadcastErrorMessage(url,getString(R.string.unable_to_delete_file,path));
								}
							}
						};
						new FileDeleteTask(callback).execute(path);
					}
					else
					{
						// The file is already missing, so the entry is reset at once and no
						// DELETED broadcast is sent.
						this.currentCache.setFlag(url,false);
						this.currentCache.setState(url,CacheItem.CacheState.READY);
					}
				}
			}
			else
			{
				result= false;
			}
		}

		return result;
	}

	@Override
	public boolean downloadFile(final String url,boolean upload,boolean autoplay,PendingIntent autoplayIntent)
	{
		boolean result= false;

		// A url already pending returns true and starts nothing, so it never raises the count
		// twice.
		if(isPending(url))
		{
			result= true;
		}
		else
		{
			if(this.currentCache!=null && url!=null && url.length()>0)
			{
				boolean present= false;
				// upload skips this check. A cached entry counts as present only if its file still
				// exists; a cached entry with a missing file falls through and is downloaded
				// again.
				if(!upload && this.currentCache.isCached(url))
				{
					// check if cached file exist
					String path= this.currentCache.getFilePath(url);
					File file= new File(path);
					if(file.exists())
					{
						// A present file becomes READY and is announced as ALREADY_IN_CACHE,
						// without a download or a notification.
						this.currentCache.setState(url,CacheItem.CacheState.READY);

						// --- broadcast file present
						broadcastAlreadyInCache(url,path);

						present= true;
						result= true;
					}
				}
				// With no network and no present file, the method returns false and the state is
				// left as it was.
				if(!present && NetworkChecker.isAvailable())
				{
					// The notification, and the count that its download's end lowers, come only
					// with a download that is queued.
					Notification notification= getNotificationBuilder()
						.setContentText("")
						.build();
					showForegroundNotification(notification);

					// Each setState reaches cacheStatusListener, so QUEUED goes out as a status
					// broadcast before the download starts.
					this.currentCache.setState(url,CacheItem.CacheState.QUEUED);

					// The cache directory is created before the downloader writes into it.
					File dir= new File(this.currentCache.getDirectory());
					dir.mkdirs();
					// The pending path is recorded for the url first, and the downloader's target
					// is then read back through getFilePath.
					String path= this.currentCache.getPendingPath(url);
					this.currentCache.setPath(url,path);

					Intent intent= new Intent(this,FileDownloader.class);
					intent.putExtra(EXTRA_FROM_URI,url);
					intent.putExtra(EXTRA_TO_PATH,this.currentCache.getFilePath(url));
					intent.putExtra("com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.extra.ACCEPT_HEADER","audio/*");
					intent.putExtra(EXTRA_AUTOPLAY,autoplay);
					// The cache filename travels with the download and returns in every downloader
					// broadcast, where FileDownloaderReceiver compares it with currentFilename.
					intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME,this.currentFilename);
					intent.putExtra("com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP",System.currentTimeMillis());
					if(autoplayIntent!=null)
					{
						intent.putExtra(EXTRA_AUTOPLAY_INTENT,autoplayIntent);
					}
					intent.putExtra(EXTRA_OVERWRITE,false);
					ArrayList<String> unacceptable_mime_types= new ArrayList<>();
					unacceptable_mime_types.add("text/html");
					intent.putStringArrayListExtra("com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.extra.UNACCEPTABLE_MIME_TYPES",unacceptable_mime_types);
					startService(intent);

					// The url is marked pending only after the downloader has been started.
					addPending(url);

					result= true;
				}
			}
		}

		return result;
	}

	@Override
	public void setItemSize(String url,int size)
	{
		// Each item setter does nothing when there is no map.
		if(this.currentCache!=null)
			this.currentCache.setSize(url,size);
	}

	@Override
	public void setItemState(String url,CacheItem.CacheState state)
	{
		if(this.currentCache!=null)
			this.currentCache.setState(url,state);
	}

	@Override
	public void setItemSizeAndState(String url,int size,CacheItem.CacheState state)
	{
		if(this.currentCache!=null)
			this.currentCache.setSizeAndState(url,size,state);
	}

	@Override
	public void setItemFlag(String url,boolean flag)
	{
		if(this.currentCache!=null)
			this.currentCache.setFlag(url,flag);
	}

	/**
	 * Stores where playback of the url stopped, so it can go on from there.
	 */
	void setPlaybackPosition(String url,int millis)
	{
		if(this.currentCache!=null && url!=null)
			this.currentCache.setPlaybackPosition(url,millis);
	}

	/**
	 * Detaches the cache registered under filename from this service. It stays registered, so a
	 * save started for it still finds it.
	 */
	void releaseCache(String filename)
	{
		// When filename is currentFilename, the registered map is currentCache itself, so
		// afterwards its state changes no longer stamp lastUpdateTime or broadcast.
		AudioCacheMap cache= getCache(filename);
		if(cache!=null)
		{
			cache.statusListener= null;
			cache.removalListener= null;
		}
	}

	@Override
	public String getFilePath(String url)
	{
		// Returns "" when there is no map.
		String result= "";
		if(this.currentCache!=null)
			result= this.currentCache.getFilePath(url);
		return result;
	}

	@Override
	public String getFileName(String url)
	{
		String result= "";
		if(this.currentCache!=null)
			result= this.currentCache.getFileName(url);
		return result;
	}

	@Override
	public String getCacheDirectory()
	{
		String result= "";
		if(this.currentCache!=null)
			result= this.currentCache.getDirectory();
		return result;
	}


	// COMMUNICATION

	public static final String ACTION_START= "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.START";
	public static final String ACTION_SAVE_CACHE= "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE= "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SET_ITEM= "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SET_ITEM";
	public static final String ACTION_DOWNLOAD= "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE= "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DELETE";

	/**
	 * Extra keys shared with the worker services and with broadcast receivers.
	 */
	public static final String EXTRA_FILENAME= "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME";
	public static final String EXTRA_KEY= "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.extra.KEY";
	public static final String EXTRA_PATH= "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.extra.PATH";
	public static final String EXTRA_STATUS= "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.extra.STATUS";
	public static final String EXTRA_FILE= "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.extra.FILE";
	public static final String EXTRA_OVERWRITE= "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE";
	public static final String EXTRA_AUTOPLAY= "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY";
	public static final String EXTRA_AUTOPLAY_INTENT= "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT";
	public static final String EXTRA_MERGE_AND_DELETE= "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE";
	public static final String EXTRA_FROM_URI= "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI";
	public static final String EXTRA_TO_PATH= "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH";
	public static final String EXTRA_AUDIO_CACHE_FILENAME= "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME";
	public static final String EXTRA_PROGRESS_BYTES= "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES= "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.extra.TOTAL_BYTES";
	public static final String EXTRA_ERROR_MESSAGE= "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE";
	public static final String EXTRA_ONLY_IF_CHANGED= "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.extra.ONLY_IF_CHANGED";

	/**
	 * Actions of the broadcasts this service sends through LocalBroadcastManager, each with the
	 * default category.
	 */
	public static final String BROADCAST_STATUS_CHANGE= "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.STATUS_CHANGE";
	public static final String BROADCAST_DOWNLOADED= "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_DELETED= "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_ALREADY_IN_CACHE= "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_DOWNLOADING= "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_LOADED= "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_SAVED= "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_ERROR= "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR";
	public static final String BROADCAST_CANCELLED= "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.CANCELLED";

	/**
	 * Id of the notification channel created in onCreate and used by getNotificationBuilder.
	 */
	private static final String AUDIO_MANAGER_CHANNEL_ID= "audio_cache";

	/**
	 * Switches the current cache to filename. A registered map is reused, gets this service's
	 * listeners and, when merge is set, merges the previous map into itself. Without a registered
	 * map, a new empty map is registered under filename and a load is started to fill it.
	 */
	final void setCurrentFile(String filename,boolean merge)
	{
		AudioCacheMap cache;

		cache= getCache(filename);

		if(cache==null)
		{
			this.currentCache= new AudioCacheMap(AudioCacheService.defaultCacheSize(),this.removalListener);
			this.currentCache.statusListener= this.cacheStatusListener;

			// The new map is registered before the load starts, so a later getCache for this name
			// finds it.
			putCache(filename,this.currentCache);

			startLoader(filename);
		}
		else
		{
			cache.removalListener= removalListener;
			cache.statusListener= cacheStatusListener;

			if(merge && this.currentCache!=null && cache!=this.currentCache)
				cache.merge(this.currentCache);

			this.currentCache= cache;
		}

		// currentFilename changes last, so the load above is started while the old name is still
		// current.
		this.currentFilename= filename;
	}

	final void saveCache(String filename)
	{
		// Saves the current map under whatever name is given, which may differ from
		// currentFilename.
		AudioCacheService.this.startSaver(filename,this.currentCache);
	}

	private void startSaver(String filename,AudioCacheMap cache)
	{
		// Example: starting a save of "a" while "a" is saving is ignored. Starting "b" goes ahead
		// and sets savingFile to "b", after which the saver's SAVED broadcast for "a" is ignored
		// by AudioCacheSaverReceiver.
		if(filename!=null && filename.length()>0
			&& cache!=null
			&& !filename.equals(this.savingFile)
		)
		{
			Intent saver= new Intent(AudioCacheService.this,AudioCacheSaver.class);
			// The map is put in the registry under filename before the saver starts.
			AudioCacheService.putCache(filename,cache);
			saver.putExtra(EXTRA_FILENAME,filename);
			this.savingFile= filename;
			ContextCompat.startForegroundService(AudioCacheService.this,saver);
		}
	}

	/**
	 * Only one name is tracked: a request equal to loadingFile is ignored, and any other name
	 * starts a new loader and replaces it.
	 */
	final void startLoader(String filename)
	{
		if(filename!=null && filename.length()>0
			&& !filename.equals(this.loadingFile)
		)
		{
			Intent loader= new Intent(AudioCacheService.this,AudioCacheLoader.class);
			loader.putExtra(EXTRA_FILENAME,filename);
			this.loadingFile= filename;
			// The loader is started as a plain service, while the saver and the updater are
			// started as foreground services.
			startService(loader);

			// A queued request for the same file is already covered by this load.
			if(filename.equals(this.queuedFilename))
				this.queuedFilename= "";
		}
	}

	/**
	 * Announces a download that has started, with its url and target path.
	 */
	void broadcastDownloading(String url,String path)
	{
		Intent intent= new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI,url);
		intent.putExtra(EXTRA_TO_PATH,path);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent both for this cache's own downloads and after the updater has recorded a download for
	 * another cache file.
	 */
	final void broadcastDownloaded(String url,String path)
	{
		Intent intent= new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI,url);
		intent.putExtra(EXTRA_TO_PATH,path);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Tells listeners that no download was needed because the file already exists.
	 */
	private void broadcastAlreadyInCache(String url,String path)
	{
		Intent intent= new Intent();
		intent.setAction(BROADCAST_ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI,url);
		intent.putExtra(EXTRA_TO_PATH,path);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String url,String path)
	{
		Intent intent= new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI,url);
		intent.putExtra(EXTRA_TO_PATH,path);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent after a normal load of the current file or after a merge-and-delete load has been
	 * folded in.
	 */
	final void broadcastLoaded(String filename)
	{
		Intent intent= new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME,filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastSaved(String filename)
	{
		Intent intent= new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME,filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename)
	{
		Intent intent= new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME,filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * A generic error whose file extra is empty, so listeners cannot tell which file failed.
	 */
	final void broadcastError()
	{
		Intent intent= new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE,"");
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * An error that names the url and carries a message that can be shown to the user.
	 */
	final void broadcastErrorMessage(String url,String message)
	{
		Intent intent= new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE,message);
		intent.putExtra(EXTRA_FILE,url);
		localBroadcastManager.sendBroadcast(intent);
	}

}
