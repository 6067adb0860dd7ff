/*
 * Shows a forum module's conversations in a list that loads more pages as the user scrolls to its
 * end. onActivityCreated reads the module id from the arguments, adds a spacer header and a
 * loading footer, then starts a LoadConversationsTask, which fetches page + 1 and appends it to
 * the ConversationAdapter. The scroll listener, the refresh item, onActivityResult and the task
 * all share the page, hasMore, loadTask and adapter fields, and every full reload first resets
 * page to -1. Tapping a row stores the conversation in the application's forum state and passes
 * its id to the hosting activity's listener.
 */
package app.forum.browse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.defence.news.update.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import app.core.support.BackgroundTask;
import app.core.support.MenuTinter;
import app.core.data.forum.Conversation;
import app.core.data.forum.ConversationPage;
import app.core.data.forum.ForumModule;
import app.core.service.ForumRepository;
import app.core.util.ColorUtils;
import app.core.util.DateUtils;
import app.core.util.DimensionUtils;
import app.core.util.ErrorLogger;

/**
 * Lists the conversations of a forum module. The module id is passed via the arguments bundle.
 */
public class ConversationBoxFragment extends Fragment {
	/**
	 * Application-wide context, taken in onCreate; it gives access to the forum manager, the theme
	 * manager and the shared forum state.
	 */
	public ApplicationContext appContext;
	/**
	 * Read from the "ARG_MODULE_ID" argument in onActivityCreated and passed on unchanged to the
	 * forum manager, to the activities started from the menu and to the listener.
	 */
	public long moduleId;
	public ForumModule forumModule;

	/**
	 * The most recent load; the scroll listener and the refresh item only start a new one once
	 * this one reports FINISHED, so two loads never overlap through those paths.
	 */
	public LoadConversationsTask loadTask;
	/**
	 * Created by the first successful load and reused afterwards, so it keeps every page fetched
	 * since the last reset.
	 */
	public ConversationAdapter adapter;
	public ListView listView;
	public TextView emptyView;
	public View footerView;
	public OnConversationSelectedListener listener;

	/**
	 * Index of the last page loaded, where -1 means none yet. Each task requests page + 1 and only
	 * increments this on success, so a failed load retries the same page.
	 */
	public int page = -1;
	public int pageSize = 20;
	/**
	 * Cleared when a page comes back with fewer than pageSize items. The scroll listener then
	 * stops loading, and a reload from page -1 sets it back.
	 */
	public boolean hasMore = true;
	public boolean loading = false;

	/**
	 * Binds Conversation items to rows inflated from itemLayoutId, a dark or light card chosen by
	 * the caller. The resource passed to super is not used for inflation, because getView inflates
	 * every row itself.
	 */
	public class ConversationAdapter extends ArrayAdapter<Conversation> {
		public List<Conversation> conversations = null;
		public int itemLayoutId = 0;
		public ApplicationContext appContext;
		public LayoutInflater inflater;

