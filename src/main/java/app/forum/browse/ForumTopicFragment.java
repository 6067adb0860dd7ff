/*
 * Shows a paged list of forum topics for one forum module, in a display mode read from the
 * arguments: a board's topics, subscriptions, unread, latest, participated, started-by, replied-by
 * or search results. LoadTopicsTask fetches the next page in the background and appends it to
 * TopicListAdapter, which draws topic rows and, in subscribed mode, forum rows above them.
 * Scrolling to the end, pull-to-refresh, the refresh menu item and a new-topic result all start
 * that same task. The fragment and the task share the page, hasMore and loading fields, and a
 * reload resets page to -1 before the task starts. Clicks pass topics to the host activity through
 * OnTopicSelectedListener and open boards in the parent fragment's child fragment manager.
 * Scrolling up hides the floating action button and, under MainActivity, the toolbar, and
 * scrolling down shows them again.
 */
package app.forum.browse;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.defence.news.update.R;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;

import app.core.config.types.DisplayMode;
import app.core.config.types.PageType;
import app.core.data.forum.ForumBoard;
import app.core.data.forum.ForumItem;
import app.core.data.forum.ForumModule;
import app.core.data.forum.TopicRecord;
import app.core.service.ForumRepository;
import app.core.support.BackgroundTask;
import app.core.support.ColorHelper;
import app.core.support.MenuTinter;
import app.core.util.ColorUtils;
import app.core.util.DateUtils;
import app.core.util.DimensionUtils;
import app.core.util.ErrorLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * The implemented interfaces route search-box events, pull-to-refresh and the observable list's
 * touch callbacks to this fragment, which registers itself for each in setupSearchView,
 * onViewCreated and onActivityCreated.
 */
public class ForumTopicFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks
{
    public ApplicationContext appContext;
    /**
     * Module key read from ARG_MODULE_ID, passed to every forumManager call and to the screens
     * this fragment starts.
     */
    public long moduleId;
    public ObservableListView listView;
    public TextView emptyView;
    public View footerView;
    public TopicListAdapter adapter;
    public MainActivity mainActivity;
    /**
     * Number of topics asked for per request. A returned page smaller than this ends paging.
     */
    public int pageSize;
    /**
     * Index of the last page loaded successfully. -1 means nothing is loaded yet, so the next
     * request is for page 0.
     */
    public int page;
    /**
     * hasMore is cleared once a page comes back short, or for modes without paging. A reload from
     * page 0 sets it again.
     */
    public boolean hasMore;
    /**
     * Set while a load is running, so the scroll listener does not start a second one.
     */
    public boolean loading;
    /**
     * The current or last load. A null value in onActivityCreated means this fragment has never
     * loaded. A FINISHED status lets refresh and scroll start a new load.
     */
    public LoadTopicsTask loadTask;
    /**
     * Posts the delayed stop of the pull-to-refresh spinner on the thread that creates the
     * fragment.
     */
    public final Handler handler = new Handler();
    /**
     * Module object looked up once in onActivityCreated. Its sign-in state and memberList and
     * sessionInfo fields are checked by the menus, the adapter and the load task.
     */
    public ForumModule forum;
    public String forumId;
    /**
     * The host activity, cast in onAttach, which receives selected topics.
     */
    public OnTopicSelectedListener listener;
    public String searchQuery;
    public MenuItem searchMenuItem = null;
    public SearchView searchView;
    public String userName;
    public String userId;
    /**
     * Chooses which forumManager query doInBackground runs. A value that matches no branch leaves
     * topics null, so the empty view is shown.
     */
    public DisplayMode displayMode;
    /**
     * 1 when a spacer header row sits above the items, else 0. Subtract it from a list position to
     * get an adapter index, and add it to go back.
     */
    public int headerCount;
    public MultiSwipeRefreshLayout swipeRefresh;
    public FloatingActionButton fab;
    /**
     * Set in onCreateOptionsMenu to true only in Browse mode. Read by onActivityCreated and by the
     * scroll callbacks, which show or hide the button only when it is set.
     */
    public boolean showFab = false;
    /**
     * Blank clickable row added as the list's first header, sized to clear the action bar.
     */
    public View headerView;

    /**
     * Implemented by the host activity. It receives the module, the topic id and the topic's forum
     * id when a topic row is tapped.
     */
    public interface OnTopicSelectedListener
    {
        public void onTopicSelected(Long moduleId, String topic, String forumId);
    }

    /**
     * page starts at -1, so the first load requests page 0. hasMore starts true, so
     * onActivityCreated adds the loading footer.
     */
    public ForumTopicFragment()
    {
        this.hasMore = true;
        this.loading = false;
        this.page = -1;
        this.pageSize = 20;
    }

    /**
     * Reads the theme's actionBarSize attribute from the hosting activity and returns it in
     * pixels, or -1 when the attribute has no value. The spacer header and the refresh spinner
     * offset both use it.
     */
    public int getActionBarHeight()
    {
        final TypedValue tv = new TypedValue();
        final int[] attr = new int[] { com.just.agentweb.R.attr.actionBarSize };
        final TypedArray a = this.getActivity().obtainStyledAttributes(tv.data, attr);
        final int actionBarHeight = a.getDimensionPixelSize(0, -1);
        a.recycle();
        return actionBarHeight;
    }

    /**
     * Maps a list position, counting headers, to the row view now on screen. Returns null when
     * that row is scrolled out of view or when the lookup throws.
     */
    public final View getListItemView(final int position)
    {
        try
        {
            if (position >= this.listView.getFirstVisiblePosition() && position <= this.listView.getLastVisiblePosition())
            {
                // Child views are numbered from the first visible row. Example: first visible 10
                // and position 12 gives child index 2.
                final View view = this.listView.getChildAt(position - this.listView.getFirstVisiblePosition());
                return view;
            }
            return null;
        } catch (Exception ex)
        {
            ErrorLogger.log(ex);
            return null;
        }
    }

