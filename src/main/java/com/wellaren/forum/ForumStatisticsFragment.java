/*
 * Shows a forum's statistics in a single card, loading them with a BackgroundTask.
 * onActivityCreated reads the module id from the arguments, looks up its ForumSession and starts
 * StatisticsLoadTask; the refresh menu item and an activity result with request code 111 start it
 * again. The task fetches a ServiceResult of ForumStatistics, turns each non-null count into a
 * labelled, formatted StatisticsItem and hands the list to StatisticsCard, which builds one
 * StatisticsRowCard per item under a StatisticsHeaderCard. After a load, either the card or the
 * empty text view is visible, never both, and the progress bar is faded out.
 */
package com.wellaren.forum;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.wellaren.helper.ColorUtils;
import com.wellaren.helper.ErrorLogger;
import com.wellaren.context.ApplicationContext;
import com.wellaren.data.StatisticsItem;
import com.wellaren.data.forum.ForumSession;
import com.wellaren.data.forum.ForumStatistics;
import com.wellaren.manager.ForumStorage.ServiceResult;
import com.wellaren.util.BackgroundTask;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.mobile.tech.news.update.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public final class ForumStatisticsFragment extends Fragment {

	/**
	 * Application context cast in onCreate; its themeManager chooses dark or light layouts and
	 * colors, and its forumStorage supplies sessions and statistics.
	 */
	protected ApplicationContext app;
	/**
	 * Forum module id from the ARG_MODULE_ID argument; every forumStorage call in this fragment is
	 * keyed by it.
	 */
	protected long moduleId;

	/**
	 * Most recently started load; the refresh item checks its status so a tap while it runs is
	 * ignored.
	 */
	private StatisticsLoadTask statisticsTask;
	private CardViewNative statisticsCard;
	private TextView emptyView;
	/**
	 * Session looked up by moduleId; its settings decide whether fetchStatistics must load the
	 * forum settings first.
	 */
	private ForumSession forumModule;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set fragment has option menu
		setHasOptionsMenu(true);

		// onCreateView and the later callbacks dereference app, so it must be set here, before any
		// of them run.
		app = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Any PrimaryBgColor other than exactly "DARK" falls through to the light layout; the same
		// test picks row layouts and the header title color below.
		if (app.themeManager.settings.PrimaryBgColor.equals("DARK")) {
			return inflater.inflate(R.layout.forum_statistics_dark, null);
		} else {
			return inflater.inflate(R.layout.forum_statistics_light, null);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Get arguments
		Bundle args = getArguments();
		// getArguments must be non-null or this line throws; a missing key yields the Bundle
		// default of 0.
		moduleId = args.getLong("ARG_MODULE_ID");

		// Get forum session
		forumModule = app.forumStorage.loadSession(moduleId);

		// Set cards
		statisticsCard = (CardViewNative) getActivity().findViewById(R.id.card_statistics_stats);
		// Both views start hidden so that, until the first result arrives, only the progress bar
		// shown by onPreExecute is visible.
		statisticsCard.setVisibility(View.GONE);
		emptyView = (TextView) getActivity().findViewById(R.id.empty);
		emptyView.setVisibility(View.GONE);

		// Load tasks
		statisticsTask = new StatisticsLoadTask();
		statisticsTask.execute();

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_statistics_option_menu, menu);

		try {
			MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
			// Picks the refresh icon that contrasts with the action bar: white when ColorUtils
			// reports white as the contrast color, black otherwise.
			if (ColorUtils.contrastColor(Color.parseColor(app.themeManager.settings.ActionBarBgColor)) == Color.WHITE) {
				refreshItem.setIcon(R.drawable.ic_refresh_white_24dp);
			} else {
				refreshItem.setIcon(R.drawable.ic_refresh_black_24dp);
			}

		} catch (Exception ex) {
			// An ActionBarBgColor that Color.parseColor cannot read makes it throw; the exception
			// is only logged and the item keeps the icon from the menu resource.
			ErrorLogger.log(ex);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_refresh:

			// A load already in progress is left alone, so repeated taps never run two fetches
			// from this path.
			if (statisticsTask == null || statisticsTask.status == BackgroundTask.TaskStatus.FINISHED) {
				statisticsTask = new StatisticsLoadTask();
				statisticsTask.execute();
			}

			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only request code 111 triggers a reload and other results are ignored; this path starts
		// a new task without checking the status of the current one.
		if (requestCode == 111) {
			// Reload statistics
			statisticsTask = new StatisticsLoadTask();
			statisticsTask.execute();
		}
	}

	/**
	 * One load cycle: onPreExecute shows the progress bar, doInBackground fetches, onPostExecute
	 * fills or hides the card and fades the bar out. A new instance is made for every load.
	 */
	private final class StatisticsLoadTask extends BackgroundTask {

		@Override
		protected void onPreExecute() {
			try {
				// Show progress bar
				getView().findViewById(R.id.progress).setVisibility(View.VISIBLE);
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}

		@Override
		protected void onCancelled() {

		}

		@Override
		protected Object doInBackground() {
			// Returns the ServiceResult, or null when fetching threw; onPostExecute handles both.
			return fetchStatistics();
		}

		@Override
		protected void onPostExecute(Object data) {
			// Unchecked cast; it holds because doInBackground only returns the result of
			// fetchStatistics or null.
			ServiceResult<ForumStatistics> result = (ServiceResult<ForumStatistics>) data;

			// Update view only when fragment is attached to activity
			if (!isAdded()) {
				// The task can outlive the fragment; getString and getActivity below need it
				// attached, so a late result is dropped and the views stay as they were.
				return;
			}

			// A null, unsuccessful or data-less result goes to the else branch, which shows the
			// empty view.
			if (result != null && result.success && result.data != null) {

				// Stays false when every count is null, so a successful result with no numbers
				// still shows the empty view rather than an empty card.
				boolean hasStatistics = false;
				// Default-locale DecimalFormat with grouping; in an English locale a count of
				// 1234567 becomes "1,234,567". Rows keep the fixed order threads, posts, members,
				// active members, online, guests.
				DecimalFormat df = new DecimalFormat();
				List<StatisticsItem> list = new ArrayList<StatisticsItem>();

				if (result.data.totalThreads != null) {
					StatisticsItem i = new StatisticsItem();
					i.label = getString(R.string.total_threads);
					i.value = df.format(result.data.totalThreads);
					list.add(i);
					hasStatistics = true;
				}

				if (result.data.totalPosts != null) {
					StatisticsItem i = new StatisticsItem();
					i.label = getString(R.string.total_posts);
					i.value = df.format(result.data.totalPosts);
					list.add(i);
					hasStatistics = true;
				}

				if (result.data.totalMembers != null) {
					StatisticsItem i = new StatisticsItem();
					i.label = getString(R.string.total_members);
					i.value = df.format(result.data.totalMembers);
					list.add(i);
					hasStatistics = true;
				}

				if (result.data.activeMembers != null) {
					StatisticsItem i = new StatisticsItem();
					i.label = getString(R.string.active_members);
					i.value = df.format(result.data.activeMembers);
					list.add(i);
					hasStatistics = true;
				}

				if (result.data.totalOnline != null) {
					StatisticsItem i = new StatisticsItem();
					i.label = getString(R.string.total_online);
					i.value = df.format(result.data.totalOnline);
					list.add(i);
					hasStatistics = true;
				}

				if (result.data.guestOnline != null) {
					StatisticsItem i = new StatisticsItem();
					i.label = getString(R.string.guest_online);
					i.value = df.format(result.data.guestOnline);
					list.add(i);
					hasStatistics = true;
				}

				if (hasStatistics) {
					// Generate Cards
					StatisticsCard card = new StatisticsCard(app);
					card.statisticsItems = list;
					card.init();
					// The first successful load installs the card on the view; later loads pass
					// the new card to replaceCard on the existing view instead.
					if (statisticsCard.getCard() == null) {
						statisticsCard.setCard(card);
					} else {
						statisticsCard.replaceCard(card);
					}
					statisticsCard.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				} else {
					statisticsCard.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}
			} else {
				statisticsCard.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);

				// A null result, from an exception in fetchStatistics, shows the empty view with
				// no toast; so does a result whose message is null or of zero length.
				if (result != null && result.message != null && result.message.length() > 0) {
					String message = result.message;
					Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
				}
			}

			try {
				// getView is null once the fragment's view has been destroyed; then the bar is
				// left alone.
				if (getView() != null) {
					// Fade out and hide progress bar
					ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
					Animation a = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
					// The fade animation alone does not change visibility, so ProgressHideListener
					// sets the bar GONE when it ends.
					a.setAnimationListener(new ProgressHideListener(progressBar));
					progressBar.startAnimation(a);
				}

			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}

		/**
		 * Loads the forum settings first only when the session has none yet, then asks forumStorage
		 * for the statistics of moduleId.
		 */
		private ServiceResult<ForumStatistics> fetchStatistics() {
			try {
				if(forumModule.settings == null) {
					app.forumStorage.fetchForumInfo(moduleId);
				}
				ServiceResult<ForumStatistics> result = app.forumStorage.getStatistics(moduleId);
				return result;
			} catch (Exception ex) {
				ErrorLogger.log(ex);
				// Any exception, including a NullPointerException when forumModule is null, is
				// logged and turned into null, which onPostExecute treats as a failure without a
				// message.
				return null;
			}
		}

	}

	/**
	 * Holds the bar being faded so the end callback can hide it; the repeat and start callbacks do
	 * nothing.
	 */
	final class ProgressHideListener implements Animation.AnimationListener {
		private ProgressBar progressBar;

		public ProgressHideListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		@Override
		public void onAnimationEnd(Animation animation) {

			progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationStart(Animation animation) {

		}
	}

	/**
	 * initChildren() iterates statisticsItems and throws on null, so the list must be assigned
	 * before it runs, as onPostExecute does right after construction.
	 */
	public final class StatisticsCard extends CardWithList {

		List<StatisticsItem> statisticsItems;
		/**
		 * Rebuilt from scratch on every call to initChildren(), so repeated calls never duplicate rows.
		 */
		private List<ListObject> cards;

		public StatisticsCard(Context context) {
			super(context);
		}

		@Override
		protected CardHeader initCardHeader() {
			// Provide a custom title
			StatisticsHeaderCard header = new StatisticsHeaderCard(getContext());
			// Title text comes from the statistics string resource; the header icon shows only
			// when imageUrl is set.
			header.setTitle(getString(R.string.statistics));

			return header;
		}

		@Override
		protected void initCard() {
			a(false);

		}

		@Override
		protected List<ListObject> initChildren() {
			cards = new ArrayList<ListObject>();

			for (StatisticsItem i : statisticsItems) {
				StatisticsRowCard rowCard = new StatisticsRowCard(this);
				rowCard.label = i.label;
				rowCard.value = i.value;
				// Every row uses the same list icon; only label and value differ.
				rowCard.iconResId = R.drawable.ic_view_list_grey600_18dp;

				cards.add(rowCard);
			}

			return cards;
		}

		@Override
		public View setupChildView(ListObject card, View view) {
			// Binds one row: label as is, value shortened when long, icon tinted with a fixed
			// translucent color.
			TextView rowLabelTv = (TextView) view.findViewById(R.id.row_label);
			TextView rowValueTv = (TextView) view.findViewById(R.id.row_value);
			ImageView rowIconIv = (ImageView) view.findViewById(R.id.icon);

			StatisticsRowCard myCard = (StatisticsRowCard) card;

			rowLabelTv.setText(myCard.label);

			// Values of up to 20 characters show whole; a 25-character value shows its first 19
			// characters followed by "...".
			if (myCard.value.length() > 20) {
				rowValueTv.setText(myCard.value.substring(0, 19) + "...");
			} else {
				rowValueTv.setText(myCard.value);
			}

			rowIconIv.setImageResource(myCard.iconResId);
			rowIconIv.setColorFilter(Color.argb(200, 60, 178, 239));

			return view;
		}

		@Override
		public int getChildLayoutId() {
			// Same DARK test as onCreateView, so row layouts match the fragment's theme.
			if (app.themeManager.settings.PrimaryBgColor.equals("DARK")) {
				return R.layout.forum_statistics_cardwithlist_item_dark;
			} else {
				return R.layout.forum_statistics_cardwithlist_item_light;
			}
		}

		/**
		 * Row data plus a click handler that shows the row's full value in a long toast, which
		 * matters when the row text was shortened.
		 */
		public final class StatisticsRowCard extends DefaultListObject {

			public String label;
			public String value;
			public int iconResId;

			public StatisticsRowCard(Card parentCard) {
				super(parentCard);

				// OnClick
				setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(ListObject card) {
						StatisticsRowCard myCard = (StatisticsRowCard) card;
						// The toast uses the application context rather than the activity.
						Toast.makeText(app, myCard.value, Toast.LENGTH_LONG).show();
					}

				});
			}
		}

		/**
		 * Header bound to the forum_statistics_cardwithlist_header_info layout; hides the icon
		 * when imageUrl is null or of zero length and colors the title per theme.
		 */
		public final class StatisticsHeaderCard extends CardHeader {

			public String imageUrl;

			public StatisticsHeaderCard(Context context) {
				super(context, R.layout.forum_statistics_cardwithlist_header_info);
			}

			@Override
			public void setupInnerViewElements(View view) {
				if (view != null) {

					SimpleDraweeView ivIcon = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
					if (ivIcon != null) {
						if (TextUtils.isEmpty(imageUrl)) {
							ivIcon.setVisibility(View.GONE);
						} else {
							try {
								AbstractDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder()
										.setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl)).build());

								builder.setRetainImageOnFailure(false);

								ivIcon.setController(builder
										.setOldController(ivIcon.getController()).build());
							} catch (Exception e) {
								// A failure while parsing the URL or building the image controller
								// is logged and the icon view is left as it was.
								ErrorLogger.log(e);
							}
						}
					}

					TextView head = (TextView) view.findViewById(R.id.card_header_title);
					if (head != null) {
						head.setText(mTitle);

						// Title color follows the same DARK test; any other value gets the light
						// title color.
						if (app.themeManager.settings.PrimaryBgColor.equals("DARK")) {
							head.setTextColor(app.getResources().getColor(R.color.theme_dark_title));
						} else {
							head.setTextColor(app.getResources().getColor(R.color.theme_light_title));
						}
					}
				}
			}
		}

	}
}
