/*
 * Shows one level of a forum module's board tree as a list and lets the user drill down through
 * it. onActivityCreated reads the module and forum id, builds the list and starts a LoadForumTask,
 * which fetches boards when none are cached and fills forumItems on the UI thread. Tapping a row
 * either opens the board's link or calls navigateToForum, which pushes either a topic list or
 * another instance of this fragment into the parent fragment's frame, with a back-stack entry. The
 * refresh menu item and a swipe both clear the module and board caches and null moduleData.boards,
 * so the next task refetches. The options menu, search view, title and toolbar hiding on scroll
 * follow the theme and app settings.
 */
package app.forum.browse;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.defence.news.update.R;

import app.core.config.types.DisplayMode;
import app.core.data.forum.ForumBoard;
import app.core.data.forum.ForumModule;
import app.core.support.BackgroundTask;
import app.core.support.MenuTinter;
import app.helper.TitleFormatter;
import app.core.util.ColorUtils;
import app.core.util.DimensionUtils;
import app.core.util.ErrorLogger;

import java.util.ArrayList;
import java.util.List;

public class ForumBrowseFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, ObservableScrollViewCallbacks, SwipeRefreshLayout.OnRefreshListener
{
	/**
	 * Rows shown by the adapter; rebuilt in place by each finished load, with the selected forum
	 * first and then its direct children.
	 */
	public List<ForumBoard> forumItems;

	public ObservableListView listView;
	public TextView emptyView;
	public ApplicationContext app;
	public ForumAdapter adapter;
	public MultiSwipeRefreshLayout swipeRefresh;
	public final Handler handler =new Handler();
	public MenuItem searchItem =null;
	public SearchView searchView;
	public View headerView;

	public int selectedIndex;
	/**
	 * Id of the board whose children are listed; "-1" stands for the module's top level, and a
	 * load can replace it with the parent id found by the fallback scan.
	 */
	public String forumId ="-1";
	public com.appyet.data.Module module;
	public MainActivity mainActivity;
	/**
	 * Kept across reattachment so onActivityCreated can rebind a finished load instead of fetching
	 * again; the refresh paths test its status to avoid overlapping loads.
	 */
	public LoadForumTask loadTask;
	public ForumModule moduleData;
	public long moduleId;
	public ForumBoard selectedForum =null;

	public int getActionBarHeight()
	{
		TypedValue typedValue =new TypedValue();
		int[] actionBarSizeAttr =new int[]{R.attr.actionBarSize};

		// getDimensionPixelSize falls back to -1 when the attribute does not resolve. The
		// TypedArray is recycled right away because it comes from a shared pool.
		TypedArray a =getActivity().obtainStyledAttributes(typedValue.data, actionBarSizeAttr);
		int actionBarHeight =a.getDimensionPixelSize(0, -1);
		a.recycle();
		return actionBarHeight;
	}

