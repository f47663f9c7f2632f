/*
 * Coordinates downloading, unpacking and cleanup of playable ad resources, and routes ad events to
 * listeners. downloadChargedResources registers a listener per URL and caller hash code, then
 * queues the request on a DownQueue with downCallback attached. On success parseDownloadedFile
 * size-checks, decrypts if needed and unzips the file, and then dispatchSuccess or dispatchFailure
 * tells and drops every listener waiting on that URL. Use counts per hash name, together with
 * readyNames, decide which unpacked folders clearUnusedFiles may delete, and
 * pauseCleanup/resumeCleanup hold that deletion off. dispatchEvent turns event bundles into
 * event-logger calls and listener callbacks.
 */
package com.beldedor.playablead.business;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.beldedor.ads.tool.down.DownQueue;
import com.beldedor.ads.tool.down.ResQuest;
import com.beldedor.ads.tool.utils.FileReadUtil;
import com.beldedor.ads.tool.utils.UnZipper;
import com.beldedor.playablead.app.PlayableAdListener;
import com.beldedor.playablead.app.PlayableRewardListener;
import com.beldedor.playablead.business.loader.DownloadListener;
import com.beldedor.playablead.business.log.EventLogger;
import com.beldedor.playablead.business.log.Logger;
import com.beldedor.playablead.business.recommend.models.PlayableRecommendedAd;
import com.beldedor.playablead.scene.models.PlayableAdModel;
import com.beldedor.playablead.util.ResourceFileUtil;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class PlayableAdManager {
	private static PlayableAdManager instance;

	private DownQueue downQueue;
	/**
	 * Outer key is the download URL and inner key the caller's hash code, so several callers can
	 * wait on one download while a repeated hash code replaces its earlier listener; created on
	 * the first downloadChargedResources call.
	 */
	private Map<String, Map<String, DownloadListener>> downloadCallbacks;
	/**
	 * Keyed by hash name. clearUnusedFiles deletes resources whose count is 0 or absent.
	 */
	private final Map<String, Integer> useCounts;
	/**
	 * Names of resources treated as already prepared: added only by markReady, checked by isReady
	 * and parseDownloadedFile, and dropped by clearUnusedFiles when it deletes the matching
	 * folder.
	 */
	private final HashSet<String> readyNames;
	/**
	 * Keyed by caller hash code; dispatchEvent looks the listener up here for each event.
	 */
	private final Map<String, PlayableAdListener> adListeners;
	private int refCount;
	private boolean initialized;
	/**
	 * A missing key reads as enabled in isEnvEnabled.
	 */
	private Map<String, Boolean> envFlags;
	/**
	 * Tags of the live loaders.
	 */
	private final Set<String> loaderTags = Collections.synchronizedSet(new HashSet<String>());

	/**
	 * Attached to every request that downloadChargedResources adds to the queue, so all queue
	 * results flow back through here.
	 */
	DownQueue.DownCallback downCallback = new DownQueue.DownCallback()
	{
		@Override
		public void onDownFail(Exception ex, int cause, ResQuest downResQuest)
		{
			// Every listener waiting on this URL gets onDownloadFailed and the URL's entry is
			// removed.
			dispatchFailure(downResQuest.url);
		}
		@Override
		public void onDownSuccess(final ResQuest resQuest) {
			Logger.log("onDownSuccess() 广告 hashName: " + resQuest.name + " 资源下载成功...", true);
			
			// A name already marked ready skips unpacking and reports success directly.
			if(!PlayableAdManager.getInstance().isReady(resQuest.name)) {
				Context context = AppContext.getContext();
				// With no stored context, nothing is dispatched and the URL's listeners stay
				// registered.
				if(context != null) {
					// A result of 0 means the resource was unpacked or its folder name was already
					// ready; anything else is reported as a failure.
					int success = PlayableAdManager.getInstance().parseDownloadedFile(AppContext.getContext(), resQuest , SdkConfig.getResourcePath(context));
					if(success == 0) {
						dispatchSuccess(resQuest);
					}
					else {
						dispatchFailure(resQuest.url);
					}
				}
			}
			else {
				dispatchSuccess(resQuest);
			}
		}

		@Override
		public void onReceive(long downBytes, long speedChange, long speedMean)
		{
		}
	};

	/**
	 * The maps are concurrent, while readyNames is a plain HashSet.
	 */
	private PlayableAdManager() {
		useCounts = new ConcurrentHashMap<String, Integer>();
		readyNames = new HashSet<String>();
		adListeners = new ConcurrentHashMap<String, PlayableAdListener>();
		envFlags = new ConcurrentHashMap<String, Boolean>();
	}

	/**
	 * Lazily creates the single instance, checking again under the class lock so two first callers
	 * still share one object.
	 */
	public static PlayableAdManager getInstance() {
		if (instance == null) {
			synchronized (PlayableAdManager.class) {
				if (instance == null) {
					instance = new PlayableAdManager();
				}
			}
		}

		return instance;
	}

	/**
	 * Deletes the file named fileName from path unless some ad's configName plus ".json" equals
	 * it; for example configName "abc" keeps "abc.json". A null or empty list deletes nothing.
	 */
	private void deleteUnusedConfig(final Context context, final String path, String fileName, final List<PlayableRecommendedAd> adConfigs) {
		boolean isHasUsing = false;
		if(adConfigs != null && adConfigs.size() > 0) {
			for(int j=0; j<adConfigs.size(); j++) {
				PlayableRecommendedAd ad = adConfigs.get(j);
				if(TextUtils.equals((ad.configName + ".json"), fileName)) {
					isHasUsing = true;
				}
			}

			if(!isHasUsing) {
				String filePath = path + File.separator + fileName;
				Logger.print("clearUnusedGameConfig at : " + filePath);
				ResourceFileUtil.deleteFile(context, filePath);
			}
		}
	}

	/**
	 * Deletes the entry named fileName from savepath unless it equals some ad's resource name; a
	 * null or empty list deletes nothing.
	 */
	private void deleteUnusedGame(final Context context, final String savepath, String fileName, final List<PlayableRecommendedAd> adConfigs) {
		boolean isHasUsing = false;
		if(adConfigs != null && adConfigs.size() > 0) {
			for(int j=0; j<adConfigs.size(); j++) {
				PlayableRecommendedAd ad = adConfigs.get(j);
				if(TextUtils.equals(ad.getResourceName(), fileName)) {
					isHasUsing = true;
				}
			}

			if(!isHasUsing) {
				String filePath = savepath + File.separator + fileName;
				Logger.print("clearUnusedGameResource at : " + filePath);
				ResourceFileUtil.deleteFile(context, filePath);
			}
		}
	}

	/**
	 * Sweeps the game folder and then the config folder, deleting whatever no ad in adConfigs
	 * still refers to.
	 */
	public void clearUnusedGames(Context context, List<PlayableRecommendedAd> adConfigs) {
		if(context != null) {
			String savepath = SdkConfig.getGamePath(context);
			if(!TextUtils.isEmpty(savepath)) {
				File exstorepath = new File(savepath);
				String[] files = exstorepath.list();
				if (files != null && files.length > 0) {
					for (String fileName : files) {
						Logger.log("clearUnusedGames fileName:" + fileName, true);
						// The "temp" folder is never passed for deletion itself; its children are
						// checked one level down.
						if(fileName.equals("temp")) {
							File tempPath = new File(exstorepath, fileName);
							String[] dirs = tempPath.list();
							if(dirs != null && dirs.length > 0) {
								for(String dirName : dirs) {
									deleteUnusedGame(context, tempPath.getAbsolutePath(), dirName, adConfigs);
								}
							}
						}
						else {
							deleteUnusedGame(context, savepath, fileName, adConfigs);
						}
					}
				}
			}


			// Config files are matched by configName plus ".json" instead of by resource name.
			String configpath = SdkConfig.getConfigPath(context);
			if(!TextUtils.isEmpty(configpath)) {
				File exstorepath = new File(configpath);
				String[] files = exstorepath.list();
				if (files != null && files.length > 0) {
					for (String fileName : files) {
						deleteUnusedConfig(context, configpath, fileName, adConfigs);
					}
				}
			}
		}
	}

	// 解析压缩文件
	public synchronized int parseDownloadedFile(final Context context, ResQuest resQuest, String savepath) {
		// Returns 0 when the resource ends up unpacked or its folder name is already ready, else
		// -1; a null context returns -1 without touching any file.
		int success = -1; //for default;
		if(context != null) {
			String unzippath = resQuest.savepath;
			// The download's parent folder names the unpack folder: savepath "/d/dl/abc/abc.zip"
			// gives zippath "/d/dl/abc", filename "abc" and unzipPath resourcePath + "/abc".
			String zippath = unzippath.substring(0, unzippath.lastIndexOf(File.separator));
			String filename =  zippath.substring(zippath.lastIndexOf(File.separator)+1);
			String unzipPath = savepath + File.separator + filename;
			String filesize = ""+resQuest.fileSize;
			// A ready name skips unzipping, and only the download folder is deleted.
			boolean saveFile = readyNames.contains(filename);

			Logger.log("parseFile savepath:" + unzippath, true);
			Logger.log("parseFile downloadPath:" + zippath, true);
			Logger.log("parseFile dest:" + unzipPath, true);
			Logger.log("parseFile size:" + filesize, true);

			if(!saveFile) {
				File zipFile = new File(unzippath);
				if(zipFile.exists()) {
					// Length on disk is compared as decimal text with the expected fileSize, for
					// example 2048 against "2048".
					long fileSize = zipFile.length();
					if(TextUtils.equals(String.valueOf(fileSize), filesize)) { // 一样的才可以解压

						int ret = 0 ;

						// 加密的压缩文件先解密再解压
						if (ResourceFileUtil.isEncrypted(unzippath)) {
							// The decrypted copy is written inside the download folder, so
							// deleting that folder afterwards removes it along with the zip.
							String decryptPath = zippath + File.separator + "decrypt";
							ResourceFileUtil.decrypt(unzippath, decryptPath);
							ret = UnZipper.unzip(decryptPath, unzipPath);
						} else {
							ret = UnZipper.unzip(unzippath, unzipPath);
						}

						// The download folder is deleted whatever the unzip result was.
						FileReadUtil.delFolder(zippath);
						// Only a return value of 3 from UnZipper.unzip counts as success; any
						// other value also deletes the partly unpacked folder.
						if (ret == 3) {
							saveFile = true;
							Logger.log("parseFile 互动广告资源 " + resQuest.name + "准备成功", true);
						} else {
							saveFile = false;
							Logger.log("parseFile 下载的文件解压失败，删除它", true);
							FileReadUtil.delFolder(unzipPath);
						}
					}
					else {
						saveFile = false;
						Logger.log("parseFile 下载的文件长度不对:"+fileSize, true);
						FileReadUtil.delFolder(zippath);
					}
				}
				else {
					saveFile = false;
					// A missing file is logged as length 0 and its download folder is deleted.
					Logger.log("parseFile 下载的文件长度不对:" + 0, true);
					FileReadUtil.delFolder(zippath);
				}
			} else {
				FileReadUtil.delFolder(zippath);
			}

			success = saveFile ? 0 : -1;
		}
		return success;
	}

	/**
	 * Removes the URL's entry before notifying, so a listener that requests the same URL again
	 * from inside its callback starts a new listener map.
	 */
	private synchronized void dispatchSuccess(final ResQuest resQuest) {
		Map<String, DownloadListener> listeners = downloadCallbacks.get(resQuest.url);
		downloadCallbacks.remove(resQuest.url);
		if(listeners != null) {
			for (DownloadListener de : listeners.values()) {
				de.onDownloadSuccess(resQuest);
			}
		}
	}

	/**
	 * Listeners are told before the entry is removed; an unknown URL only removes nothing.
	 */
	private synchronized void dispatchFailure(String url) {
		Map<String ,DownloadListener> target = downloadCallbacks.get(url);
		if (target != null) {
			for (DownloadListener de : target.values()) {
				de.onDownloadFailed();
			}
		}
		downloadCallbacks.remove(url);
	}

	/**
	 * Several calls for one URL share a single download: the listener is always recorded, but the
	 * request is queued only when the queue does not already hold that URL, and the queue is
	 * started only if it is idle.
	 */
	public synchronized void downloadChargedResources(ResQuest resQuest, String hashCode, DownloadListener downloadEvent) {
		Logger.log("downChargedResources() 广告 hashName: " + resQuest.name + " 资源开始下载...", true);
		if(downloadCallbacks == null) {
			downQueue = new DownQueue();
		}

		if(downloadCallbacks == null) {
			downloadCallbacks = new ConcurrentHashMap<String, Map<String, DownloadListener>>();
		}

		String url = resQuest.url;
		Map<String, DownloadListener> callBacks = downloadCallbacks.get(url);
		if(callBacks == null) {
			callBacks = new HashMap<String, DownloadListener>();
		}

		if(callBacks.containsKey(hashCode)) {
			callBacks.remove(hashCode);
		}

		// A listener already stored under this hash code is replaced, so one caller hears each
		// result only once.
		callBacks.put(hashCode, downloadEvent);
		Logger.log("downChargedResources() call size: "+callBacks.size(), true);
		// A newly created inner map is stored only here, after its first listener is added.
		if(!downloadCallbacks.containsKey(url)) {
			downloadCallbacks.put(url, callBacks);
		}

		if(!downQueue.isExist(url)) {
			// downCallback is attached only to requests queued by this call.
			resQuest.processCallback = downCallback;
			downQueue.addDownResQuest(resQuest);
		}

		Logger.log("downChargedResources() isHasNext: "+ downQueue.isHasNext(), true);
		if (!downQueue.isDowning()) {
			downQueue.start();
			Logger.log("downChargedResources() start ----> ",true);
		}
	}

	/**
	 * An empty hash code or null listener is ignored; a later call with the same hash code
	 * replaces the listener.
	 */
	public void setAdListener(String hashCode, PlayableAdListener playableAdListener) {
		if (!TextUtils.isEmpty(hashCode) && playableAdListener != null) {
			adListeners.put(hashCode, playableAdListener);
		}
	}

	public void removeAdListener(String hashCode) {
		if (!TextUtils.isEmpty(hashCode)) {
			adListeners.remove(hashCode);
		}
	}

	/**
	 * The action comes from "eventAction" and the model from "model"; an empty action or null
	 * context drops the event. Reward and no-reward callbacks reach only listeners that implement
	 * PlayableRewardListener, while logging happens even when no listener is registered.
	 */
	public void dispatchEvent(Context context, String hashCode, Bundle eventData) {
		String action = eventData.getString("eventAction");
		if (TextUtils.isEmpty(action) || context == null) {
			return;
		}

		PlayableAdModel model = eventData.getParcelable("model");
		PlayableAdListener listener = adListeners.get(hashCode);
		switch (action) {
			case "com.beldedor.playablead.close":
				EventLogger.logClose(context, model, model.placement);
				if (listener != null) {
					listener.onAdClosed();
				}
				break;
			case "com.beldedor.playablead.reward":
				EventLogger.logReward(context, model, model.placement);
				if (listener != null && listener instanceof PlayableRewardListener) {
					((PlayableRewardListener) listener).onAdReward();
				}
				break;
			case "com.beldedor.playablead.noReward":
				EventLogger.logNoReward(context, model, model.placement);
				if (listener != null && listener instanceof PlayableRewardListener) {
					((PlayableRewardListener) listener).onAdNoReward(eventData.getString("reason"));
				}
				break;
			// The listener hears onAdDisplayed before both the played and display events are
			// logged; the played event is logged with the stored application context.
			case "com.beldedor.playablead.played":
				if (listener != null) {
					listener.onAdDisplayed();
				}

				EventLogger.logPlayed(AppContext.getContext(), model, model.placement);
				EventLogger.logDisplay(context, model, model.placement);
				break;
			case "com.beldedor.playablead.clicked":
				EventLogger.logClick(context, model, model.placement);
				EventLogger.logClickStatus(context, model, eventData.getString("status"), model.placement);
				if (listener != null) {
					listener.onAdClicked();
				}
				break;
			case "com.beldedor.playablead.loaded":
				if (listener != null){
					listener.onAdLoaded();
				}
				break;
			case "com.beldedor.playablead.loadFailed":
				if (listener != null) {
					listener.onAdLoadFailed();
				}
		}
	}

	/**
	 * Subtracts each group count from the matching use count only when both exist, so a name not
	 * yet counted is never added here; for example a stored count of 3 and a group count of 2
	 * leave 1.
	 */
	public void subtractUseCounts(HashMap<String, Integer> groups) {
		if(groups != null) {
			Set<String> urls = groups.keySet();
			for(String url : urls) {
				Integer gc = groups.get(url);
				if(gc != null) {
					Integer tc = useCounts.get(url);
					if(tc != null) {
						useCounts.put(url, tc-gc);
					}
				}
			}
		}
	}

	public void init(Context context) {
		// Only the first call with a non-null context takes effect.
		if(context != null && !initialized) {
			initialized = true;
			AppContext.setContext(context);
		}
	}

	/**
	 * Calls must be balanced with resumeCleanup. clearUnusedFiles runs only while refCount is 0.
	 */
	public void pauseCleanup() {
		refCount++;
	}

	/**
	 * Deletes every top-level entry of the resource folder whose use count is 0 or missing, and
	 * also removes its ready mark; nothing runs while refCount is nonzero.
	 */
	public void clearUnusedFiles(Context context) {
		if(context != null && refCount == 0) {
			String savepath = SdkConfig.getResourcePath(context);
			Logger.log("Call clearUnusedFiles() at path: " + savepath, true);
			if(!TextUtils.isEmpty(savepath)) {
				String[] files = new File(savepath).list();
				if (files != null && files.length > 0) {
					for (String hashName : files) {
						if(getUseCount(hashName) == 0) {
							String unzippath = savepath + File.separator + hashName;
							removeReadyName(hashName);
							ResourceFileUtil.deleteFile(context, unzippath);
						}
					}
				}
			}
		}
	}

	private void removeReadyName(String hashName) {
		readyNames.remove(hashName);
	}

	/**
	 * A missing name counts as 0, which makes its folder eligible for deletion.
	 */
	private int getUseCount(String hashName) {
		Integer c = useCounts.get(hashName);
		int s = 0;
		if(c != null) {
			s = c.intValue();
		}
		return s;
	}

	public void reportAdShow(Context context, PlayableAdModel resource) {
		EventLogger.logShow(context, resource, resource.placement);
	}

	public void reportAdStart(Context context, PlayableAdModel resource) {
		EventLogger.logStart(context, resource, resource.placement);
	}

	public void reportAdEnd(Context context, PlayableAdModel resource) {
		EventLogger.logEnd(context, resource, resource.placement);
	}

	public void reportAdPause(Context context, PlayableAdModel resource) {
		EventLogger.logPause(context, resource, resource.placement);
	}

	public void resumeCleanup() {
		refCount--;
	}

	/**
	 * Unknown environments count as enabled.
	 */
	public boolean isEnvEnabled(String env) {
		Boolean enable = envFlags.get(env);
		if(enable == null) {
			return true;
		}
		return enable.booleanValue();
	}

	public void onDownloadStart(String hashName) {
	}

	public void onDownloadEnd(String hashName) {
	}

	public boolean isReady(String hashName) {
		return readyNames.contains(hashName);
	}

	public void markReady(String hashName) {
		readyNames.add(hashName);
	}

	/**
	 * A missing name is stored as 0 rather than -1; otherwise the count drops by one, so 1 becomes
	 * 0 and the folder becomes eligible for deletion.
	 */
	public void decreaseUseCount(String hashName) {
		Integer c = useCounts.get(hashName);
		if(c == null) {
			useCounts.put(hashName, 0);
		}
		else {
			int cc = c.intValue();
			cc--;
			useCounts.put(hashName, cc);
		}
	}

	/**
	 * A missing name starts at 1; otherwise the count rises by one.
	 */
	public void increaseUseCount(String hashName) {
		Integer c = useCounts.get(hashName);
		int cc;
		if(c == null) {
			cc = 1;
		}
		else {
			cc = c.intValue();
			cc++;
		}
		useCounts.put(hashName, cc);
	}

	public void setEnv(String env, boolean enable) {
		envFlags.put(env, enable);
	}

	/**
	 * Tags are kept in a synchronized set, so loaders may add or remove them from any thread.
	 */
	public void addLoader(String tag) {
		loaderTags.add(tag);
	}

	public void removeLoader(String tag) {
		loaderTags.remove(tag);
	}
}
