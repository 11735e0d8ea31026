package com.drarorex.sensemobils.management.cams.mainmanagement.controllers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.drarorex.sensemobils.management.cams.datapresentation.preview.CameraContract;
import com.drarorex.sensemobils.management.cams.datapresentation.recording.ListenerHolder;
import com.drarorex.sensemobils.management.cams.mainmanagement.camerasettings.DeviceInfo;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.overlays.DeviceAdController;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.overlays.ViewLifecycle;

/**
 * Mediates between a native ad and its presenter.
 *
 */
class AdController implements AdsManager.AdHost, MainController {
	/**
	 * A handler for loading and periodically refreshing the ads.
	 */
	private static final Handler refreshHandler = new Handler(Looper.getMainLooper()) {
		// One static handler on the main looper serves every controller. msg.obj carries the
		// controller, and msg.what the request code.
		@Override
		public void handleMessage(Message msg) {
			AdController adController = (AdController) msg.obj;
			switch (msg.what) {
				// Builds a loader for the requested ad type, then falls through to load an ad
				case 2:
				case 3:
					// There is deliberately no break here. Codes 2 and 3 must fall into case 0, or
					// the new loader would never load an ad.
					AdsManager.loadNativeAd(msg.what, adController, adController.adUnitId);
				// Loads an ad with the current loader and repeats every minute
				case 0:
					// Code 0 relies on adLoader already being set by an earlier code 2 or 3
					// message.
					adController.adLoader.loadAd(new AdRequest.Builder().build());
					// Rescheduling keeps the same code and controller, so refreshes repeat every
					// 60000 ms until release removes the controller's messages.
					sendMessageDelayed(obtainMessage(0, adController),
							60000 /* 1 minute */);
					break;
				// Loads an ad of a random type and repeats every minute
				case 1:
					AdsManager.loadNativeWithId(adController,
							adController.adUnitId);
					sendMessageDelayed(obtainMessage(1, adController),
							60000 /* 1 minute */);
					break;
			}
		}
	};
	private MainActivity activity;
	private DeviceAdController presenter;
	private NativeAd pendingAd;
	private AdLoader adLoader;
	private String adUnitId;

	AdController(MainActivity mainActivity) {
		this.activity = mainActivity;
		setPresenter(
				new DeviceAdController(mainActivity.getLayoutController(),
						new DeviceAdController.OnAdInflatedListener() {
					@Override
					public void onAdInflated() {
						// Bind the ad that was received before the view was inflated
						if (pendingAd != null)
							presenter.bindAd(pendingAd);
					}
				}));
	}

	/**
	 * Sends the native ad to the presenter if its view is available.
	 */
	private void dispatchAd(NativeAd ad) {
		// Without a view the ad stays in pendingAd and is bound when the inflation callback runs.
		if (presenter.getView() != null)
			presenter.bindAd(ad);
	}

	@Override
	public Context getContext() {
		return activity;
	}

	@Override
	public void setAdLoader(AdLoader adLoader) {
		this.adLoader = adLoader;
	}

	@Override
	public void setContent(DeviceInfo card) {
		throw new UnsupportedOperationException();
	}

	public void setPresenter(ViewLifecycle lifecycle) {
		presenter = (DeviceAdController) lifecycle;
	}

	@Override
	public void requestAd(String adUnitId, short messageCode) {
		this.adUnitId = adUnitId;
		// messageCode is the handler code: 0 reuses the loader, 1 picks a random type, 2 and 3 build a
		// typed loader.
		refreshHandler.obtainMessage(messageCode, this).sendToTarget();
	}

	@Override
	public AdListener createAdListener() {
		return new AdListener() {
			@Override
			public void onAdFailedToLoad(int errorCode) {
			}

			@Override
			public void onAdClosed() {
			}

			@Override
			public void onAdLeftApplication() {
				// The current ad is released first. With no stored loader the random-type path is
				// used, otherwise the stored loader is reused.
				releaseAd();
				if (adLoader == null)
					AdsManager.loadNativeWithId(AdController.this, adUnitId);
				else
					adLoader.loadAd(new AdRequest.Builder().build());
			}
		};
	}

	@Override
	public NativeContentAd.OnContentAdLoadedListener createContentListener() {
		return new NativeContentAd.OnContentAdLoadedListener() {
			@Override
			public void onContentAdLoaded(NativeContentAd nativeContentAd) {
				// Dispose of the previous pendingAd
				releaseAd();
				// releaseAd leaves pendingAd pointing at the released ad, so it is overwritten
				// here before dispatching.
				dispatchAd(pendingAd = nativeContentAd);
			}
		};
	}

	@Override
	public NativeAppInstallAd.OnAppInstallAdLoadedListener createNativeListener() {
		return new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
			@Override
			public void onAppInstallAdLoaded(NativeAppInstallAd nativeAppInstallAd) {
				// Dispose of the previous pendingAd
				releaseAd();
				dispatchAd(pendingAd = nativeAppInstallAd);
			}
		};
	}

	@Override
	public DeviceInfo getContent() {
		throw new UnsupportedOperationException();
	}

	@Override
	public ListenerHolder getControls() {
		return null;
	}

	@Override
	public CameraContract getPresenter() {
		return null;
	}

	@Override
	public void release() {
		// The presenter is unregistered before the ad is released, and no refresh follows.
		if (presenter != null)
			presenter.unregister();
		releaseAd();
		refreshHandler.removeCallbacksAndMessages(this);
	}

	void releaseAd() {
		if (pendingAd != null) {
			// Any NativeAd that is not an app install ad is treated as a content ad.
			if (pendingAd instanceof NativeAppInstallAd)
				((NativeAppInstallAd) pendingAd).destroy();
			else
				((NativeContentAd) pendingAd).destroy();
		}
	}
}