    /**
     * Fades the progress bar out; HideProgressListener sets it to GONE when the fade ends.
     * Nothing happens once the fragment has no view.
     */
    public final void hideLoadingAnimated()// For Hide progress
    {
        try
        {
            if (this.getView() != null)
            {
                final ProgressBar progressBar = (ProgressBar) this.getView().findViewById(R.id.progress);
                final Animation fadeAnimation = AnimationUtils.loadAnimation(this.getActivity(), R.anim.fade_out_fast);
                fadeAnimation.setAnimationListener(new HideProgressListener(progressBar));
                progressBar.startAnimation(fadeAnimation);
            }
        } catch (Exception ex)
        {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Opens forumId of module moduleId in the parent fragment's child fragment manager, either
     * as another topic list or as a forum browser. Needs a parent fragment. An unknown board
     * returns without doing anything.
     */
    public void openForum(final Long moduleId, final String forumId, final String lastForumId)
    {
        try
        {
            // The module is needed below to scan its boards for children of forumId. The board
            // lookup decides whether anything opens at all.
            final ForumModule forum = this.appContext.forumManager.getForumModule(moduleId);
            final ForumBoard board = this.appContext.forumManager.getForumBoard(moduleId, forumId);
            if (board == null)
            {
                return;
            }
            // hasSubforum is set only for a board (not a category) that is the parent of one of
            // the module's boards. Together with the test below, a board without sub-boards gets
            // a topic list in Browse mode. Any other board gets ForumBrowseFragment unless the
            // lastForumId test holds.
            boolean hasSubforum = false;
            if (!board.isCategory)
            {
                for (final ForumBoard childForum : forum.boards)
                {
                    if (childForum.parentId.equals(forumId))
                    {
                        hasSubforum = true;
                        break;
                    }
                }
            }
            // Show the topic list for this forum, otherwise open the forum browser
            if (!board.isCategory && !hasSubforum || lastForumId == forumId)
            {
                final Fragment fragment = new ForumTopicFragment();
                final Bundle args = new Bundle();
                // These keys are the ones onActivityCreated reads. The Browse mode makes the new
                // fragment page through this board's topics.
                args.putString("ARG_FORUM_ID", forumId);
                args.putLong("ARG_MODULE_ID", moduleId);
                args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Browse);
                fragment.setArguments(args);
                // The replacement goes into the parent fragment's container and onto its back
                // stack, so Back returns here. With no parent fragment the call throws, and the
                // catch below logs it.
                final FragmentTransaction fragmentTransaction = this.getParentFragment().getChildFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.forum_topic_root_frame, fragment, "ForumTopicFragment");
                fragmentTransaction.addToBackStack("ForumTopicFragment");
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                fragmentTransaction.commit();
            }
            else
            {
                final Fragment fragment = new ForumBrowseFragment();
                final Bundle args = new Bundle();
                // ForumBrowseFragment reads different argument keys from this fragment's ARG_
                // keys.
                args.putString("ForumId", forumId);
                args.putLong("ModuleId", moduleId);
                fragment.setArguments(args);
                final FragmentTransaction fragmentTransaction = this.getParentFragment().getChildFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
                fragmentTransaction.addToBackStack("ForumBrowseFragment");
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                fragmentTransaction.commit();
            }
        } catch (Exception ex)
        {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Position is already an adapter index. "-1" is passed as the last forum id, so only the board
     * and child-board tests in openForum choose the screen.
     */
    public final void onForumItemClick(final int position)
    {
        try
        {
            final ForumItem item = this.adapter.getItem(position);
            this.openForum(this.moduleId, item.id, "-1");
        } catch (Exception ex)
        {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Non-topic rows and a missing item are ignored.
     */
    public final void onTopicItemClick(final int position)
    {
        try
        {
            final ForumItem topicItem = this.adapter.getItem(position);
            if (topicItem == null)
            {
                return;
            }
            if (topicItem.type != ForumItem.ItemType.Topic)
            {
                return;
            }
            // The tapped item is stored in shared forum state before the listener runs, so the
            // screen that opens can read the topic's details from there.
            this.appContext.forumState.selectedItem = topicItem;
            this.listener.onTopicSelected(this.moduleId, topicItem.id, topicItem.forumId);
        } catch (Exception ex)
        {
            ErrorLogger.log(ex);
        }
    }

    /**
     * The query is aligned to the view's start and follows the locale's reading direction.
     * The searchable info comes from the host activity and is skipped when the service is missing.
     */
    public final void setupSearchView()
    {
        try
        {
            this.searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            this.searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            this.searchView.setIconifiedByDefault(true);
            this.searchView.setQueryHint(this.getString(R.string.search));
            final SearchManager searchManager = (SearchManager) this.appContext.getSystemService(Context.SEARCH_SERVICE);
            if (searchManager != null)
            {
                final SearchableInfo info = searchManager.getSearchableInfo(this.getActivity().getComponentName());
                this.searchView.setSearchableInfo(info);
            }
            this.searchView.setOnQueryTextListener(this);
            this.searchView.setOnCloseListener(this);
        } catch (Exception ex)
        {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Position is an adapter index. Only topic rows can be shared.
     */
    public final void shareTopic(final int position)
    {
        try
        {
            final ForumItem topicItem = this.adapter.getItem(position);
            if (topicItem == null)
            {
                return;
            }
            if (topicItem.type != ForumItem.ItemType.Topic)
            {
                return;
            }
            // The share link is built from the module and the topic's forum id, title, id and
            // announcement flag.
            final String url = ForumRepository.getShareUrl(this.forum, topicItem.forumId, topicItem.title, topicItem.id, topicItem.announcement);
            final Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, topicItem.title);
            // The body is the title, a blank line, then the link. The same title is used as the
            // subject for apps that support one.
            sendIntent.putExtra(Intent.EXTRA_TEXT, topicItem.title + "\n\n" + url);
            sendIntent.setType("text/plain");
            // A chooser is always shown, so the user picks the target app each time.
            this.startActivity(Intent.createChooser(sendIntent, this.getString(R.string.share)));
        }
        catch (Exception ex3)
        {
            ErrorLogger.log(ex3);
        }
        catch (Error error)
        {
            ErrorLogger.log(error);
        }
    }

    /**
     * Makes the centre spinner visible. Called when a load starts on an empty list and when a
     * subscription toggle starts. With no view the lookup throws and is only logged.
     */
    public final void showProgressBar()// For Progress
    {
        try
        {
            final ProgressBar progressBar = (ProgressBar)this.getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex)
        {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Takes a list position that counts the header. The adapter item comes from position minus
     * headerCount, and the on-screen row from the raw position. Example: headerCount 1 and
     * position 3 read adapter item 2 and list row 3.
     */
    public final void toggleSubscribe(final int position)
    {
        try
        {
            final ForumItem item = this.adapter.getItem(position - this.headerCount);
            // The row's subscribe icon is flipped before the request is sent, from the current
            // flag: subscribed hides it, not subscribed shows it. If that row is off screen
            // getListItemView returns null, the call throws, and the catch below logs it.
            if (item.subscribed)
            {
                ((ImageView)this.getListItemView(position).findViewById(R.id.subscribe_icon)).setVisibility(View.GONE);
            }
            else
            {
                ((ImageView)this.getListItemView(position).findViewById(R.id.subscribe_icon)).setVisibility(View.VISIBLE);
            }
            // The task gets the adapter index. It flips the item's flag itself and calls the
            // server.
            new ToggleSubscribeTask(position - this.headerCount).execute();
        }
        catch (Exception ex3)
        {
            ErrorLogger.log(ex3);
        }
        catch (Error error)
        {
            ErrorLogger.log(error);
        }
    }

    /**
     * Returning false lets the search view run its default close handling.
     */
    @Override
    public boolean onClose()
    {
        return false;
    }

    /**
     * No live filtering. False leaves typing to the search view's default handling.
     */
    @Override
    public boolean onQueryTextChange(final String newText)
    {
        return false;
    }

    /**
     * A submitted query opens the search screen for this module instead of filtering this list.
     */
    @Override
    public boolean onQueryTextSubmit(final String query)
    {
        final Intent searchIntent = new Intent(this.appContext, ForumSearchActivity.class);
        searchIntent.putExtra("ARG_MODULE_ID", this.moduleId);
        searchIntent.putExtra("ARG_SEARCH_QUERY", query);
        this.appContext.startActivity(searchIntent);
        if (this.searchMenuItem != null && this.searchMenuItem.isActionViewExpanded())
        {
            this.searchMenuItem.collapseActionView();
        }
        // True tells the search view the query was handled, so it does not launch its own search
        // intent.
        return true;
    }

    /**
     * Pull-to-refresh. The spinner is always stopped after one second, whether or not a load
     * started.
     */
    @Override
    public void onRefresh()
    {
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ForumTopicFragment.this.swipeRefresh.setRefreshing(false);
            }
        }, 1000L);
        // A refresh while a load is running does nothing, so two tasks never advance page
        // together.
        if (this.loadTask == null || this.loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED)
        {
            if (this.displayMode == DisplayMode.Subscribed)
            {
                // In Subscribed mode the cached subscription data for the module is reset first,
                // so the reload fetches it fresh.
                this.appContext.forumManager.resetSubscriptions(this.moduleId);
            }
            // Clearing the adapter and hiding both views removes the old rows before the reload.
            // The progress bar then shows, because the adapter is empty when onPreExecute runs.
            if (this.adapter != null)
            {
                this.adapter.clear();
                this.adapter.notifyDataSetChanged();
                this.listView.setVisibility(View.GONE);
                this.emptyView.setVisibility(View.GONE);
            }
            // Back to -1 so the new task requests page 0. On page 0 it also fetches stickies,
            // announcements or subscribed forums as the mode requires.
            this.page = -1;
            this.loadTask = new LoadTopicsTask();
            this.loadTask.execute();
        }
    }

    /**
     * Reads the arguments, builds the list, header, footer and button, and wires their listeners.
     * Then it either starts the first load or reattaches an adapter kept from an earlier view.
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        try
        {
            // ARG_FORUM_ID is optional and only read when present. Modes other than Browse do not
            // use it for loading.
            final Bundle b = this.getArguments();
            this.moduleId = b.getLong("ARG_MODULE_ID");
            this.userName = b.getString("ARG_USER_NAME");
            this.userId = b.getString("ARG_USER_ID");
            this.searchQuery = b.getString("ARG_SEARCH_QUERY");
            // Marks this module as current in the module manager before anything else reads the
            // module.
            this.appContext.moduleManager.setCurrentModule(this.moduleId);
            this.forum = this.appContext.forumManager.getForumModule(this.moduleId);
            this.displayMode = (DisplayMode)b.getSerializable("ARG_DISPLAY_MODE");
            if (b.containsKey("ARG_FORUM_ID"))
            {
                this.forumId = b.getString("ARG_FORUM_ID");
            }
            final View view = this.getView();
            this.emptyView = (TextView)view.findViewById(R.id.empty);
            this.listView = (ObservableListView) view.findViewById(R.id.list);
            this.headerCount = 0;
            // Only these two hosts overlay the action bar on the list, so only they get the spacer
            // header and headerCount 1.
            if (this.getActivity() instanceof ForumSearchActivity || this.getActivity() instanceof MainActivity)
            {
                // Spacer header below the overlaid action bar
                this.headerCount = 1;
                int extraHeight = 0;
                if (this.getActivity() instanceof MainActivity)
                {
                    extraHeight = 50;
                }
                this.headerView = new View(this.getActivity());
                // Header height is action bar height plus dp(extra + 4). Example: under
                // MainActivity with a 112 px action bar at density 2, it is 112 + dpToPx(54) = 112
                // + 108 = 220 px.
                this.headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, this.getActionBarHeight() + DimensionUtils.dpToPx(this.appContext, extraHeight + 4)));
                // The minimum height keeps the header at least as tall as the action bar.
                this.headerView.setMinimumHeight(this.getActionBarHeight());
                this.headerView.setClickable(true);
                this.listView.addHeaderView(this.headerView);
            }
            // Sends touch-up and cancel events to onUpOrCancelMotionEvent, which hides or shows
            // the button and the toolbar.
            this.listView.setScrollViewCallbacks(this);
            this.fab = (FloatingActionButton)view.findViewById(R.id.float_action_button);
            try
            {
                // The button colors come from the theme's hex string. The pressed color is the
                // same color with its brightness changed by 0.2. If the string does not parse, the
                // error is logged and the button keeps its default colors.
                this.fab.setColorNormal(Color.parseColor(this.appContext.themeManager.getThemeColors().FloatActionButtonBgColor));
                this.fab.setColorPressed(ColorHelper.adjustBrightness(Color.parseColor(this.appContext.themeManager.getThemeColors().FloatActionButtonBgColor), 0.2));
            }
            catch (Exception ex2)
            {
                ErrorLogger.log(ex2);
            }
            // showFab is still false here unless the options menu was already built, so the button
            // usually starts hidden. onCreateOptionsMenu then shows it in Browse mode.
            if (this.showFab)
            {
                this.fab.setVisibility(View.VISIBLE);
                this.fab.show(false);
            }
            else
            {
                this.fab.setVisibility(View.GONE);
                this.fab.hide(false);
            }
            // Same flow as the new-thread menu item. A guest is sent to sign in. A signed-in user
            // opens the new-topic screen with request code 4, and onActivityResult handles that
            // code.
            this.fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (!ForumTopicFragment.this.forum.isSignedIn())
                    {
                        final Intent intent = new Intent(ForumTopicFragment.this.appContext, ForumSignInActivity.class);
                        intent.putExtra("ARG_MODULE_ID", ForumTopicFragment.this.moduleId);
                        ForumTopicFragment.this.appContext.startActivity(intent);
                    }
                    else
                    {
                        final Intent intent = new Intent(ForumTopicFragment.this.appContext, ForumNewTopicActivity.class);
                        intent.putExtra("ARG_MODULE_ID", ForumTopicFragment.this.moduleId);
                        intent.putExtra("ARG_FORUM_ID", ForumTopicFragment.this.forumId);
                        ForumTopicFragment.this.startActivityForResult(intent, 4);
                    }
                }
            });
            // Both views stay hidden until the first load decides between list and empty text.
            this.listView.setVisibility(View.GONE);
            this.emptyView.setVisibility(View.GONE);
            // Long-pressing a row opens the menu built in onCreateContextMenu.
            this.registerForContextMenu(this.listView);
            if (this.appContext.themeManager.isDarkTheme())
            {
                this.emptyView.setTextColor(this.getResources().getColor(R.color.main_text_dark));
            }
            else
            {
                this.emptyView.setTextColor(this.getResources().getColor(R.color.main_text_light));
            }
            // The item comes from the list, which counts headers. The position passed on is
            // reduced by headerCount so the handlers can index the adapter.
            this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                    final ForumItem item = (ForumItem)parent.getItemAtPosition(position);
                    if (item.type == ForumItem.ItemType.Forum)
                    {
                        ForumTopicFragment.this.onForumItemClick(position - ForumTopicFragment.this.headerCount);
                    }
                    else
                    {
                        ForumTopicFragment.this.onTopicItemClick(position - ForumTopicFragment.this.headerCount);
                    }
                }
            });
            // Infinite scroll: the next page is requested when the last row, the footer included,
            // comes into view.
            this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
                    // Example with a header, 20 items and a footer, so totalItemCount is 22: first
                    // visible 16 plus 6 visible equals 22, so page 1 is requested. This happens
                    // only after a first load exists and has finished, and only while more pages
                    // are expected.
                    if (ForumTopicFragment.this.hasMore && visibleItemCount > 0 && totalItemCount > 0 && firstVisibleItem + visibleItemCount == totalItemCount && !ForumTopicFragment.this.loading && ForumTopicFragment.this.loadTask != null && ForumTopicFragment.this.loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED)
                    {
                        ForumTopicFragment.this.loadTask = new LoadTopicsTask();
                        ForumTopicFragment.this.loadTask.execute();
                    }
                }

                @Override
                public void onScrollStateChanged(final AbsListView view, final int scrollState) {
                }
            });
            // The footer spinner is added only while more pages are expected. Later,
            // LoadTopicsTask removes it on a short page and adds it back on a reload from page 0.
            if (this.hasMore)
            {
                this.footerView = LayoutInflater.from(this.getActivity()).inflate(R.layout.footer_loading, this.listView, false);
                this.listView.addFooterView(this.footerView, null, false);
            }
            // A finished task means the view was recreated, for example on return from the back
            // stack. The kept adapter is reattached instead of loading again. If the task is still
            // running, its onPostExecute attaches the adapter itself.
            if (this.loadTask != null)
            {
                if (this.loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED)
                {
                    if (this.adapter != null)
                    {
                        if (this.adapter.getCount() > 0)
                        {
                            // With rows the list is shown. With none, the adapter is still set so
                            // later pages can use it, and the empty text is shown instead.
                            this.listView.setAdapter(this.adapter);
                            this.listView.setVisibility(View.VISIBLE);
                            this.emptyView.setVisibility(View.GONE);
                        }
                        else
                        {
                            this.listView.setAdapter(this.adapter);
                            this.listView.setVisibility(View.GONE);
                            this.emptyView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        this.listView.setAdapter(this.adapter);
                        this.listView.setVisibility(View.GONE);
                        this.emptyView.setVisibility(View.VISIBLE);
                    }
                }
            }
            else
            {
                // First creation: start loading page 0.
                this.loadTask = new LoadTopicsTask();
                this.loadTask.execute();
            }
        } catch (Exception ex)
        {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 4 is the new-topic screen opened from here. Only RESULT_FIRST_USER, not
        // RESULT_OK, reloads from page 0.
        if (requestCode == 4 && resultCode == Activity.RESULT_FIRST_USER)
        {
            // Same reset as a refresh, so the new topic shows up when page 0 is fetched again.
            if (this.adapter != null)
            {
                this.adapter.clear();
                this.adapter.notifyDataSetChanged();
                this.listView.setVisibility(View.GONE);
                this.emptyView.setVisibility(View.GONE);
            }
            this.page = -1;
            this.loadTask = new LoadTopicsTask();
            this.loadTask.execute();
        }
    }

    /**
     * Runs before onCreate. The host activity must implement OnTopicSelectedListener.
     */
    @Override
    public void onAttach(final Activity activity)
    {
        super.onAttach(activity);
        try
        {
            this.listener = (OnTopicSelectedListener) activity;
        } catch (ClassCastException e)
        {
            // The failed cast is thrown again with a message naming the activity. The fragment
            // cannot work without a listener.
            throw new ClassCastException(activity.toString() + " must implement OnTopicSelectedListener");
        }
    }

    /**
     * Context menu picks are sent to every fragment, so only the one visible to the user handles
     * them.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        if (!this.getUserVisibleHint())
        {
            return false;
        }
        // menuInfo.position counts the header row.
        final AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        try
        {
            if (item.getItemId() == R.id.menu_toggle_subscribe)
            {
                // toggleSubscribe takes the raw list position because it needs the on-screen row
                // as well as the adapter item.
                this.toggleSubscribe(menuInfo.position);
                return true;
            }
            if (item.getItemId() == R.id.menu_share)
            {
                // shareTopic takes an adapter index, so the header count is subtracted here.
                this.shareTopic(menuInfo.position - this.headerCount);
                return true;
            }
            if (item.getItemId() == R.id.menu_jump_to_original_post)
            {
                return true;
            }
            if (item.getItemId() == R.id.menu_jump_to_first_unread)
            {
                return true;
            }
            if (item.getItemId() == R.id.menu_jump_to_most_recent)
            {
                return true;
            }
        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Makes this fragment contribute to the options menu and caches the shared application object.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
        if (this.getActivity() instanceof MainActivity)
        {
            // mainActivity stays null under any other host, and the toolbar hiding in
            // onUpOrCancelMotionEvent is then skipped.
            this.mainActivity = (MainActivity)this.getActivity();
        }
        // The application object must be an ApplicationContext. All managers and settings used
        // here come from it.
        this.appContext = (ApplicationContext)this.getActivity().getApplicationContext();
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        try
        {
            final AdapterView.AdapterContextMenuInfo contextInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
            // The pressed row's title, if any, becomes the menu header. The position is reduced by
            // headerCount to index the adapter.
            final ForumItem item = this.adapter.getItem(contextInfo.position - this.headerCount);
            if (item.title != null)
            {
                menu.setHeaderTitle(item.title);
            }
            this.getActivity().getMenuInflater().inflate(R.menu.forum_topic_context_menu, menu);
            final MenuItem menuItem = menu.findItem(R.id.menu_toggle_subscribe);
            // Subscribing needs a session, so a guest does not see the toggle.
            if (!this.forum.isSignedIn())
            {
                menuItem.setVisible(false);
            }
        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater menuInflater)
    {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.forum_topic_option_menu, menu);
        try
        {
            // The final visibility comes from the sign-in and host checks below.
            this.searchMenuItem = menu.findItem(R.id.menu_search);
            if (this.appContext.settings.getSearchBarMode() == 1)
            {
                this.searchMenuItem.setVisible(true);
            }
            // Search is offered when the user is signed in or guests may search. It is only shown
            // and set up under MainActivity.
            if (!this.forum.isSignedIn() && !this.forum.canGuestSearch())
            {
                this.searchMenuItem.setVisible(false);
            }
            else
            {
                this.searchMenuItem.setVisible(true);
                if (this.getActivity() instanceof MainActivity)
                {
                    this.searchView = (SearchView)this.searchMenuItem.getActionView();
                    this.setupSearchView();
                    this.searchMenuItem.setVisible(true);
                }
                else
                {
                    this.searchMenuItem.setVisible(false);
                }
            }
            final MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);
            final MenuItem newTopicMenuItem = menu.findItem(R.id.menu_new_thread);
            // Posting a new thread makes sense only while browsing a board, so the menu item and
            // the floating button follow the Browse mode.
            newTopicMenuItem.setVisible(this.displayMode == DisplayMode.Browse);
            // Uses the button found in onActivityCreated and records the flag the scroll callbacks
            // read.
            this.showFab = (this.displayMode == DisplayMode.Browse);
            if (this.showFab)
            {
                this.fab.show(false);
            }
            else
            {
                this.fab.hide(false);
            }
            // A white contrast color gets white icons, and any other gets grey600.
            if (ColorUtils.parseContrastColor(this.appContext.themeManager.getThemeColors().ActionBarBgColor) == Color.WHITE)
            {
                refreshMenuItem.setIcon(R.drawable.refresh);
                MenuTinter.tint(this.appContext, refreshMenuItem, com.just.agentweb.R.color.white);
                newTopicMenuItem.setIcon(R.drawable.pencil_outline);
                MenuTinter.tint(this.appContext, newTopicMenuItem, com.just.agentweb.R.color.white);
                this.searchMenuItem.setIcon(R.drawable.magnify);
                MenuTinter.tint(this.appContext, this.searchMenuItem, com.just.agentweb.R.color.white);
            }
            else
            {
                refreshMenuItem.setIcon(R.drawable.refresh);
                MenuTinter.tint(this.appContext, refreshMenuItem, R.color.grey600);
                newTopicMenuItem.setIcon(R.drawable.pencil_outline);
                MenuTinter.tint(this.appContext, newTopicMenuItem, R.color.grey600);
                this.searchMenuItem.setIcon(R.drawable.magnify);
                MenuTinter.tint(this.appContext, this.searchMenuItem, R.color.grey600);
            }
            // Subscription toggling is never offered from the options menu. It stays in the row
            // context menu.
            menu.findItem(R.id.menu_toggle_subscribe).setVisible(false);
        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        // Inflated with no parent, so the layout root's own layout_ attributes are not applied
        // against the container.
        return inflater.inflate(R.layout.forum_topic_card, null);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Only up and cancel events matter here. Down events and scroll offsets are ignored.
     */
    @Override
    public void onDownMotionEvent()
    {
    }

    /**
     * Handles refresh and new-thread. Every item is still passed to the base class, and its result
     * is returned.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        final int id = item.getItemId();
        if (id != R.id.menu_new_thread)
        {
            if (id == R.id.menu_refresh)
            {
                // Same guarded reset-and-reload as onRefresh, without the spinner timeout.
                if (this.loadTask == null || this.loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED)
                {
                    if (this.displayMode == DisplayMode.Subscribed)
                    {
                        this.appContext.forumManager.resetSubscriptions(this.moduleId);
                    }
                    if (this.adapter != null)
                    {
                        this.adapter.clear();
                        this.adapter.notifyDataSetChanged();
                        this.listView.setVisibility(View.GONE);
                        this.emptyView.setVisibility(View.GONE);
                    }
                    this.page = -1;
                    this.loadTask = new LoadTopicsTask();
                    this.loadTask.execute();
                }
            }
        }
        else if (!this.forum.isSignedIn())
        {
            // A guest must sign in before posting. The sign-in screen opens from the application
            // context and returns no result here.
            final Intent intent = new Intent(this.appContext, ForumSignInActivity.class);
            intent.putExtra("ARG_MODULE_ID", this.moduleId);
            this.appContext.startActivity(intent);
        }
        else
        {
            // Request code 4 matches the check in onActivityResult, which reloads the list after a
            // new topic.
            final Intent intent = new Intent(this.appContext, ForumNewTopicActivity.class);
            intent.putExtra("ARG_MODULE_ID", this.moduleId);
            intent.putExtra("ARG_FORUM_ID", this.forumId);
            this.startActivityForResult(intent, 4);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu)
    {
        // Refresh is enabled again each time the menu is prepared.
        final MenuItem refreshMenu = menu.findItem(R.id.menu_refresh);
        refreshMenu.setEnabled(true);
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Marks the current page type, wires the activity's search bar to this fragment's search item,
     * and shows the menu.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        // The page tracker is given FeedArticleView for this screen.
        this.appContext.pageTracker.setCurrentPage(PageType.FeedArticleView);
        final TextView searchTextView = (TextView)this.getActivity().findViewById(R.id.app_bar_search);
        if (searchTextView != null)
        {
            // Tapping the activity's search text expands this fragment's search action view. It
            // needs searchMenuItem to be set by onCreateOptionsMenu first.
            searchTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    ForumTopicFragment.this.searchMenuItem.expandActionView();
                }
            });
            // Search-bar mode 2 shows this text field. Any other mode hides it.
            if (this.appContext.settings.getSearchBarMode() == 2)
            {
                searchTextView.setVisibility(View.VISIBLE);
            }
            else
            {
                searchTextView.setVisibility(View.GONE);
            }
        }
        this.setMenuVisibility(true);
    }

    @Override
    public void onScrollChanged(final int scrollY, final boolean firstScroll, final boolean dragging)
    {
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    /**
     * Scrolling up hides the button and toolbar to show more rows. Scrolling down brings them
     * back. The isHidden and isToolbarShown checks skip repeated calls in the same direction.
     */
    @Override
    public void onUpOrCancelMotionEvent(final ScrollState scrollState)
    {
        if (scrollState == ScrollState.UP)
        {
            if (this.showFab && !this.fab.isHidden())
            {
                this.fab.hide(true);
            }
        }
        else if (scrollState == ScrollState.DOWN && this.showFab && this.fab.isHidden())
        {
            this.fab.show(true);
        }
        // The toolbar is changed only under MainActivity. The overlay controller is told each time
        // it changes.
        if (this.mainActivity != null)
        {
            if (scrollState == ScrollState.UP)
            {
                if (this.mainActivity.isToolbarShown())
                {
                    this.mainActivity.hideToolbar(null);
                    this.appContext.overlayController.onToolbarHidden();
                }
            }
            else if (scrollState == ScrollState.DOWN && !this.mainActivity.isToolbarShown())
            {
                this.mainActivity.showToolbar(null);
                this.appContext.overlayController.onToolbarShown();
            }
        }
    }

    /**
     * Sets up pull-to-refresh, its colors, spinner offset and background. This runs before
     * onActivityCreated, so swipeRefresh exists when onRefresh is first called.
     */
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        this.swipeRefresh = (MultiSwipeRefreshLayout)view.findViewById(R.id.swipe_container);
        this.swipeRefresh.setOnRefreshListener(this);
        this.swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
        final int start = this.getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        final int end = this.getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        // The offset adds the action bar and 50 dp, so the spinner appears below the overlaid bars
        // instead of behind them.
        final int actionBarHeight = this.getActionBarHeight() + DimensionUtils.dpToPx(this.getContext(), 50.0f);
        this.swipeRefresh.setProgressViewOffset(false, start + actionBarHeight, end + actionBarHeight);
        // Pull-to-refresh starts from either the list or the empty text, so an empty screen can
        // still be refreshed.
        this.swipeRefresh.setSwipeableChildren(R.id.list, R.id.empty);
        if (this.appContext.themeManager.isDarkTheme())
        {
            this.swipeRefresh.setBackgroundColor(this.getResources().getColor(R.color.main_background_dark));
        }
        else
        {
            this.swipeRefresh.setBackgroundColor(this.getResources().getColor(R.color.main_background_light));
        }
    }

    /**
     * Runs at the end of the fade from hideLoadingAnimated. A view animation does not change
     * visibility by itself, so without setting GONE the bar would appear again when the fade ends.
     */
    public class HideProgressListener implements Animation.AnimationListener
    {
        public ProgressBar progressBar;

        public HideProgressListener(final ProgressBar progressBar)
        {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationEnd(final Animation animation)
        {
            this.progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(final Animation animation)
        {
        }

        @Override
        public void onAnimationStart(final Animation animation)
        {
        }
    }

    /**
     * Loads one page in the background and merges it into the adapter. page is advanced only after
     * data arrives, so a failed load asks for the same page again.
     */
    public class LoadTopicsTask extends BackgroundTask<Void, Void, Boolean>
    {
        /**
         * Main results for the page. In Browse mode on page 0, stickies and announcements are put
         * in front of it.
         */
        public List<TopicRecord> topics;
        /**
         * Subscribed forums, fetched only on page 0 of Subscribed mode and shown as forum rows
         * above the topics.
         */
        public List<ForumBoard> forums;
        public List<TopicRecord> stickyTopics;
        public List<TopicRecord> announcements;
        /**
         * Starts true. Only the StartedBy and RepliedBy branches set it false, from their server
         * result, and errorMessage then holds the server's text.
         */
        public boolean success;
        public String errorMessage;

        public LoadTopicsTask()
        {
            this.success = true;
        }

        /**
         * Runs on the UI thread before the background work.
         */
        @Override
        public void onPreExecute()
        {
            ForumTopicFragment.this.loading = true;
            // The centre spinner shows only when there are no rows. With rows present, the footer
            // spinner shows the load.
            if (ForumTopicFragment.this.adapter == null || ForumTopicFragment.this.adapter.getCount() == 0)
            {
                ForumTopicFragment.this.showProgressBar();
            }
            // A load from page 0 expects more pages again, with the footer back if a short page
            // removed it.
            if (ForumTopicFragment.this.page == -1 && !ForumTopicFragment.this.hasMore)
            {
                ForumTopicFragment.this.hasMore = true;
                if (ForumTopicFragment.this.footerView != null)
                {
                    ForumTopicFragment.this.listView.addFooterView(ForumTopicFragment.this.footerView, null, false);
                }
            }
        }

        @Override
        public Boolean doInBackground(final Void... params)
        {
            try
            {
                // Computed from page as it is now. Example: page -1 before any load gives nextPage
                // 0, and page 2 gives nextPage 3.
                final int nextPage = ForumTopicFragment.this.page + 1;
                // The member list and session info are loaded once per module and kept on the
                // module object, so only the first load pays for them.
                if (ForumTopicFragment.this.forum.memberList == null)
                {
                    ForumTopicFragment.this.appContext.forumManager.loadMemberList(ForumTopicFragment.this.moduleId);
                }
                if (ForumTopicFragment.this.forum.sessionInfo == null)
                {
                    // When no session exists yet, the two session cookies for this module are read
                    // and handed to the forum manager before the session info is fetched.
                    if (!ForumTopicFragment.this.appContext.forumManager.hasSession())
                    {
                        final String phpSessionId = ForumTopicFragment.this.appContext.sessionHelper.getPhpSessionId(ForumTopicFragment.this.forum);
                        final String ccSessionId = ForumTopicFragment.this.appContext.sessionHelper.getCcSessionId(ForumTopicFragment.this.forum);
                        ForumTopicFragment.this.appContext.forumManager.setSessionCookies(phpSessionId, ccSessionId);
                    }
                    ForumTopicFragment.this.appContext.forumManager.loadSessionInfo(ForumTopicFragment.this.moduleId);
                }
                if (ForumTopicFragment.this.displayMode == DisplayMode.Browse)
                {
                    // Stickies ("TOP") and announcements ("ANN") are separate lists fetched only
                    // with the first page. Later pages are plain topics ("").
                    if (nextPage == 0)
                    {
                        this.stickyTopics = ForumTopicFragment.this.appContext.forumManager.getTopics(ForumTopicFragment.this.moduleId, ForumTopicFragment.this.forumId, nextPage, ForumTopicFragment.this.pageSize, "TOP");
                        this.announcements = ForumTopicFragment.this.appContext.forumManager.getTopics(ForumTopicFragment.this.moduleId, ForumTopicFragment.this.forumId, nextPage, ForumTopicFragment.this.pageSize, "ANN");
                    }
                    this.topics = ForumTopicFragment.this.appContext.forumManager.getTopics(ForumTopicFragment.this.moduleId, ForumTopicFragment.this.forumId, nextPage, ForumTopicFragment.this.pageSize, "");
                }
                else if (ForumTopicFragment.this.displayMode == DisplayMode.Subscribed)
                {
                    this.topics = ForumTopicFragment.this.appContext.forumManager.getSubscribedTopics(ForumTopicFragment.this.moduleId, nextPage, ForumTopicFragment.this.pageSize);
                    // On page 0 the subscribed forums are synced first, then read, so the forum
                    // rows match the server.
                    if (nextPage == 0)
                    {
                        ForumTopicFragment.this.appContext.forumManager.syncSubscribedForums(ForumTopicFragment.this.moduleId);
                        this.forums = ForumTopicFragment.this.appContext.forumManager.getSubscribedForums(ForumTopicFragment.this.moduleId);
                    }
                }
                else if (ForumTopicFragment.this.displayMode == DisplayMode.Participated)
                {
                    this.topics = ForumTopicFragment.this.appContext.forumManager.getParticipatedTopics(ForumTopicFragment.this.moduleId, nextPage, ForumTopicFragment.this.pageSize, ForumTopicFragment.this.userName, ForumTopicFragment.this.userId);
                }
                else if (ForumTopicFragment.this.displayMode == DisplayMode.Unread)
                {
                    this.topics = ForumTopicFragment.this.appContext.forumManager.getUnreadTopics(ForumTopicFragment.this.moduleId, nextPage, ForumTopicFragment.this.pageSize);
                }
                else if (ForumTopicFragment.this.displayMode == DisplayMode.Timeline)
                {
                    this.topics = ForumTopicFragment.this.appContext.forumManager.getLatestTopics(ForumTopicFragment.this.moduleId, nextPage, ForumTopicFragment.this.pageSize);
                }
                else if (ForumTopicFragment.this.displayMode == DisplayMode.StartedBy)
                {
                    // These queries take no page number. hasMore is cleared so the scroll listener
                    // never asks again. A refresh sets hasMore again in onPreExecute and runs the
                    // same query.
                    final ForumRepository.TaskResult<List<TopicRecord>> taskResult = ForumTopicFragment.this.appContext.forumManager.getTopicsStartedBy(ForumTopicFragment.this.moduleId, ForumTopicFragment.this.userName, ForumTopicFragment.this.userId);
                    if (taskResult != null)
                    {
                        this.topics = taskResult.data;
                        this.success = taskResult.success;
                        this.errorMessage = taskResult.errorMessage;
                    }
                    // Set on the background thread. onPostExecute reads it to remove the footer.
                    ForumTopicFragment.this.hasMore = false;
                }
                else if (ForumTopicFragment.this.displayMode == DisplayMode.RepliedBy)
                {
                    final ForumRepository.TaskResult<List<TopicRecord>> taskResult = ForumTopicFragment.this.appContext.forumManager.getTopicsRepliedBy(ForumTopicFragment.this.moduleId, ForumTopicFragment.this.userName, ForumTopicFragment.this.userId);
                    if (taskResult != null)
                    {
                        this.topics = taskResult.data;
                        this.success = taskResult.success;
                        this.errorMessage = taskResult.errorMessage;
                    }
                    ForumTopicFragment.this.hasMore = false;
                }
                else if (ForumTopicFragment.this.displayMode == DisplayMode.Search)
                {
                    // Searches with the query from the arguments, page by page like the other
                    // paged modes.
                    this.topics = ForumTopicFragment.this.appContext.forumManager.searchTopics(ForumTopicFragment.this.moduleId, nextPage, ForumTopicFragment.this.pageSize, ForumTopicFragment.this.searchQuery);
                }
                // True only means no exception. success and null lists are checked in
                // onPostExecute.
                return true;
            }
            catch (Exception ex)
            {
                // Any exception, a network failure included, becomes false and leads to the
                // generic error toast.
                ErrorLogger.log(ex);
                return false;
            }
        }

        @Override
        public void onPostExecute(final Boolean result)
        {
            try
            {
                // If the fragment was detached while loading, the results are dropped and page is
                // not advanced.
                if (!ForumTopicFragment.this.isAdded())
                {
                    return;
                }
                // A server-side failure from StartedBy or RepliedBy shows the server's message
                // when there is one. Rows already present stay visible, and an empty list shows
                // the empty text.
                if (!this.success)
                {
                    if (!TextUtils.isEmpty(this.errorMessage))
                    {
                        Toast.makeText(ForumTopicFragment.this.appContext, this.errorMessage, Toast.LENGTH_LONG).show();
                    }
                    if (ForumTopicFragment.this.adapter != null && ForumTopicFragment.this.adapter.getCount() > 0)
                    {
                        ForumTopicFragment.this.emptyView.setVisibility(View.GONE);
                        ForumTopicFragment.this.listView.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        ForumTopicFragment.this.emptyView.setVisibility(View.VISIBLE);
                        ForumTopicFragment.this.listView.setVisibility(View.GONE);
                    }
                    ForumTopicFragment.this.hideLoadingAnimated();
                    return;
                }
                if (result != null && result)
                {
                    // No data in either list shows the empty text, and page is not advanced.
                    if (this.topics == null && this.forums == null)
                    {
                        ForumTopicFragment.this.listView.setVisibility(View.GONE);
                        ForumTopicFragment.this.emptyView.setVisibility(View.VISIBLE);
                        ForumTopicFragment.this.hideLoadingAnimated();
                        return;
                    }
                    // Example: a first load moves page from -1 to 0. That triggers the sticky
                    // merge below and the scroll to the first row.
                    ++ForumTopicFragment.this.page;
                    if (ForumTopicFragment.this.page == 0)
                    {
                        // Each sticky not marked deleted is flagged and put at index 0, which
                        // reverses their order. Example: topics [t1, t2] and stickies [s1, s2]
                        // become [s2, s1, t1, t2].
                        if (this.stickyTopics != null && this.stickyTopics.size() > 0)
                        {
                            for (final TopicRecord item : this.stickyTopics)
                            {
                                if (!item.deleted)
                                {
                                    item.sticky = true;
                                    this.topics.add(0, item);
                                }
                            }
                        }
                        // Announcements go in last, also at index 0, so they sit above the
                        // stickies in reverse order. Continuing the example, announcement a1 gives
                        // [a1, s2, s1, t1, t2].
                        if (this.announcements != null && this.announcements.size() > 0)
                        {
                            for (final TopicRecord item : this.announcements)
                            {
                                if (!item.deleted)
                                {
                                    item.announcement = true;
                                    this.topics.add(0, item);
                                }
                            }
                        }
                    }
                    // Forum rows come first, then topic rows, in the merged order.
                    final List<ForumItem> list = new ArrayList<ForumItem>();
                    if (this.forums != null && this.forums.size() > 0)
                    {
                        for (final ForumBoard forum : this.forums)
                        {
                            final ForumItem forumItem = new ForumItem();
                            forumItem.type = ForumItem.ItemType.Forum;
                            forumItem.id = forum.id;
                            forumItem.name = forum.name;
                            forumItem.read = forum.read;
                            list.add(forumItem);
                        }
                    }
                    // Each TopicRecord field the rows need is copied to a ForumItem of type Topic.
                    // The topic id becomes the item id that clicks and sharing use.
                    for (final TopicRecord topic : this.topics)
                    {
                        final ForumItem topicItem = new ForumItem();
                        topicItem.type = ForumItem.ItemType.Topic;
                        topicItem.id = topic.topicId;
                        topicItem.forumId = topic.forumId;
                        topicItem.title = topic.title;
                        topicItem.sticky = topic.sticky;
                        topicItem.announcement = topic.announcement;
                        topicItem.closed = topic.closed;
                        topicItem.deleted = topic.deleted;
                        topicItem.replyCount = topic.replyCount;
                        topicItem.read = topic.read;
                        topicItem.viewCount = topic.viewCount;
                        topicItem.authorName = topic.authorName;
                        topicItem.authorAlias = topic.authorAlias;
                        topicItem.authorNick = topic.authorNick;
                        topicItem.likeCount = topic.likeCount;
                        topicItem.postDate = topic.postDate;
                        topicItem.lastPostDate = topic.lastPostDate;
                        topicItem.shortContent = topic.shortContent;
                        topicItem.avatarUrl = topic.avatarUrl;
                        topicItem.subscribed = topic.subscribed;
                        topicItem.tags = topic.tags;
                        topicItem.forumTitle = topic.forumTitle;
                        topicItem.lastReplier = topic.lastReplier;
                        topicItem.pageCount = topic.pageCount;
                        topicItem.hasImage = topic.hasImage;
                        topicItem.iconUrl = topic.iconUrl;
                        topicItem.lastPostUser = topic.lastPostUser;
                        list.add(topicItem);
                    }
                    // The first successful load creates the adapter with the item layout for the
                    // current theme. Dark or light is fixed from then on.
                    if (ForumTopicFragment.this.adapter == null)
                    {
                        if (ForumTopicFragment.this.appContext.themeManager.isDarkTheme())
                        {
                            ForumTopicFragment.this.adapter = new TopicListAdapter(ForumTopicFragment.this.appContext, R.layout.forum_topic, list, R.layout.forum_topic_item_card_dark);
                        }
                        else
                        {
                            ForumTopicFragment.this.adapter = new TopicListAdapter(ForumTopicFragment.this.appContext, R.layout.forum_topic, list, R.layout.forum_topic_item_card_light);
                        }
                        ForumTopicFragment.this.listView.setAdapter(ForumTopicFragment.this.adapter);
                    }
                    else
                    {
                        // Later pages, and reloads after a clear, are appended to the same
                        // adapter. It is attached again if the list has none, for example after a
                        // view recreation.
                        ForumTopicFragment.this.adapter.addAll(list);
                        if (ForumTopicFragment.this.listView.getAdapter() == null)
                        {
                            ForumTopicFragment.this.listView.setAdapter(ForumTopicFragment.this.adapter);
                        }
                    }
                    // The count includes any merged stickies and announcements. Example with
                    // pageSize 20: 15 topics, 3 stickies and 2 announcements make 20, so paging
                    // goes on. 15 topics alone stops it.
                    if (this.topics.size() < ForumTopicFragment.this.pageSize)
                    {
                        ForumTopicFragment.this.hasMore = false;
                    }
                    // Once no more pages are expected, the footer spinner is removed so the list
                    // ends at its last row.
                    if (!ForumTopicFragment.this.hasMore)
                    {
                        ForumTopicFragment.this.listView.removeFooterView(ForumTopicFragment.this.footerView);
                    }
                    // The list or the empty text is chosen from the adapter's total count, not
                    // this page's count.
                    if (ForumTopicFragment.this.adapter != null && ForumTopicFragment.this.adapter.getCount() != 0)
                    {
                        ForumTopicFragment.this.listView.setVisibility(View.VISIBLE);
                        ForumTopicFragment.this.emptyView.setVisibility(View.GONE);
                    }
                    else
                    {
                        ForumTopicFragment.this.listView.setVisibility(View.GONE);
                        ForumTopicFragment.this.emptyView.setVisibility(View.VISIBLE);
                    }
                    // After a fresh page 0, the list is scrolled to the first row below the spacer
                    // header.
                    if (ForumTopicFragment.this.page == 0)
                    {
                        ForumTopicFragment.this.listView.setSelectionAfterHeaderView();
                    }
                    // Cleared here, after the merge, so the scroll listener can ask for the next
                    // page.
                    ForumTopicFragment.this.loading = false;
                    ForumTopicFragment.this.hideLoadingAnimated();
                }
                else
                {
                    // An exception during loading shows the generic error. The empty text appears
                    // only if nothing is loaded yet.
                    Toast.makeText(ForumTopicFragment.this.getActivity(), ForumTopicFragment.this.getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                    if (ForumTopicFragment.this.adapter == null || ForumTopicFragment.this.adapter.getCount() == 0)
                    {
                        ForumTopicFragment.this.listView.setVisibility(View.GONE);
                        ForumTopicFragment.this.emptyView.setVisibility(View.VISIBLE);
                    }
                    ForumTopicFragment.this.hideLoadingAnimated();
                }
            }
            catch (Exception ex)
            {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public void onProgressUpdate(final Void... values)
        {
        }
    }

    /**
     * Subscribes to or unsubscribes from one topic in the background. position is an adapter
     * index, already reduced by headerCount.
     */
    public class ToggleSubscribeTask extends BackgroundTask<Void, Void, ForumRepository.ToggleResult>
    {
        public int position;
        public ForumItem item;

        public ToggleSubscribeTask(final int position)
        {
            this.position = position;
        }

        /**
         * Shows the centre spinner, then reads the item. A missing or non-topic item asks the task
         * to cancel.
         */
        @Override
        public void onPreExecute()
        {
            super.onPreExecute();
            ForumTopicFragment.this.showProgressBar();
            try
            {
                this.item = ForumTopicFragment.this.adapter.getItem(this.position);
                if (this.item == null)
                {
                    this.cancel(false);
                    return;
                }
                if (this.item.type != ForumItem.ItemType.Topic)
                {
                    this.cancel(false);
                }
            } catch (Exception ex)
            {
                ErrorLogger.log(ex);
            }
        }

        /**
         * The background call inverts the item's subscribed flag. The row icon was already changed
         * by toggleSubscribe.
         */
        @Override
        public ForumRepository.ToggleResult doInBackground(final Void... params)
        {
            try
            {
                // The flag is flipped before the server call, so rows redrawn during the request
                // already use the new state. An exception returns null, which onPostExecute
                // reports as an error.
                if (this.item.subscribed)
                {
                    this.item.subscribed = false;
                    return ForumTopicFragment.this.appContext.forumManager.unsubscribeTopic(ForumTopicFragment.this.moduleId, this.item.id);
                }
                this.item.subscribed = true;
                return ForumTopicFragment.this.appContext.forumManager.subscribeTopic(ForumTopicFragment.this.moduleId, this.item.id);
            } catch (Exception ex)
            {
                ErrorLogger.log(ex);
                return null;
            }
        }

        /**
         * Success needs no further UI work. Any failure only shows a toast: the server's message
         * when given, else the generic error.
         */
        @Override
        public void onPostExecute(final ForumRepository.ToggleResult result)
        {
            ForumTopicFragment.this.hideLoadingAnimated();
            if (result != null && result.success)
            {
                return;
            }
            if (result != null && !TextUtils.isEmpty(result.errorMessage))
            {
                Toast.makeText(ForumTopicFragment.this.getActivity(), result.errorMessage, Toast.LENGTH_LONG).show();
            }
            else
            {
                Toast.makeText(ForumTopicFragment.this.getActivity(), ForumTopicFragment.this.getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Renders items as forum rows or topic rows, with a separate view holder layout for each kind.
     */
    public class TopicListAdapter extends ArrayAdapter<ForumItem>
    {
        public ApplicationContext appContext;
        public LayoutInflater inflater;
        public int itemLayout;

        public TopicListAdapter(final Context context, final int layout, final List<ForumItem> items, final int itemLayout) {
            super(context, layout, items);
            // Theme, resources and the inflater come from the application object, so rows follow
            // the app's dark or light theme setting.
            this.appContext = (ApplicationContext)context.getApplicationContext();
            this.itemLayout = itemLayout;
            this.inflater = (LayoutInflater)this.appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getItemViewType(final int position) {
            // The view type is the item's type ordinal, read through the fragment's adapter, which
            // is this instance once assigned. ListView recycles views only within one type, so a
            // forum row is never reused for a topic.
            return ForumTopicFragment.this.adapter.getItem(position).type.ordinal();
        }

        @Override
        public int getViewTypeCount() {
            // Two view types, forum and topic. Every ItemType ordinal must stay below this count.
            return 2;
        }

        /**
         * Each branch reuses convertView and its holder when present, otherwise it inflates a row
         * and looks up its child views once. An exception while binding is logged and the row is
         * returned as it is.
         */
        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            if (this.getItemViewType(position) == ForumItem.ItemType.Forum.ordinal())
            {
                try
                {
                    TopicViewHolder holder;
                    if (convertView == null)
                    {
                        if (this.appContext.themeManager.isDarkTheme())
                        {
                            // The forum card layout depends on the theme, inflated with no parent.
                            convertView = this.inflater.inflate(R.layout.forum_browse_item_card_dark, null, false);
                        }
                        else
                        {
                            convertView = this.inflater.inflate(R.layout.forum_browse_item_card_light, null, false);
                        }
                        holder = new TopicViewHolder();
                        convertView.setTag(holder);
                        holder.forumIcon = (ImageView)convertView.findViewById(com.just.agentweb.R.id.icon);
                        holder.forumName = (TextView)convertView.findViewById(com.just.agentweb.R.id.title);
                    }
                    else
                    {
                        // A recycled forum row already carries its holder.
                        holder = (TopicViewHolder)convertView.getTag();
                    }
                    final ForumItem item = ForumTopicFragment.this.adapter.getItem(position);
                    holder.forumName.setText(item.name);
                    // When unread tracking is supported and the user is signed in, a forum with
                    // unread posts is drawn in the footer color and read forums in the title
                    // color. The icon tint follows the text.
                    if (this.appContext.themeManager.isDarkTheme())
                    {
                        if (ForumTopicFragment.this.forum.isUnreadSupported() && ForumTopicFragment.this.forum.isSignedIn() && !item.read)
                        {
                            holder.forumName.setTextColor(this.appContext.getResources().getColor(R.color.theme_dark_footer));
                            holder.forumIcon.setColorFilter(this.appContext.getResources().getColor(R.color.theme_dark_footer));
                        }
                        else
                        {
                            holder.forumName.setTextColor(this.appContext.getResources().getColor(R.color.theme_dark_title));
                            holder.forumIcon.setColorFilter(this.appContext.getResources().getColor(R.color.theme_dark_title));
                        }
                    }
                    else if (ForumTopicFragment.this.forum.isUnreadSupported() && ForumTopicFragment.this.forum.isSignedIn() && !item.read)
                    {
                        holder.forumName.setTextColor(this.appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.forumIcon.setColorFilter(this.appContext.getResources().getColor(R.color.theme_light_footer));
                    }
                    else
                    {
                        holder.forumName.setTextColor(this.appContext.getResources().getColor(R.color.theme_light_title));
                        holder.forumIcon.setColorFilter(this.appContext.getResources().getColor(R.color.theme_light_title));
                    }
                }
                catch (Exception ex)
                {
                    ErrorLogger.log(ex);
                }
            }
            else
            {
                try
                {
                    TopicViewHolder holder;
                    if (convertView == null)
                    {
                        // Topic rows use the layout chosen when the adapter was created.
                        convertView = this.inflater.inflate(this.itemLayout, null, false);
                        holder = new TopicViewHolder();
                        convertView.setTag(holder);
                        holder.topicTitle = (TextView)convertView.findViewById(R.id.topictitle);
                        holder.replyCount = (TextView)convertView.findViewById(R.id.reply_num);
                        holder.replyIcon = (ImageView)convertView.findViewById(R.id.reply_icon);
                        holder.divider1 = (ImageView)convertView.findViewById(R.id.breaker);
                        holder.likeCount = (TextView)convertView.findViewById(R.id.like_num);
                        holder.likeIcon = (ImageView)convertView.findViewById(R.id.like_icon);
                        holder.divider3 = (ImageView)convertView.findViewById(R.id.breaker3);
                        holder.viewCount = (TextView)convertView.findViewById(R.id.view_num);
                        holder.viewIcon = (ImageView)convertView.findViewById(R.id.view_icon);
                        holder.divider2 = (ImageView)convertView.findViewById(R.id.breaker2);
                        holder.subscribeIcon = (ImageView)convertView.findViewById(R.id.subscribe_icon);
                        holder.author = (TextView)convertView.findViewById(R.id.topicauthor);
                        holder.shortContent = (TextView)convertView.findViewById(R.id.shortcontent);
                        holder.topicTime = (TextView)convertView.findViewById(R.id.topictime);
                        holder.userIcon = (SimpleDraweeView)convertView.findViewById(R.id.usericon);
                        holder.stickyIcon = (ImageView)convertView.findViewById(R.id.topic_sticky);
                        holder.announcementIcon = (ImageView)convertView.findViewById(R.id.topic_ann);
                        holder.closeIcon = (ImageView)convertView.findViewById(R.id.close);
                        holder.forumTitleLayout = (RelativeLayout)convertView.findViewById(R.id.forumtitle_lay);
                        holder.forumTitleLabel = (TextView)convertView.findViewById(R.id.forumtitle);
                    }
                    else
                    {
                        holder = (TopicViewHolder)convertView.getTag();
                    }
                    // The color rules below match the forum rows: unread topics of a signed-in
                    // user use the footer color.
                    final ForumItem item = ForumTopicFragment.this.adapter.getItem(position);
                    if (this.appContext.themeManager.isDarkTheme())
                    {
                        if (ForumTopicFragment.this.forum.isUnreadSupported() && ForumTopicFragment.this.forum.isSignedIn() && !item.read)
                        {
                            holder.topicTitle.setTextColor(this.appContext.getResources().getColor(R.color.theme_dark_footer));
                        }
                        else
                        {
                            holder.topicTitle.setTextColor(this.appContext.getResources().getColor(R.color.theme_dark_title));
                        }
                    }
                    else if (ForumTopicFragment.this.forum.isUnreadSupported() && ForumTopicFragment.this.forum.isSignedIn() && !item.read)
                    {
                        holder.topicTitle.setTextColor(this.appContext.getResources().getColor(R.color.theme_light_footer));
                    }
                    else
                    {
                        holder.topicTitle.setTextColor(this.appContext.getResources().getColor(R.color.theme_light_title));
                    }
                    // Strike through the title of deleted topics
                    if (item.deleted)
                    {
                        holder.topicTitle.setPaintFlags(holder.topicTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    }
                    else
                    {
                        // Only the strike-through bit is cleared, so a recycled row that now holds a
                        // topic that is not deleted loses the strike.
                        holder.topicTitle.setPaintFlags(holder.topicTitle.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    }
                    holder.topicTitle.setText(item.title);
                    // Secondary text always uses the theme's footer color.
                    if (this.appContext.themeManager.isDarkTheme())
                    {
                        holder.author.setTextColor(this.appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.replyCount.setTextColor(this.appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.viewCount.setTextColor(this.appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.likeCount.setTextColor(this.appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.topicTime.setTextColor(this.appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.shortContent.setTextColor(this.appContext.getResources().getColor(R.color.theme_dark_footer));
                    }
                    else
                    {
                        holder.author.setTextColor(this.appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.replyCount.setTextColor(this.appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.likeCount.setTextColor(this.appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.viewCount.setTextColor(this.appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.topicTime.setTextColor(this.appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.shortContent.setTextColor(this.appContext.getResources().getColor(R.color.theme_light_footer));
                    }
                    // The author label falls back from name to alias to nick, and is blank when
                    // all three are null.
                    String userName = item.authorName;
                    if (userName == null)
                    {
                        userName = item.authorAlias;
                    }
                    if (userName == null)
                    {
                        userName = item.authorNick;
                    }
                    if (userName == null)
                    {
                        holder.author.setText("");
                    }
                    else
                    {
                        holder.author.setText(userName);
                    }
                    // A count of zero or less hides both the number and its icon.
                    if (item.viewCount > 0)
                    {
                        holder.viewCount.setText(String.valueOf(item.viewCount));
                        holder.viewCount.setVisibility(View.VISIBLE);
                        holder.viewIcon.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        holder.viewCount.setVisibility(View.GONE);
                        holder.viewIcon.setVisibility(View.GONE);
                    }
                    if (item.replyCount > 0)
                    {
                        holder.replyCount.setText(String.valueOf(item.replyCount));
                        holder.replyCount.setVisibility(View.VISIBLE);
                        holder.replyIcon.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        holder.replyCount.setVisibility(View.GONE);
                        holder.replyIcon.setVisibility(View.GONE);
                    }
                    // The like group also hides its own divider, which the shared divider logic
                    // below does not manage.
                    if (item.likeCount > 0)
                    {
                        holder.likeCount.setText(String.valueOf(item.likeCount));
                        holder.likeCount.setVisibility(View.VISIBLE);
                        holder.likeIcon.setVisibility(View.VISIBLE);
                        holder.divider3.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        holder.likeCount.setVisibility(View.GONE);
                        holder.likeIcon.setVisibility(View.GONE);
                        holder.divider3.setVisibility(View.GONE);
                    }
                    // The post date is shown when present, otherwise the last post date.
                    Date postTime = item.postDate;
                    if (postTime == null)
                    {
                        postTime = item.lastPostDate;
                    }
                    if (postTime != null)
                    {
                        holder.topicTime.setVisibility(View.VISIBLE);
                        // Today's dates show only a time and older dates show a date, both in the
                        // device's default time zone.
                        if (DateUtils.isSameDay(postTime, new Date()))
                        {
                            holder.topicTime.setText(DateUtils.formatTime(this.appContext, postTime, TimeZone.getDefault()));
                        }
                        else
                        {
                            holder.topicTime.setText(DateUtils.formatDate(this.appContext, postTime, TimeZone.getDefault()));
                        }
                    }
                    else
                    {
                        // With no date the time field stays visible with empty text, so the
                        // divider count below still counts it.
                        holder.topicTime.setVisibility(View.VISIBLE);
                        holder.topicTime.setText("");
                    }
                    // A snippet shows only when it is non-empty.
                    if (item.shortContent == null || item.shortContent.length() <= 0)
                    {
                        holder.shortContent.setVisibility(View.GONE);
                    }
                    else
                    {
                        holder.shortContent.setText(item.shortContent);
                        holder.shortContent.setVisibility(View.VISIBLE);
                    }
                    // With no avatar URL the theme's default avatar is shown. Otherwise the drawee
                    // view loads the parsed URI.
                    if (item.avatarUrl == null || item.avatarUrl.length() <= 0)
                    {
                        if (this.appContext.themeManager.isDarkTheme())
                        {
                            holder.userIcon.setImageResource(R.drawable.default_avatar_dark);
                        }
                        else
                        {
                            holder.userIcon.setImageResource(R.drawable.default_avatar_light);
                        }
                    }
                    else
                    {
                        final Uri uri = Uri.parse(item.avatarUrl);
                        holder.userIcon.setImageURI(uri);
                    }
                    // The closed, sticky and announcement icons each follow their flag, so
                    // recycled rows do not keep old icons.
                    if (item.closed)
                    {
                        holder.closeIcon.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        holder.closeIcon.setVisibility(View.GONE);
                    }
                    if (item.sticky)
                    {
                        holder.stickyIcon.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        holder.stickyIcon.setVisibility(View.GONE);
                    }
                    if (item.announcement)
                    {
                        holder.announcementIcon.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        holder.announcementIcon.setVisibility(View.GONE);
                    }
                    // Dividers go between the visible reply, view and time fields
                    holder.divider1.setVisibility(View.GONE);
                    holder.divider2.setVisibility(View.GONE);
                    // Counts the visible fields among replies, views and time.
                    int dividerCount = 0;
                    if (holder.replyCount.getVisibility() == View.VISIBLE)
                    {
                        ++dividerCount;
                    }
                    if (holder.viewCount.getVisibility() == View.VISIBLE)
                    {
                        ++dividerCount;
                    }
                    if (holder.topicTime.getVisibility() == View.VISIBLE)
                    {
                        ++dividerCount;
                    }
                    // With all three visible both dividers show. With one or none both stay
                    // hidden.
                    if (dividerCount == 3)
                    {
                        holder.divider1.setVisibility(View.VISIBLE);
                        holder.divider2.setVisibility(View.VISIBLE);
                    }
                    else if (dividerCount == 2)
                    {
                        // With two fields visible, only divider1 shows when replies and views are
                        // both visible and time is hidden. Otherwise only divider2 shows. Example:
                        // views 40, replies 0 and a date give count 2, so divider2 is shown.
                        if (holder.replyCount.getVisibility() == View.VISIBLE && holder.viewCount.getVisibility() == View.VISIBLE && holder.topicTime.getVisibility() == View.GONE)
                        {
                            holder.divider1.setVisibility(View.VISIBLE);
                            holder.divider2.setVisibility(View.GONE);
                        }
                        else
                        {
                            holder.divider1.setVisibility(View.GONE);
                            holder.divider2.setVisibility(View.VISIBLE);
                        }
                    }
                    // Follows the item's flag. ToggleSubscribeTask changes that flag, so a redraw
                    // after a toggle keeps the icon state.
                    if (item.subscribed)
                    {
                        holder.subscribeIcon.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        holder.subscribeIcon.setVisibility(View.GONE);
                    }
                }
                catch (Exception ex2)
                {
                    ErrorLogger.log(ex2);
                }
            }
            // The same view is returned even when binding failed partway.
            return convertView;
        }
    }

    /**
     * Caches a row's child views in its tag. Forum rows fill only forumIcon and forumName, and
     * topic rows fill the rest.
     */
    public class TopicViewHolder
    {
        public ImageView closeIcon;
        public TextView shortContent;
        public ImageView divider2;
        public ImageView divider1;
        public ImageView divider3;
        public ImageView stickyIcon;
        public ImageView announcementIcon;
        public ImageView forumIcon;
        public ImageView likeIcon;
        public ImageView viewIcon;
        public TextView topicTitle;
        public TextView topicTime;
        public SimpleDraweeView userIcon;
        public TextView forumName;
        public TextView replyCount;
        public TextView likeCount;
        public TextView viewCount;
        public ImageView replyIcon;
        public ImageView subscribeIcon;
        public TextView author;
        public RelativeLayout forumTitleLayout;
        public TextView forumTitleLabel;
    }
}
