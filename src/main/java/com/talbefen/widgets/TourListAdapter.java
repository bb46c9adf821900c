/*
 * An ArrayAdapter that binds each TourShortInfo to a list row: name with version, description,
 * price or a free label, a scaled icon, and intro, info, update, delete and buy/install/start
 * buttons chosen by the tour's downloaded, updated and purchased flags. Clicks go to a
 * TourListLauncher built in the constructor around a screen-bright wake lock, or to the activity
 * for purchases. Intro buttons are collected so defaultIntroButtons can reset all their labels
 * before another intro plays. Because rows are recycled, getView sets a button's visibility or
 * label in each branch, so a reused row does not carry over what it showed for another tour.
 */
package com.talbefen.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.PowerManager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbefen.activities.TourListActivity;
import com.talbefen.domain.TourFile;
import com.talbefen.domain.TourShortInfo;
import com.talbefen.media.TalbefenMediaPlayer;
import com.talbefen.tours.TourListLauncher;
import com.talbefen.utils.ExternalContentHelper;

import java.util.ArrayList;
import java.util.List;

import net.norlalix.R;

public class TourListAdapter extends ArrayAdapter<TourShortInfo> {
	private List<TourShortInfo> tourList;
	/**
	 * Holds each distinct intro Button bound so far; with row recycling it stays near the number
	 * of rows inflated.
	 */
	private List<Button> introButtons;
	private TourListLauncher tourListLauncher;
	private TourListActivity activity;
	/**
	 * Created here but not acquired here; it is only handed to the launcher.
	 */
	private PowerManager.WakeLock wakeLock;