		public ConversationAdapter(Context context, int resource, List<Conversation> conversations, int itemLayoutId) {
			super(context, resource, conversations);
			this.appContext = (ApplicationContext) context.getApplicationContext();
			this.conversations = conversations;
			this.itemLayoutId = itemLayoutId;
			this.inflater = (LayoutInflater) this.appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows already carry a ConversationViewHolder in their tag, so the
			// findViewById lookups only run when a new row is inflated.
			View row = convertView;
			try {
				ConversationViewHolder holder;
				if (row == null) {
					row = inflater.inflate(itemLayoutId, null, false);
					holder = new ConversationViewHolder();

					holder.authorView = (TextView) row.findViewById(R.id.conversationauthor);
					holder.timeView = (TextView) row.findViewById(R.id.conversationtime);
					holder.titleView = (TextView) row.findViewById(R.id.conversationtitle);
					holder.contentView = (TextView) row.findViewById(R.id.shortcontent);
					holder.avatarView = (SimpleDraweeView) row.findViewById(R.id.usericon);
					row.setTag(holder);
				} else {
					holder = (ConversationViewHolder) row.getTag();
				}

				// Positions here are adapter positions. The list's header is not counted, so
				// openConversation subtracts one before calling getItem.
				Conversation conversation = conversations.get(position);
				String author = null;

				String userIconUrl = null;
				// The author's details are looked up in extras under the author string. The
				// username arrives as bytes and is decoded with the platform default charset. If
				// it is missing, the raw author value is shown instead.
				if (conversation.extras != null) {
					if (conversation.extras.containsKey(conversation.author)) {
						HashMap<String, Object> authorMap = (HashMap<String, Object>) conversation.extras.get(conversation.author);
						if (authorMap.containsKey("icon_url")) {
							userIconUrl = (String) authorMap.get("icon_url");
						}
						if (authorMap.containsKey("username")) {
							author = new String((byte[]) authorMap.get("username"));
						}
					}
				}

				// Passing the old controller lets Fresco reuse it when a recycled row gets a new
				// avatar URL. A null or empty URL falls back to the default avatar for the current
				// theme.
				if (userIconUrl != null && userIconUrl.length() > 0) {
					Uri uri = Uri.parse(userIconUrl);
					PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder().setUri(uri);
					builder.setAutoPlayAnimations(true);
					builder.setOldController(holder.avatarView.getController());
					AbstractDraweeController controller = builder.build();
					holder.avatarView.setController(controller);
				} else {
					if (appContext.themeManager.isDarkTheme())
						holder.avatarView.setImageResource(R.drawable.default_avatar_dark);
					else
						holder.avatarView.setImageResource(R.drawable.default_avatar_light);
				}

				if (author == null)
					author = conversation.author;
				holder.authorView.setText(author);

				// A date on the same calendar day as now shows only the time; any other day shows
				// the date, both in the device time zone. A missing date leaves the field visible
				// but blank, so text from a recycled row does not linger.
				if (conversation.date != null) {
					Date date = conversation.date;
					holder.timeView.setVisibility(View.VISIBLE);
					// determine if the date is today
					if (DateUtils.isSameDay(date, new Date())) {
						holder.timeView.setText(DateUtils.formatTime(appContext, date, TimeZone.getDefault()));
					} else {
						holder.timeView.setText(DateUtils.formatDate(appContext, date, TimeZone.getDefault()));
					}

				} else {
					holder.timeView.setVisibility(View.VISIBLE);
					holder.timeView.setText("");
				}

				// set content text color
				if (appContext.themeManager.isDarkTheme()) {
					holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
					holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
					holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
					holder.contentView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
				} else {
					holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
					holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
					holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
					holder.contentView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
				}

				// Title
				if (conversation.title != null && conversation.title.length() > 0) {
					holder.titleView.setVisibility(View.VISIBLE);
					holder.titleView.setText(conversation.title);
				} else {
					holder.titleView.setVisibility(View.GONE);
				}
			} catch (Exception ex) {
				// On any failure the error is logged and the row is returned bound only as far as
				// it got.
				ErrorLogger.log(ex);
			}
			return row;
		}
	}