	/**
	 * Chooses between topics and subforums for the tapped board. Example, while browsing forum
	 * "7": tapping "7" itself matches parentForumId and opens its topics; tapping "12", which has
	 * no children, also opens topics; tapping "13", which is the parentId of some board, pushes a
	 * new browse fragment for "13". Does nothing when the board id is not found.
	 */
	public void navigateToForum(Long moduleId, String forumId, String parentForumId)
	{
		// check if it has subforum
		boolean hasSubforum =false;

		ForumModule moduleData =app.forumManager.getForumModule(moduleId);
		ForumBoard forum =app.forumManager.getForumBoard(moduleId, forumId);
		if (forum !=null)
		{
			// A category is never treated as having subforums, so it always gets a new browse
			// level rather than a topic list.
			if (forum.isCategory)
			{
				hasSubforum =false;
			}
			else
			{
				for (ForumBoard f : moduleData.boards)
				{
					if (f.parentId.equals(forumId))
					{
						hasSubforum =true;
						break;
					}
				}
			}

			// a forum without subforums, or the forum being browsed itself, opens its topic list
			if ((!forum.isCategory && hasSubforum ==false) || TextUtils.equals(parentForumId, forumId))
			{
				ForumTopicFragment f =new ForumTopicFragment();
				Bundle arguments =new Bundle();
				arguments.putString("ARG_FORUM_ID", forumId);
				arguments.putLong("ARG_MODULE_ID", moduleId);
				arguments.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Browse);
				f.setArguments(arguments);

				// Uses the parent fragment's child manager, so this fragment must sit inside a
				// host that owns forum_browse_root_frame; addToBackStack lets Back return to this
				// level.
				FragmentTransaction ft =getParentFragment().getChildFragmentManager().beginTransaction();
				ft.replace(R.id.forum_browse_root_frame, f, "ForumTopicFragment");
				ft.addToBackStack("ForumTopicFragment");
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				ft.commit();
			}
			else
			{
				ForumBrowseFragment f =new ForumBrowseFragment();
				Bundle arguments =new Bundle();
				// These keys match the ones onActivityCreated reads; the topic fragment takes
				// differently named keys.
				arguments.putString("ForumId", forumId);
				arguments.putLong("ModuleId", moduleId);
				f.setArguments(arguments);

				FragmentTransaction ft =getParentFragment().getChildFragmentManager().beginTransaction();
				ft.replace(R.id.forum_browse_root_frame, f, "ForumBrowseFragment");
				ft.addToBackStack("ForumBrowseFragment");
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				ft.commit();
			}
		}
	}

	/**
	 * Binds each board to an icon and title row. As an inner class it reads the outer fragment's
	 * moduleData to decide on the dimmed colors.
	 */
	public class ForumAdapter extends ArrayAdapter<ForumBoard>
	{
		public int itemLayoutId;
		public ApplicationContext appContext;
		public LayoutInflater inflater;
		public List<ForumBoard> forums;

		public ForumAdapter(Context context, int resource, List<ForumBoard> objects, int itemLayoutId)
		{
			super(context, resource, objects);
			this.appContext =(ApplicationContext) context.getApplicationContext();
			this.forums =objects;
			this.itemLayoutId =itemLayoutId;
			this.inflater =(LayoutInflater) this.appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public class ViewHolder
		{
			public ImageView iconView;
			public TextView titleView;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder viewHolder;
			try
			{
				// a ViewHolder keeps references to children views to avoid unnecessary calls
				// to findViewById() on each row.
				if (convertView ==null)
				{
					convertView =inflater.inflate(this.itemLayoutId, null, false);

					// populate the view holder with the references of the views in every row.
					viewHolder =new ViewHolder();
					viewHolder.iconView =(ImageView)convertView.findViewById(R.id.icon);
					viewHolder.titleView =(TextView) convertView.findViewById(R.id.title);

					// cache the view holder in the tag of the view.
					convertView.setTag(viewHolder);
				}
				else
				{
					// if there's a view available to reuse, retrieve its cached view holder.
					viewHolder =(ViewHolder) convertView.getTag();
				}

				ForumBoard item =forums.get(position);
				viewHolder.titleView.setText(item.name);

				if (appContext.themeManager.isDarkTheme())
				{
					// In a restricted, login-enabled module, boards marked not accessible get the
					// footer color instead of the title color; the icon is tinted to match.
					if (moduleData.isRestricted() && moduleData.isLoginEnabled() && !item.accessible)
					{
						viewHolder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
						viewHolder.iconView.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_footer));
					} else
					{
						viewHolder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
						viewHolder.iconView.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_title));
					}


				} else
				{
					if (moduleData.isRestricted() && moduleData.isLoginEnabled() && !item.accessible)
					{
						viewHolder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
						viewHolder.iconView.setColorFilter(appContext.getResources().getColor(R.color.theme_light_footer));
					} else
					{
						viewHolder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
						viewHolder.iconView.setColorFilter(appContext.getResources().getColor(R.color.theme_light_title));
					}
				}
			}
			catch (Exception ex)
			{
				ErrorLogger.log(ex);
			}
			return convertView;
		}
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			// This makes sure that the container activity has implemented
			// the callback interface. If not, it throws an exception
			OnForumSelectedListener callback =(OnForumSelectedListener) activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement OnForumSelectedListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Without this the fragment's onCreateOptionsMenu would never be called.
		setHasOptionsMenu(true);
		mainActivity =(MainActivity) getActivity();
		app =(ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_browse_option_menu, menu);

		try
		{
			MenuItem menuRefresh =menu.findItem(R.id.menu_refresh);
			searchItem = menu.findItem(R.id.menu_search);

			if (app.settings.getSearchBarMode() == 1)
			{
				searchItem.setVisible(true);
			}

			// Searching is offered when the module is searchable or login is enabled, and only
			// then is the search view wired up.
			if (!moduleData.isSearchable() && !moduleData.isLoginEnabled())
			{
				searchItem.setVisible(false);
			}
			else
			{
				searchItem.setVisible(true);
				searchView = (SearchView) searchItem.getActionView();
				setupSearchView();
			}

			// set icon color based on action bar text color
			if (ColorUtils.parseContrastColor(app.themeManager.getThemeColors().ActionBarBgColor) ==Color.WHITE)
			{
				menuRefresh.setIcon(R.drawable.refresh);
				MenuTinter.tint(app, menuRefresh, R.color.white);
				searchItem.setIcon(R.drawable.magnify);
				MenuTinter.tint(app, searchItem, R.color.white);
			}
			else
			{
				menuRefresh.setIcon(R.drawable.refresh);
				MenuTinter.tint(app, menuRefresh, R.color.grey600);
				searchItem.setIcon(R.drawable.magnify);
				MenuTinter.tint(app, searchItem, R.color.grey600);
			}
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.forum_browse, null);
		return rootView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.menu_refresh)
		{
			// A new load starts only when none is running; the caches are cleared only then.
			if (loadTask ==null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED)
			{
				app.forumManager.clearModuleCache(moduleId);
				app.forumManager.clearBoardCache(moduleId);
				// Nulling the boards makes doInBackground's empty-boards check pass, so the task
				// refetches instead of reusing the cleared data.
				moduleData.boards =null;
				loadTask =new LoadForumTask();
				loadTask.execute();
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onPrepareOptionsMenu(final Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onResume()
	{
		super.onResume();
		try
		{
			setMenuVisibility(true);
			updateTitle();

			// The activity's search bar text only expands the menu's search item; it is shown when
			// search bar mode is 2.
			TextView searchBar = (TextView) getActivity().findViewById(R.id.app_bar_search);
			searchBar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					searchItem.expandActionView();
				}
			});

			if (app.settings.getSearchBarMode() == 2)
			{
				searchBar.setVisibility(View.VISIBLE);
			}
			else
			{
				searchBar.setVisibility(View.GONE);
			}
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		try
		{
			Bundle b =getArguments();
			// A missing "ForumId" key means the module's top level, so no board is selected and
			// the title shows the module name.
			moduleId =b.getLong("ModuleId");
			this.module = app.moduleManager.getModule(moduleId);
			this.moduleData =app.forumManager.getForumModule(moduleId);

			// init forum id and selected forum
			if (b.containsKey("ForumId"))
			{
				forumId =b.getString("ForumId");
				selectedForum =app.forumManager.getForumBoard(moduleId, forumId);
			}
			else
			{
				forumId = "-1";
				selectedForum =null;
			}

			final View fragmentView =getView();
			listView = (ObservableListView) fragmentView.findViewById(R.id.list);

			// ListView Header
			headerView = new View(getActivity());
			// The transparent header reserves room under the overlaid toolbar: the action bar
			// height plus 54 dp, so the first row starts below it.
			headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getActionBarHeight() + DimensionUtils.dpToPx(app, 54)));
			headerView.setMinimumHeight(getActionBarHeight());
			headerView.setClickable(true);
			listView.addHeaderView(headerView);

			// The list stays hidden until a load finishes, and then the list or the empty view is
			// chosen by the adapter's row count.
			listView.setVisibility(View.GONE);
			listView.setScrollViewCallbacks(this);

			emptyView =(TextView) fragmentView.findViewById(R.id.empty);
			emptyView.setVisibility(View.GONE);
			if (app.themeManager.isDarkTheme())
			{
				emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
			}
			else
			{
				emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
			}

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
					// the list header takes position 0
					selectedIndex = position - 1;
					openItem(position - 1);
				}
			});

			// A task that already exists comes from an earlier view of this same instance: a
			// finished one is rebound to its adapter, and an unfinished one binds the list itself
			// in onPostExecute.
			if (loadTask !=null)
			{
				if (loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED)
				{
					if (adapter !=null)
					{
						if (adapter.getCount() > 0)
						{
							listView.setAdapter(adapter);
							listView.setVisibility(View.VISIBLE);
							emptyView.setVisibility(View.GONE);
						}
						else
						{
							listView.setAdapter(adapter);
							listView.setVisibility(View.GONE);
							emptyView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						listView.setAdapter(adapter);
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}
				}
			}
			else
			{
				loadTask =new LoadForumTask();
				loadTask.execute();
			}

			setUserVisibleHint(true);
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Loads the module's boards off the UI thread and builds the rows for the current forumId on
	 * the UI thread.
	 */
	public class LoadForumTask extends BackgroundTask<Void, Void, Boolean>
	{
		@Override
		public void onPreExecute()
		{
			emptyView.setVisibility(View.GONE);
			showProgressBar();
		}

		@Override
		public Boolean doInBackground(Void... params)
		{
			try
			{
				// Fetches only when nothing is cached. The login and board fetch run only while
				// the module has no forumInfo; linked boards are loaded on every fetch.
				if (moduleData.boards ==null || moduleData.boards.size() ==0)
				{
					app.forumManager.loadModule(moduleId);

					if (moduleData.forumInfo ==null)
					{
						// log in first when no session exists
						if (!app.forumManager.hasSession())
						{
							String usr =app.accountManager.getUserName(moduleData);
							String pwd =app.accountManager.getPassword(moduleData);
							app.forumManager.login(usr, pwd);
						}

						app.forumManager.loadBoards(moduleId);
					}

					app.forumManager.loadLinkedBoards(moduleId);
				}
			}
			catch (Exception ex)
			{
				ErrorLogger.log(ex);
				// Any exception makes the result false, and onPostExecute then shows the empty
				// view and an error toast.
				return false;
			}

			return true;
		}

		@Override
		public void onPostExecute(Boolean success)
		{
			if (success !=null && success ==true)
			{
				try
				{
					if (forumItems ==null)
					{
						forumItems =new ArrayList<ForumBoard>();
					}
					else
					{
						forumItems.clear();
					}

					// add selected forum to it
					if (selectedForum !=null && !selectedForum.isCategory)
					{
						forumItems.add(selectedForum);
					}

					// add its subforum into it
					for (ForumBoard forum : moduleData.boards)
					{
						if (forum.parentId.equals(forumId))
						{
							forumItems.add(forum);
						}
					}

					// if no item, show the boards of the first parent that is not a board itself
					if (forumId.equals("-1") && moduleData.boards.size() >0 && forumItems.size() ==0)
					{
						for (ForumBoard forum1 : moduleData.boards)
						{

							boolean hasChild =false;

							for (ForumBoard forum2 : moduleData.boards)
							{
								if (forum1.parentId.equals(forum2.id))
								{
									hasChild =true;
									break;
								}
							}

							if (hasChild ==false)
							{
								forumId = forum1.parentId;
								for (ForumBoard forum : moduleData.boards)
								{
									if (forum.parentId.equals(forumId))
									{
										forumItems.add(forum);
									}
								}
								break;
							}

						}
					}


					// A new adapter is made on each load; it wraps forumItems directly rather than
					// a copy.
					adapter = new ForumAdapter(app, R.layout.forum_browse, forumItems, R.layout.forum_browse_item);

					listView.setAdapter(adapter);
					if (adapter !=null && adapter.getCount() !=0)
					{
						emptyView.setVisibility(View.GONE);
						listView.setVisibility(View.VISIBLE);

					} else
					{
						emptyView.setVisibility(View.VISIBLE);
						listView.setVisibility(View.GONE);
					}
				}
				catch (Exception ex)
				{
					emptyView.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
					Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				emptyView.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
				Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
			}

			// Runs on success and on failure, so the spinner always fades out.
			hideProgressBar();
		}

		@Override
		public void onProgressUpdate(Void... values)
		{

		}
	}

	@Override
	public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging)
	{

	}

	@Override
	public void onDownMotionEvent()
	{

	}

	@Override
	public void onUpOrCancelMotionEvent(ScrollState scrollState)
	{
		// Scrolling up hides the toolbar and scrolling down shows it; the overlay controller is
		// told only when the state actually changes.
		if (scrollState == ScrollState.UP)
		{
			if (mainActivity.isToolbarShown())
			{
				mainActivity.hideToolbar(null);
				app.overlayController.onToolbarHidden();
			}
		}
		else if (scrollState == ScrollState.DOWN)
		{
			if (!mainActivity.isToolbarShown())
			{
				mainActivity.showToolbar(null);
				app.overlayController.onToolbarShown();
			}
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		swipeRefresh = (MultiSwipeRefreshLayout)view.findViewById(R.id.swipe_container);
		swipeRefresh.setOnRefreshListener(this);
		swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
		// Both the list and the empty view count as swipe targets, so pull-to-refresh also works
		// when nothing is listed.
		swipeRefresh.setSwipeableChildren(R.id.list, R.id.empty);
		int progressBarStartMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
		int progressBarEndMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
		// The spinner is pushed below the toolbar, which is the action bar height plus 50 dp, plus
		// the configured margins.
		int actionBarSize = getActionBarHeight() + DimensionUtils.dpToPx(getContext(), 50);
		swipeRefresh.setProgressViewOffset(false, progressBarStartMargin + actionBarSize, progressBarEndMargin + actionBarSize);

		if (app.themeManager.isDarkTheme())
		{
			swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
		}
		else
		{
			swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_light));
		}
	}

	@Override
	public void onRefresh()
	{
		// The spinner is stopped after one second whatever the load does; the progress bar tracks
		// the real load.
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				swipeRefresh.setRefreshing(false);
			}
		}, 1000);

		try
		{
			// Unlike the menu refresh, a swipe starts a load only when an earlier task exists and
			// has finished. The cache is cleared only then.
			if (loadTask !=null && loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED)
			{
				app.forumManager.clearModuleCache(moduleId);
				app.forumManager.clearBoardCache(moduleId);
				moduleData.boards =null;
				loadTask =new LoadForumTask();
				loadTask.execute();
			}
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}

	@Override
	public boolean onClose()
	{
		// Returning false leaves the search view's default close handling in place.
		return false;
	}

	@Override
	public boolean onQueryTextChange(String query)
	{
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query)
	{

		// The query goes to the forum search screen together with this module's id. Returning true
		// tells the search view the submit was handled.
		Intent intent =new Intent(app, ForumSearchActivity.class);
		intent.putExtra("ARG_MODULE_ID", this.moduleId);
		intent.putExtra("ARG_SEARCH_QUERY", query);
		app.startActivity(intent);

		if (searchItem !=null && searchItem.isActionViewExpanded())
		{
			searchItem.collapseActionView();
		}
		return true;
	}

	public static interface OnForumSelectedListener
	{

	}

	public void updateTitle()
	{
		try
		{
			SpannableString s;
			// The title is the module name at the top level and the selected board's name below
			// it, colored to contrast with the action bar.
			if (selectedForum == null)
			{
				s = new SpannableString(TitleFormatter.format(app, module.getName()));
			}
			else
			{
				s = new SpannableString(TitleFormatter.format(app, selectedForum.name));
			}
			s.setSpan(new ForegroundColorSpan(ColorUtils.getContrastColor(Color.parseColor(app.themeManager.getThemeColors().ActionBarBgColor))), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(s);
		}
		catch (Exception ex)
		{
			// Exceptions without a message are dropped silently.
			if (ex.getMessage() != null)
			{
				ErrorLogger.log(ex);
			}
		}
	}

	public final void setupSearchView()
	{
		try
		{
			searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
			searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
			searchView.setIconifiedByDefault(true);

			// set search view hint text
			searchView.setQueryHint(getString(R.string.search));

			SearchManager manager = (SearchManager) app.getSystemService(Context.SEARCH_SERVICE);
			if (manager != null)
			{
				// Searchable metadata comes from the host activity's component.
				SearchableInfo info = manager.getSearchableInfo(getActivity().getComponentName());
				searchView.setSearchableInfo(info);
			}

			searchView.setOnQueryTextListener(this);
			searchView.setOnCloseListener(this);
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}

	public final void showProgressBar()
	{
		try
		{
			ProgressBar progress =(ProgressBar)getView().findViewById(R.id.progress);
			progress.setVisibility(View.VISIBLE);

		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}

	public final void hideProgressBar()
	{
		try
		{
			// The task can finish after the view is gone, so a missing view is skipped rather than
			// touched.
			if ((null != getView()))
			{
				ProgressBar progress =(ProgressBar)getView().findViewById(R.id.progress);
				Animation fadeOut =AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
				// The bar is set to GONE only when the fade ends, because an animation does not
				// change visibility by itself.
				fadeOut.setAnimationListener(new HideProgressListener(progress));
				progress.startAnimation(fadeOut);
			}
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}

	public class HideProgressListener implements Animation.AnimationListener
	{
		public ProgressBar progressBar;

		public HideProgressListener(ProgressBar progress)
		{
			progressBar =progress;
		}

		@Override
		public void onAnimationStart(Animation animation)
		{

		}

		@Override
		public void onAnimationRepeat(Animation animation)
		{

		}

		@Override
		public void onAnimationEnd(Animation animation)
		{
			progressBar.setVisibility(View.GONE);

		}
	}

	public final void openItem(int position)
	{
		// Takes the adapter index, which is the list position minus the header.
		ForumBoard forum =adapter.getItem(position);

		try
		{
			// check web link
			if (forum.url !=null && forum.url.length() >0 && URLUtil.isValidUrl(forum.url))
			{
				app.openUrl(forum.url);
			}
			// check if it has subforum, if not, goto topiclist
			else
			{
				// Passing the current forumId as the parent lets navigateToForum tell a tap on the
				// selected board itself from a tap on a child.
				navigateToForum(moduleId, forum.id, forumId);
			}
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}
}