	public TourListAdapter(TourListActivity activity, int textViewResourceId,
			List<TourShortInfo> tourList) {
		super(activity, textViewResourceId, tourList);
		this.tourList = tourList;
		this.activity = activity;
		PowerManager pm = (PowerManager) activity
				.getSystemService(Context.POWER_SERVICE);
		// SCREEN_BRIGHT_WAKE_LOCK keeps the screen on at full brightness while held.
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
				"com.talbefen.Init");
		tourListLauncher = new TourListLauncher(this.activity, wakeLock);
		introButtons = new ArrayList<Button>();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// Reuses the recycled row when the list offers one; only new rows are inflated.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(net.norlalix.R.layout.main, null);
		}

		// A null entry returns the row unchanged, including any content from a tour it showed
		// before.
		final TourShortInfo tourShortInfo = tourList.get(position);
		if (tourShortInfo != null) {
			TextView tourName = (TextView) v
					.findViewById(com.welretia.R.id.TourList_TourNameText);
			if (tourName != null) {
				// A tour named "Old Town" with version 3 shows "Old Town (v. 3)".
				tourName.setText(tourShortInfo.getName() + " (v. "
						+ tourShortInfo.getVersion() + ")");
			}

			TextView tourDescription = (TextView) v
					.findViewById(com.welretia.R.id.TourList_TourDescriptionText);
			if (tourDescription != null) {
				tourDescription.setText(tourShortInfo.getShortdesc());
			}

			TextView tourPrice = (TextView) v
					.findViewById(com.welretia.R.id.TourList_TourPriceText);
			if (tourPrice != null) {
				// A null or empty price shows the free label from resources.
				if ((tourShortInfo.getPrice() != null)
						&& (!tourShortInfo.getPrice().equals(""))) {
					tourPrice.setText(tourShortInfo.getPrice());
				} else {
					tourPrice.setText(com.welretia.R.string.TourList_TourPriceFree);
				}
			}

			// set icon
			ImageView tourIcon = (ImageView) v
					.findViewById(com.welretia.R.id.TourList_TourIcon);
			if (tourIcon != null) {
				setTourIcon(tourIcon, tourShortInfo);
			}

			final Button tourIntroButton = (Button) v
					.findViewById(com.welretia.R.id.TourList_TourIntro);
			if (tourIntroButton != null) {
				if ((tourShortInfo.getIntroAudio() == null)
						|| (tourShortInfo.getIntroAudio().equals(""))) {
					tourIntroButton.setVisibility(View.GONE);
				} else {
					tourIntroButton.setVisibility(View.VISIBLE);
					// The label follows the shared player: if its playing file id equals this
					// tour's intro, the button offers stop instead of play.
					String playingId = TalbefenMediaPlayer.getInstance()
							.getPlayingFileId();
					if ((playingId != null)
							&& (playingId.equals(tourShortInfo.getIntroAudio()))) {
						tourIntroButton
								.setText(com.welretia.R.string.TourList_TourIntroStopButtonText);
					} else {
						tourIntroButton
								.setText(com.welretia.R.string.TourList_TourIntroButtonText);
					}
				}
				tourIntroButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Resets every known intro button to its play label first, so no other row
						// keeps a stop label; the clicked button goes to the launcher.
						defaultIntroButtons();
						tourListLauncher.playIntro(tourShortInfo,
								tourIntroButton);
					}
				});
				// The same recycled button is bound many times, so it is added only once.
				if (!introButtons.contains(tourIntroButton)) {
					introButtons.add(tourIntroButton);
				}
			}

			Button tourInfoButton = (Button) v
					.findViewById(com.welretia.R.id.TourList_TourInfoButton);
			if (tourInfoButton != null) {
				tourInfoButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						tourListLauncher.showTourInfo(tourShortInfo.getId(),
								tourShortInfo.getUrl());
					}
				});
			}

			final Button tourUpdateButton = (Button) v
					.findViewById(com.welretia.R.id.TourList_TourUpdateButton);
			if (tourUpdateButton != null) {
				// The update button shows only for a downloaded tour that has an update flagged.
				if (tourShortInfo.isDownloaded() && tourShortInfo.isUpdated()) {
					tourUpdateButton.setVisibility(View.VISIBLE);
					tourUpdateButton
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									tourListLauncher.updateTour(
											tourShortInfo.getId(),
											tourShortInfo.getUrl(),
											tourUpdateButton);
								}
							});
				} else {
					tourUpdateButton.setVisibility(View.GONE);
				}
			}

			final Button tourDeleteButton = (Button) v
					.findViewById(com.welretia.R.id.TourList_TourDeleteButton);
			if (tourDeleteButton != null) {
				if (!tourShortInfo.isDownloaded()) {
					tourDeleteButton.setVisibility(View.GONE);
				} else {
					tourDeleteButton.setVisibility(View.VISIBLE);
					tourDeleteButton
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									tourListLauncher.deleteTour(tourShortInfo,
											tourDeleteButton);
								}
							});
				}
			}

			final Button buyInstallStartButton = (Button) v
					.findViewById(com.welretia.R.id.TourList_BuyInstallStart);
			if (buyInstallStartButton != null) {
				// a recycled row may come disabled from an unpurchased tour
				buyInstallStartButton.setEnabled(true);
				// Purchased and downloaded starts the tour, purchased but not downloaded installs
				// it through the same launchTour call, and anything else offers a purchase.
				if (tourShortInfo.isPurchased() && tourShortInfo.isDownloaded()) {
					buyInstallStartButton
							.setText(com.welretia.R.string.TourList_StartTour);
					buyInstallStartButton
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									tourListLauncher.launchTour(tourShortInfo);
								}
							});
				} else if (tourShortInfo.isPurchased()
						&& !tourShortInfo.isDownloaded()) {
					buyInstallStartButton
							.setText(com.welretia.R.string.TourList_InstallTour);
					buyInstallStartButton
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									tourListLauncher.launchTour(tourShortInfo);
								}
							});

				} else {
					buyInstallStartButton
							.setText(com.welretia.R.string.TourList_PurchaseTour);
					// Purchasing can be switched off by the activity, which disables the button
					// but keeps it visible.
					buyInstallStartButton.setEnabled(activity.getPurchaseEnabled());
					buyInstallStartButton
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									activity.buyRequest(tourShortInfo);
								}
							});
				}
			}
		}

		return v;
	}

	public void defaultIntroButtons() {
		// Resets every intro button ever bound, including ones in rows now showing other tours.
		for (Button button : introButtons) {
			button.setText(com.welretia.R.string.TourList_TourIntroButtonText);
		}
	}

	private void setTourIcon(ImageView iconView, TourShortInfo tourShortInfo) {
		// a recycled row must not keep the previous tour's icon when this one has none to show
		iconView.setImageBitmap(null);
		TourFile iconFile = tourShortInfo.getIconFile();
		if (iconFile != null) {
			String icon = iconFile.getName();
			if ((icon == null) || (icon.equals(""))) {
				iconView.setImageBitmap(null);
			} else {
				// get screen width
				Display display = activity.getWindowManager()
						.getDefaultDisplay();
				int displayWidth = display.getWidth();
				String imagePath = ExternalContentHelper.getIconFilePath(icon);
				// Returns null when the file is missing or cannot be decoded, and the view then
				// stays cleared.
				Bitmap iconBmp = BitmapFactory.decodeFile(imagePath);
				if (iconBmp != null) {
					// resize icon
					int newIconWidth = (int) (displayWidth * 0.25);
					int newIconHeight = (int) ((((float) newIconWidth / (float) iconBmp
							.getWidth()) * (float) iconBmp.getHeight()));
					Bitmap scaledBitmap = Bitmap.createScaledBitmap(iconBmp,
							newIconWidth, newIconHeight, true);
					iconBmp.recycle();
					iconBmp = scaledBitmap;
					iconView.setImageBitmap(iconBmp);
				}
			}
		}
	}
}