	public class ConversationViewHolder {
		public TextView authorView;
		public TextView timeView;
		public TextView contentView;
		public TextView titleView;
		public SimpleDraweeView avatarView;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.forum_conversation_box, null);
		return rootView;
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);

		// Allow fragment to show menu items
		setHasOptionsMenu(true);

		// appContext must be set here, before onActivityCreated and the menu callbacks, because
		// they all use it.
		appContext = (ApplicationContext) this.getActivity().getApplicationContext();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		View rootView = this.getView();

		try {
			// The action bar is cast from AppCompatActivity, so the host must be one. Any failure
			// in this setup is logged below, and the rest of the setup is skipped.
			ActionBar bar = ((AppCompatActivity) getActivity()).getSupportActionBar();
			bar.setDisplayHomeAsUpEnabled(true);
			bar.setHomeButtonEnabled(true);

			// read parameters
			moduleId = this.getArguments().getLong("ARG_MODULE_ID");
			forumModule = appContext.forumManager.getForumModule(moduleId);

			// find views
			emptyView = (TextView) rootView.findViewById(R.id.empty);
			emptyView.setVisibility(View.GONE);
			if (appContext.themeManager.isDarkTheme()) {
				emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
			} else {
				emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
			}
			listView = (ListView) rootView.findViewById(R.id.list);
			listView.setVisibility(View.GONE);
			// add padding header with no action
			View Header = new View(getActivity());
			// The spacer is one action-bar height plus 2 dp tall, so the first row starts below an
			// overlaid action bar. Making it clickable stops taps on it from counting as item
			// clicks.
			Header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, this.getActionBarHeight() + DimensionUtils.dpToPx(appContext, 2)));
			Header.setMinimumHeight(getActionBarHeight());
			Header.setClickable(true);// set this to stop it from acting like
			// header when clicked
			listView.addHeaderView(Header);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
					openConversation(position);
				}
			});

			// listen for endless scroll
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					if (hasMore) {
						// A load is triggered when the last item, the footer included, becomes
						// visible. For example, with 21 items and 5 visible from index 16, 16 + 5
						// == 21, so page + 1 is fetched if the previous task has finished.
						if (visibleItemCount > 0 && totalItemCount > 0 && firstVisibleItem + visibleItemCount == totalItemCount) {
							if (!loading) {
								if (loadTask != null && loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
									loadTask = new LoadConversationsTask();
									loadTask.execute();
								}
							}
						}
					}
				}
			});

			// view footer
			if (hasMore) {
				LayoutInflater inflater = LayoutInflater.from(getActivity());
				footerView = inflater.inflate(R.layout.footer_loading, listView, false);
				listView.addFooterView(footerView, null, false);
			}

			// When the fragment instance is kept and only its view is rebuilt, a finished task
			// means data already exists. The existing adapter is reattached and the list or the
			// empty view is chosen from its count. A task still running sets the adapter itself in
			// onPostExecute.
			if (loadTask != null) {
				if (loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
					if (adapter != null) {
						if (adapter.getCount() > 0) {
							listView.setAdapter(adapter);
							listView.setVisibility(View.VISIBLE);
							emptyView.setVisibility(View.GONE);
						} else {
							listView.setAdapter(adapter);
							listView.setVisibility(View.GONE);
							emptyView.setVisibility(View.VISIBLE);
						}
					} else {
						listView.setAdapter(adapter);
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}
				}
			} else {
				// load conversations
				loadTask = new LoadConversationsTask();
				loadTask.execute();
			}

		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		this.setMenuVisibility(true); // <-- This tells the fragment that it
		// wants to show menu options.
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onStop() {
		super.onStop();

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception.
		try {
			// If the host activity does not implement the listener, attaching fails at once with a
			// clear message rather than failing later in openConversation.
			listener = (OnConversationSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnConversationSelectedListener");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Request code 8 matches the one used when starting the new-conversation screen. On that
		// result the list is emptied and reloaded from page 0 so the new conversation appears.
		if (requestCode == 8 && resultCode == Activity.RESULT_FIRST_USER) {
			if (adapter != null) {
				adapter.clear();
				adapter.notifyDataSetChanged();
				listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.GONE);
			}

			page = -1;
			loadTask = new LoadConversationsTask();
			loadTask.execute();

		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);

		try {
			MenuItem refreshMenu = menu.findItem(R.id.menu_refresh);
			MenuItem newConversationMenu = menu.findItem(R.id.menu_new_conversation);

			// When the action bar colour's contrast colour is white, icons are tinted white;
			// otherwise grey600.
			if (ColorUtils.parseContrastColor(appContext.themeManager.getThemeColors().ActionBarBgColor) == Color.WHITE) {
				refreshMenu.setIcon(R.drawable.refresh);
				MenuTinter.tint(appContext, refreshMenu, com.just.agentweb.R.color.white);
				newConversationMenu.setIcon(R.drawable.pencil_outline);
				MenuTinter.tint(appContext, newConversationMenu, com.just.agentweb.R.color.white);
			} else {
				refreshMenu.setIcon(R.drawable.refresh);
				MenuTinter.tint(appContext, refreshMenu, R.color.grey600);
				newConversationMenu.setIcon(R.drawable.pencil_outline);
				MenuTinter.tint(appContext, newConversationMenu, R.color.grey600);
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem refreshMenu = menu.findItem(R.id.menu_refresh);
		refreshMenu.setEnabled(true);

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {// Handle action bar
		// item clicks here.

		switch (item.getItemId()) {
			case R.id.menu_refresh:
				// A refresh is ignored while a load is running. Otherwise the adapter is cleared,
				// page is reset to -1, and the next task fetches page 0.
				if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
					if (adapter != null) {
						adapter.clear();
						adapter.notifyDataSetChanged();
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.GONE);
					}

					page = -1;
					loadTask = new LoadConversationsTask();
					loadTask.execute();

				}
				break;

			case R.id.menu_new_conversation:
				// Users who are not signed in are sent to the sign-in screen instead. That screen
				// is started from the application context, so no result comes back from it.
				if (!forumModule.isSignedIn()) {
					Intent intent = new Intent(appContext, ForumSignInActivity.class);
					intent.putExtra("ARG_MODULE_ID", moduleId);
					appContext.startActivity(intent);
				} else {
					Intent intent = new Intent(appContext, ForumNewConversationActivity.class);
					intent.putExtra("ARG_MODULE_ID", moduleId);
					getActivity().startActivityForResult(intent, 8);
				}
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Resolves actionBarSize from the activity's theme and returns it in pixels, or -1 if it does
	 * not resolve. The TypedArray is recycled after the value is read.
	 */
	public int getActionBarHeight() {
		TypedValue tv = new TypedValue();
		final int[] abSzAttr = { com.just.agentweb.R.attr.actionBarSize };
		// actionbar height with app theme
		TypedArray a = getActivity().obtainStyledAttributes(tv.data, abSzAttr);
		int actionBarHeight = a.getDimensionPixelSize(0, -1);
		a.recycle();
		return actionBarHeight;
	}

	public final void openConversation(int position) {
		// ListView positions include the spacer header at position 0, so tapping list position 3
		// opens adapter item 2. The conversation is stored in the shared forum state before the
		// listener is called.
		Conversation conversation = adapter.getItem(position - 1);
		appContext.forumState.selectedConversation = conversation;
		listener.onConversationSelected(moduleId, conversation.id);

	}

	public final void fadeOutProgress() {
		try {
			// The view is checked first because this can run from a task that finishes after the
			// view has been destroyed.
			if (this.getView() != null) {
				final ProgressBar progressBar = (ProgressBar) this.getView().findViewById(R.id.progress);
				Animation fadeOut = AnimationUtils.loadAnimation(this.getActivity(), R.anim.fade_out_fast);
				fadeOut.setAnimationListener(new FadeOutListener(progressBar));
				progressBar.startAnimation(fadeOut);
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	public class FadeOutListener implements Animation.AnimationListener {
		public ProgressBar progressBar;

		public FadeOutListener(ProgressBar bar) {
			progressBar = bar;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// The bar is hidden when the fade ends so it stays invisible afterwards instead of
			// reappearing at full opacity.
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	}

	public final void showProgress() {
		try {
			final ProgressBar progressBar = (ProgressBar) this.getView().findViewById(R.id.progress);
			progressBar.setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	public class LoadConversationsTask extends BackgroundTask<Void, Void, ForumRepository.TaskResult<ConversationPage>> {

		@Override
		public void onProgressUpdate(Void... values) {
		}

		@Override
		public void onPreExecute() {
			emptyView.setVisibility(View.GONE);
			showProgress();
			// A load from page 0 expects more pages again, with the footer back if a short page
			// removed it.
			if (page == -1 && !hasMore) {
				hasMore = true;
				if (footerView != null)
					listView.addFooterView(footerView, null, false);
			}
		}

		@Override
		public ForumRepository.TaskResult<ConversationPage> doInBackground(Void... params) {
			try {
				// Requests the page after the last one loaded: 0 on the first load, then 1, 2 and
				// so on. An exception is logged and becomes a null result, which onPostExecute
				// handles as a failure.
				int newPage = page + 1;
				return appContext.forumManager.getConversationPage(moduleId, newPage, pageSize);

			} catch (Exception ex) {
				ErrorLogger.log(ex);
				return null;
			}
		}

		@Override
		public void onPostExecute(ForumRepository.TaskResult<ConversationPage> result) {
			// If the fragment was detached while loading, its views are no longer usable, so the
			// result is dropped.
			if (!isAdded())
				return;

			if (result != null && result.success && result.data != null && result.data.conversations != null && result.data.conversations.size() >= 0) {
				page++;

				// The first successful page creates the adapter around the returned list, using
				// the card layout for the current theme. Later pages are appended to it, and it is
				// reattached if the list has lost it.
				if (adapter == null) {
					if (appContext.themeManager.isDarkTheme())
						adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_dark);
					else
						adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_light);

					listView.setAdapter(adapter);
				} else {
					adapter.addAll(result.data.conversations);
					if (listView.getAdapter() == null)
						listView.setAdapter(adapter);
				}

				// detect more
				if (result.data.conversations.size() < pageSize)
					hasMore = false;
				if (!hasMore)
					listView.removeFooterView(footerView);

				// update adapter if has, otherwise display empty
				if (adapter != null && adapter.getCount() != 0) {
					listView.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				} else {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}

				// After loading page 0, the list scrolls to the first row just below the spacer
				// header.
				if (page == 0)
					listView.setSelectionAfterHeaderView();

				loading = false;
				fadeOutProgress();
			} else {
				// On failure the empty view is shown only if nothing has been loaded yet, so pages
				// already on screen stay visible. The message shown is the server's error when one
				// is present, otherwise the standard error string.
				if (adapter == null || adapter.getCount() == 0) {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}

				String errorMessage = "";
				if (result != null && result.errorMessage != null && result.errorMessage.length() > 0)
					errorMessage = result.errorMessage;
				else
					errorMessage = getString(R.string.standard_error_message);
				Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
			}

			fadeOutProgress();
		}
	}

	/**
	 * Defines an interface that the container Activity must implement in order
	 * be notified of conversation selection.
	 */
	public interface OnConversationSelectedListener {
		/**
		 * Receives the module id from the arguments and the id of the conversation the user
		 * tapped.
		 */
		public void onConversationSelected(Long moduleId, String conversationId);
	}

}
