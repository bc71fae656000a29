/*
 * Shows a ranked list of DataRow entries: the first three fill a header with picture or initials,
 * and the rest fill a RecyclerView whose rows begin at entries index 3. LoadDataTask fetches rows
 * from a given offset through LeaderboardFetcher on a background thread and hands them to
 * onDataLoaded via triggerUpdate, which replaces entries and rebinds the header and the adapter.
 * The first load comes from onActivityCreated; pull-to-refresh and dragging to the list's end go
 * through requestLoad and prepareLoad, which derive the next offset from a loaded row's "Position"
 * value. Only one task is kept in loadTask, and starting a new one cancels the old. Tapping a
 * header picture or a list row opens the detail screen for that row's RegistrantId.
 */
package app.leaderboard;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.DisplayUtils;
import com.melvovio.app.utils.FragmentRegistry;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.Logger;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.app79247924.R;

import localization.LocalizedStrings;
import session.UserSession;

import java.lang.ref.WeakReference;
import java.util.List;

public class LeaderboardFragment extends BaseFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Slots 1, 2 and 3 show entries 0, 1 and 2. Each image and initial view is tagged with its
     * DataRow, and onClick reads that tag, so a slot is clickable only after a load has bound it.
     */
    private RoundedImageView profileImage1, profileImage2, profileImage3;
    private TextView profileInitial1, profileInitial2, profileInitial3;
    private TextView name1, name2, name3;
    private TextView points1, points2, points3;
    /**
     * These containers get a stroke in onCreateView and the slot's content description in
     * onDataLoaded.
     */
    private View profilePic1Container, profilePic2Container, profilePic3Container;

    /**
     * A load with isShowProgress true uses loadingBar as its indicator; a load with false uses the
     * swipeRefresh spinner.
     */
    private ProgressBar loadingBar;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private LeaderboardAdapter adapter;
    /**
     * Holds the last non-empty result. The adapter reads it directly on every bind and count, and
     * null or empty results leave it unchanged.
     */
    private List<DataRow> entries;
    /**
     * At most one task is referenced here, because loadData cancels the previous task before it
     * stores a new one.
     */
    private LoadDataTask loadTask;
    /**
     * Read in onActivityCreated and compared with each row's "RegistrantId" to find the user's row
     * for scrolling and highlighting.
     */
    private String currentUserId;
    /**
     * Only lastOffset starts at -1; userScrollIndex starts at 0. The first load passes lastOffset to
     * loadData, so onDataLoaded sees a negative offset only on that first load, and that enables
     * the scroll to the current user's row.
     */
    private int userScrollIndex, lastOffset = -1;
    /**
     * Written by the scroll listener on each downward scroll and compared to decide when the list
     * has reached its last item.
     */
    private int firstVisibleItem, visibleCount, totalCount = 0;
    /**
     * dragging is set when a drag starts and cleared once a load is triggered, so one drag starts
     * at most one load. errorShown limits the offline toast to once per fragment instance.
     */
    private boolean dragging, errorShown = false;
    /**
     * Set in onCreateView from the "textcolor" value and passed to the adapter when it is created.
     */
    private int textColor;

    /**
     * Cancels any earlier task with interruption and starts a fresh one for this offset. A
     * cancelled task still reports through onCancelled, so its rows can still reach onDataLoaded.
     */
    private void loadData(int offset, boolean isShowProgress) {
        Logger.instance.log("TC : Leaderboard", "Loading data from offset : " + offset);
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        // The offset goes in through the constructor because execute is called with no parameters
        // and doInBackground ignores them.
        loadTask = new LoadDataTask(this, isShowProgress, offset);
        loadTask.execute();
    }

    /**
     * Entry point for refresh and paging loads. A running task blocks a new request, and this
     * request's indicator is cleared because the running task clears only its own.
     */
    private void requestLoad(boolean isShowProgress) {
        if (loadTask != null && AsyncTask.Status.RUNNING == loadTask.getStatus()) {
            Logger.instance.log("Leaderboard", "Skip Loading already loading : " + isShowProgress);
            hideLoading(isShowProgress);
            return;
        }
        // The load is started before the connectivity check, so an offline device still attempts
        // the fetch, and the toast appears alongside it.
        prepareLoad(isShowProgress);
        if (!errorShown) {
            if (!NetworkUtils.isOnline(getContext())) {
                Toast.makeText(getContext(), LocalizedStrings.getString("general_alert_message_please_check_your_connection"), Toast.LENGTH_LONG)
                        .show();
                errorShown = true;
            }
        }
    }

    /**
     * isShowProgress picks the indicator to clear: true hides loadingBar, false stops the swipe
     * spinner. Both views are assigned together in onCreateView, so the loadingBar null check
     * stands for either view having been inflated.
     */
    private void hideLoading(boolean isShowProgress) {
        if (isShowProgress) {
            if (loadingBar != null) {
                loadingBar.setVisibility(View.GONE);
            }
        } else {
            if (loadingBar != null) {
                swipeRefresh.setRefreshing(false);
            }
        }
    }

    /**
     * Builds the display name as firstName, a space, then name, skipping empty parts. Points get
     * the localized short label appended with no space, so points "120" with label "pt" shows
     * "120pt". An empty imageUrl shows the initials view instead of the image.
     */
    private void bindTopProfile(String imageUrl, String firstName, String name, String points, RoundedImageView imageView, TextView nameView, TextView pointsView, TextView initialView) {
        StringBuilder finalName = new StringBuilder();
        if (!StringUtils.isEmpty(firstName)) {
            finalName.append(firstName);
            finalName.append(" ");
        }
        if (!StringUtils.isEmpty(name)) {
            finalName.append(name);
        }
        nameView.setText(finalName);
        pointsView.setText(points + LocalizedStrings.get("general_label_points_short", "pt"));
        if (StringUtils.isEmpty(imageUrl)) {
            imageView.setVisibility(View.GONE);
            initialView.setVisibility(View.VISIBLE);
            initialView.setText(StringUtils.getInitials(firstName, name));
        } else {
            imageView.setVisibility(View.VISIBLE);
            initialView.setVisibility(View.GONE);
            ImageLoader.load(imageView, imageUrl);
        }
    }

    /**
     * Non-empty rows replace entries. With one to three rows, that many header slots are bound and
     * the empty state is shown. With four or more, all three slots are bound and the list is
     * shown. Null or empty rows show the empty state only when nothing has been loaded yet;
     * otherwise the previous display stays.
     */
    private void onDataLoaded(List<DataRow> rows, boolean isShowProgress, int offset) {
        if (rows != null && !rows.isEmpty()) {
            entries = rows;
            int size = rows.size();
            Logger.instance.log("TC : Leaderboard", "Got size of record : " + size);
            switch (size) {
                // Only slot 1 is bound here, so slots 2 and 3 keep whatever they showed before,
                // such as the "0" placeholder points from onCreateView.
                case 1:
                    profileImage1.setTag(rows.get(0));
                    profileInitial1.setTag(rows.get(0));
                    bindTopProfile(rows.get(0).values.get("ImageUrl"), rows.get(0).values.get("FirstName"), rows.get(0).values.get("Name"), rows.get(0).values.get("Points"), profileImage1, name1, points1, profileInitial1);
                    // The format takes the full name, the header rank and the points. The rank is
                    // the slot number, not the row's "Position" value.
                    String contentDescription1 = String.format(LocalizedStrings.getString("leaderboard_label_user_info_android"), StringUtils.getFullName(rows.get(0).values.get("FirstName"), rows.get(0).values.get("Name")), 1, rows.get(0).values.get("Points"));
                    profilePic1Container.setContentDescription(contentDescription1);
                    name1.setContentDescription(contentDescription1);
                    points1.setContentDescription(contentDescription1);
                    showEmptyState();
                    break;
                case 2:
                    profileImage1.setTag(rows.get(0));
                    profileInitial1.setTag(rows.get(0));
                    bindTopProfile(rows.get(0).values.get("ImageUrl"), rows.get(0).values.get("FirstName"), rows.get(0).values.get("Name"), rows.get(0).values.get("Points"), profileImage1, name1, points1, profileInitial1);
                    String contentDescription11 = String.format(LocalizedStrings.getString("leaderboard_label_user_info_android"), StringUtils.getFullName(rows.get(0).values.get("FirstName"), rows.get(0).values.get("Name")), 1, rows.get(0).values.get("Points"));
                    profilePic1Container.setContentDescription(contentDescription11);
                    name1.setContentDescription(contentDescription11);
                    points1.setContentDescription(contentDescription11);
                    profileImage2.setTag(rows.get(1));
                    profileInitial2.setTag(rows.get(1));
                    bindTopProfile(rows.get(1).values.get("ImageUrl"), rows.get(1).values.get("FirstName"), rows.get(1).values.get("Name"), rows.get(1).values.get("Points"), profileImage2, name2, points2, profileInitial2);
                    String contentDescription12 = String.format(LocalizedStrings.getString("leaderboard_label_user_info_android"), StringUtils.getFullName(rows.get(1).values.get("FirstName"), rows.get(1).values.get("Name")), 2, rows.get(1).values.get("Points"));
                    profilePic2Container.setContentDescription(contentDescription12);
                    name2.setContentDescription(contentDescription12);
                    points2.setContentDescription(contentDescription12);
                    showEmptyState();
                    break;
                case 3:
                    profileImage1.setTag(rows.get(0));
                    profileInitial1.setTag(rows.get(0));
                    bindTopProfile(rows.get(0).values.get("ImageUrl"), rows.get(0).values.get("FirstName"), rows.get(0).values.get("Name"), rows.get(0).values.get("Points"), profileImage1, name1, points1, profileInitial1);
                    String contentDescription13 = String.format(LocalizedStrings.getString("leaderboard_label_user_info_android"), StringUtils.getFullName(rows.get(0).values.get("FirstName"), rows.get(0).values.get("Name")), 1, rows.get(0).values.get("Points"));
                    profilePic1Container.setContentDescription(contentDescription13);
                    name1.setContentDescription(contentDescription13);
                    points1.setContentDescription(contentDescription13);
                    profileImage2.setTag(rows.get(1));
                    profileInitial2.setTag(rows.get(1));
                    bindTopProfile(rows.get(1).values.get("ImageUrl"), rows.get(1).values.get("FirstName"), rows.get(1).values.get("Name"), rows.get(1).values.get("Points"), profileImage2, name2, points2, profileInitial2);
                    String contentDescription14 = String.format(LocalizedStrings.getString("leaderboard_label_user_info_android"), StringUtils.getFullName(rows.get(1).values.get("FirstName"), rows.get(1).values.get("Name")), 2, rows.get(1).values.get("Points"));
                    profilePic2Container.setContentDescription(contentDescription14);
                    name2.setContentDescription(contentDescription14);
                    points2.setContentDescription(contentDescription14);
                    profileImage3.setTag(rows.get(2));
                    profileInitial3.setTag(rows.get(2));
                    bindTopProfile(rows.get(2).values.get("ImageUrl"), rows.get(2).values.get("FirstName"), rows.get(2).values.get("Name"), rows.get(2).values.get("Points"), profileImage3, name3, points3, profileInitial3);
                    String contentDescription15 = String.format(LocalizedStrings.getString("leaderboard_label_user_info_android"), StringUtils.getFullName(rows.get(2).values.get("FirstName"), rows.get(2).values.get("Name")), 3, rows.get(2).values.get("Points"));
                    profilePic3Container.setContentDescription(contentDescription15);
                    name3.setContentDescription(contentDescription15);
                    points3.setContentDescription(contentDescription15);
                    showEmptyState();
                    break;
                // Size four or more, since size 0 cannot reach the switch.
                default:
                    profileImage1.setTag(rows.get(0));
                    profileInitial1.setTag(rows.get(0));
                    bindTopProfile(rows.get(0).values.get("ImageUrl"), rows.get(0).values.get("FirstName"), rows.get(0).values.get("Name"), rows.get(0).values.get("Points"), profileImage1, name1, points1, profileInitial1);
                    String contentDescription16 = String.format(LocalizedStrings.getString("leaderboard_label_user_info_android"), StringUtils.getFullName(rows.get(0).values.get("FirstName"), rows.get(0).values.get("Name")), 1, rows.get(0).values.get("Points"));
                    profilePic1Container.setContentDescription(contentDescription16);
                    name1.setContentDescription(contentDescription16);
                    points1.setContentDescription(contentDescription16);
                    profileImage2.setTag(rows.get(1));
                    profileInitial2.setTag(rows.get(1));
                    bindTopProfile(rows.get(1).values.get("ImageUrl"), rows.get(1).values.get("FirstName"), rows.get(1).values.get("Name"), rows.get(1).values.get("Points"), profileImage2, name2, points2, profileInitial2);
                    String contentDescription17 = String.format(LocalizedStrings.getString("leaderboard_label_user_info_android"), StringUtils.getFullName(rows.get(1).values.get("FirstName"), rows.get(1).values.get("Name")), 2, rows.get(1).values.get("Points"));
                    profilePic2Container.setContentDescription(contentDescription17);
                    name2.setContentDescription(contentDescription17);
                    points2.setContentDescription(contentDescription17);
                    profileImage3.setTag(rows.get(2));
                    profileInitial3.setTag(rows.get(2));
                    bindTopProfile(rows.get(2).values.get("ImageUrl"), rows.get(2).values.get("FirstName"), rows.get(2).values.get("Name"), rows.get(2).values.get("Points"), profileImage3, name3, points3, profileInitial3);
                    String contentDescription18 = String.format(LocalizedStrings.getString("leaderboard_label_user_info_android"), StringUtils.getFullName(rows.get(2).values.get("FirstName"), rows.get(2).values.get("Name")), 3, rows.get(2).values.get("Points"));
                    profilePic3Container.setContentDescription(contentDescription18);
                    name3.setContentDescription(contentDescription18);
                    points3.setContentDescription(contentDescription18);
                    // getView is null once the view is destroyed; the visibility changes are then
                    // skipped, but binding continues on the retained view fields.
                    if (null != getView()) {
                        getView().findViewById(R.id.view_empty).setVisibility(View.GONE);
                        getView().findViewById(R.id.view_loading).setVisibility(View.GONE);
                        getView().findViewById(R.id.view_leader_board).setVisibility(View.VISIBLE);
                    }
                    // A new layout manager is installed on every load with four or more rows. The
                    // scroll listener captures it, which is why the old listener, tied to the
                    // previous manager, is cleared first.
                    final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
                    recyclerView.setLayoutManager(layoutManager);
                    recyclerView.clearOnScrollListeners();
                    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                        @Override
                        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                            super.onScrollStateChanged(recyclerView, newState);
                            // Only a user drag sets the flag, so programmatic scrolls such as
                            // scrollToPosition cannot start a load.
                            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                                dragging = true;
                            }
                        }

                        @Override
                        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                            super.onScrolled(recyclerView, dx, dy);
                            // Only downward scrolls are checked, so scrolling back up near the end
                            // starts nothing.
                            if (dy > 0) {
                                firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                                totalCount = layoutManager.getItemCount();
                                visibleCount = layoutManager.getChildCount();

                                // The check passes when the visible window reaches the last item.
                                // For example, first visible 20, 8 children and 28 items gives 28
                                // >= 28, which starts one load and clears the flag.
                                if (dragging && (firstVisibleItem + visibleCount >= totalCount)) {
                                    dragging = false;
                                    // Passing true makes prepareLoad page from the last row's
                                    // Position and show loadingBar rather than the swipe spinner.
                                    triggerLoad(LeaderboardFragment.this, true);
                                }
                            }
                        }
                    });
                    // The adapter and divider are added only once per RecyclerView, so dividers do
                    // not stack. Later loads just notify, because the adapter reads the new
                    // entries from the fragment.
                    if (recyclerView.getAdapter() == null) {
                        adapter = new LeaderboardAdapter(LeaderboardFragment.this, textColor);
                        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation());
                        recyclerView.addItemDecoration(dividerItemDecoration);
                        recyclerView.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                    // On the first load, scroll to the current user's row
                    if (offset < 0) {
                        // Index 3 is the first list row, since indexes 0 to 2 sit in the header.
                        // userScrollIndex becomes the user's entries index minus 2, so a user at index
                        // 10 gives 8.
                        for (int i = 3; i < size; i++) {
                            DataRow dataRow = rows.get(i);
                            // With an empty currentUserId no row matches, and userScrollIndex
                            // keeps its previous value.
                            if (!StringUtils.isEmpty(currentUserId) && dataRow.values.get("RegistrantId").equals(currentUserId)) {
                                userScrollIndex = i - 2;
                                break;
                            }
                        }
                        // The list scrolls only when the user is at entries index 7 or later. With
                        // the user at index 10, userScrollIndex is 8 and the list scrolls to adapter
                        // position 6. That is entries index 9, the row just above the user's row
                        // at adapter position 7 (adapter position = entries index - 3).
                        if (userScrollIndex > 0 && 4 < userScrollIndex) {
                            layoutManager.scrollToPosition(userScrollIndex - 2);
                        }
                    }
                    // offset here is the parameter the load was started with. A
                    // refresh started from beyond position 3 stacks the list from its end.
                    if (!isShowProgress && 3 < offset) {
                        // The flag lives on this load's layout manager, so the next load with four
                        // or more rows starts again from a fresh, non-stacked manager.
                        layoutManager.setStackFromEnd(true);
                    }
                    break;
            }
        } else if (entries == null || entries.isEmpty()) {
            showEmptyState();
        }
    }

    /**
     * An anonymous user is blocked only when the login mode is "loginenabled"; in that case the
     * tap is just logged. Otherwise the row's RegistrantId is passed as the "id" extra to the
     * attendee detail screen.
     */
    private void openDetail(DataRow row) {
        if (!UserSession.isLoggedIn(getContext()) && UserSession.getLoginMode(getContext()).equals("loginenabled")) {
            Logger.instance.log("TC: Leaderboard", "No permission for details");
        } else {
            Intent intent = new Intent();
            intent.putExtra("id", row.values.get("RegistrantId"));
            Navigator.open(getActivity(), intent, Navigator.ATTENDEE_DETAIL, LocalizedStrings.getString("attendee_title_detail"));
        }
    }

    /**
     * The task is static and holds the fragment only through a WeakReference, so a pending fetch
     * does not keep a destroyed fragment alive. Each callback re-reads the reference and stops if
     * it is cleared.
     */
    private static class LoadDataTask extends AsyncTask<Integer, Void, List<DataRow>> {

        private boolean isShowProgress;
        private WeakReference<LeaderboardFragment> leaderboardWeakReference;
        private int offset;

        /**
         * isShowProgress and offset are fixed per task and handed back to onDataLoaded, which uses
         * them to choose the indicator and the scroll behaviour for these rows.
         */
        private LoadDataTask(LeaderboardFragment fragment, boolean isShowProgress, int offset) {
            super();
            this.leaderboardWeakReference = new WeakReference<>(fragment);
            this.isShowProgress = isShowProgress;
            this.offset = offset;
        }

        @Override
        protected List<DataRow> doInBackground(Integer... params) {
            // The method returns null when the fragment is gone or detached (getContext null), and
            // the callbacks then treat the result as no rows. Only the application context is
            // passed to the fetcher.
            final LeaderboardFetcher fetcher = new LeaderboardFetcher();
            LeaderboardFragment fragment = leaderboardWeakReference.get();
            Context context = fragment == null ? null : fragment.getContext();
            if (context == null) {
                return null;
            }
            return fetcher.fetch(context.getApplicationContext(), offset);
        }

        @Override
        protected void onCancelled(List<DataRow> rows) {
            super.onCancelled(rows);
            if (leaderboardWeakReference.get() == null) {
                return;
            }
            triggerUpdate(leaderboardWeakReference.get(), rows, isShowProgress, offset);
            if (leaderboardWeakReference.get().loadingBar != null) {
                if (isShowProgress) {
                    leaderboardWeakReference.get().loadingBar.setVisibility(View.GONE);
                } else {
                    leaderboardWeakReference.get().swipeRefresh.setRefreshing(false);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (leaderboardWeakReference.get() != null && leaderboardWeakReference.get().loadingBar != null) {
                if (isShowProgress) {
                    leaderboardWeakReference.get().loadingBar.setVisibility(View.VISIBLE);
                } else {
                    leaderboardWeakReference.get().loadingBar.setVisibility(View.GONE);
                }
            }
        }

        @Override
        protected void onPostExecute(List<DataRow> rows) {
            super.onPostExecute(rows);
            if (leaderboardWeakReference.get() == null) {
                return;
            }
            triggerUpdate(leaderboardWeakReference.get(), rows, isShowProgress, offset);
            if (isShowProgress) {
                if (leaderboardWeakReference.get().loadingBar != null) {
                    leaderboardWeakReference.get().loadingBar.setVisibility(View.GONE);
                }
            } else {
                if (leaderboardWeakReference.get().loadingBar != null) {
                    leaderboardWeakReference.get().swipeRefresh.setRefreshing(false);
                }
            }
        }
    }

    /**
     * Shows the empty view with the instruction text and hides the leaderboard and loading views;
     * it does nothing when the view is not available.
     */
    private void showEmptyState() {
        if (null != getView()) {
            getView().findViewById(R.id.view_empty).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.view_leader_board).setVisibility(View.GONE);
            getView().findViewById(R.id.view_loading).setVisibility(View.GONE);
            ((TextView) getView().findViewById(R.id.tv_message)).setText(LocalizedStrings.getString("leaderboard_label_instruction_text"));
        }
    }


    /**
     * Opens the info screen
     */
    private void showInfo() {
        Navigator.openScreen(getActivity(), new Intent(), Navigator.INFO, LocalizedStrings.getString("aroundme_label_info"), Navigator.Target.Activity, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentRegistry.register(this, FragmentRegistry.get("104", "list", null));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        setHasOptionsMenu(true);
        loadData(lastOffset, false);
        currentUserId = UserSession.getCurrentUser(getContext().getApplicationContext()).getString("id");
        if (null != getArguments()) {
            // The event is sent only when arguments exist; a missing "launcherid" is sent as null.
            Analytics.instance.trackEvent("launcher", getArguments().getString("launcherid", null), "leaderboardv2");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Item id 77 is the id matched in onOptionsItemSelected to open the info screen.
        MenuItem info = menu.add(0, 77, 0, LocalizedStrings.getString("aroundme_label_info"));
        info.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        info.setIcon(ViewUtils.tintDrawable(getActivity(), R.drawable.ic_info, LocalizedStrings.getColor("navigationColor")));
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Slot 1's ring gets a 4dp stroke and slots 2 and 3 get 2dp, all white, and only when the
        // background is a GradientDrawable. Points start as "0 " plus the short label, shown until
        // a load binds real values.
        final View root = inflater.inflate(R.layout.layout_leader_board, container, false);
        recyclerView = root.findViewById(R.id.rv_leader);
        textColor = LocalizedStrings.getColor("textcolor");
        root.findViewById(R.id.rl_top_leader).setBackgroundColor(LocalizedStrings.getColor("navbarColor"));
        int whiteStrokeWidth = DisplayUtils.dpToPx(4f, getContext()), greyStrokeWidth = DisplayUtils.dpToPx(2f, getContext());
        profilePic1Container = root.findViewById(R.id.view_profile_pic1);
        Drawable profilePic1Bg = profilePic1Container.getBackground();
        if (profilePic1Bg instanceof GradientDrawable) {
            ((GradientDrawable) profilePic1Bg).setStroke(whiteStrokeWidth, Color.WHITE);
        }
        profilePic2Container = root.findViewById(R.id.view_profile_pic2);
        Drawable profilePic2Bg = profilePic2Container.getBackground();
        if (profilePic2Bg instanceof GradientDrawable) {
            ((GradientDrawable) profilePic2Bg).setStroke(greyStrokeWidth, Color.WHITE);
        }
        profilePic3Container = root.findViewById(R.id.view_profile_pic3);
        Drawable profilePic3Bg = profilePic3Container.getBackground();
        if (profilePic3Bg instanceof GradientDrawable) {
            ((GradientDrawable) profilePic3Bg).setStroke(greyStrokeWidth, Color.WHITE);
        }

        profileImage1 = root.findViewById(R.id.iv_profile_picture1);
        profileImage2 = root.findViewById(R.id.iv_profile_picture2);
        profileImage3 = root.findViewById(R.id.iv_profile_picture3);

        profileImage1.setOnClickListener(this);
        profileImage2.setOnClickListener(this);
        profileImage3.setOnClickListener(this);

        name1 = root.findViewById(R.id.tv_name1);
        name2 = root.findViewById(R.id.tv_name2);
        name3 = root.findViewById(R.id.tv_name3);

        points1 = root.findViewById(R.id.tv_point1);
        points2 = root.findViewById(R.id.tv_point2);
        points3 = root.findViewById(R.id.tv_point3);

        points1.setText("0 " + LocalizedStrings.get("general_label_points_short", "pt"));
        points2.setText("0 " + LocalizedStrings.get("general_label_points_short", "pt"));
        points3.setText("0 " + LocalizedStrings.get("general_label_points_short", "pt"));

        profileInitial1 = root.findViewById(R.id.tv_profile_initial1);
        profileInitial2 = root.findViewById(R.id.tv_profile_initial2);
        profileInitial3 = root.findViewById(R.id.tv_profile_initial3);

        profileInitial1.setOnClickListener(this);
        profileInitial2.setOnClickListener(this);
        profileInitial3.setOnClickListener(this);
        loadingBar = root.findViewById(R.id.pb_loading);
        swipeRefresh = root.findViewById(R.id.view_swipe_refresh);
        swipeRefresh.setOnRefreshListener(this);
        // Runs after every lookup and listener has been set up, over the whole inflated tree.
        ViewUtils.styleViews((ViewGroup) root);
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // 77 is the info item added in onCreateOptionsMenu; the event is still passed to super.
        if (item.getItemId() == 77) {
            showInfo();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        // Header views and list rows carry their DataRow as the tag; a header slot that has not
        // been bound yet has no tag and is ignored.
        if (view.getTag() instanceof DataRow) {
            openDetail((DataRow) view.getTag());
        }
    }

    /**
     * Binds list rows from the fragment's entries, shifted by three because the first three
     * entries sit in the header. The fragment is reached through a WeakReference, so binding stops
     * once it is gone.
     */
    private static class LeaderboardAdapter extends RecyclerView.Adapter<LeaderboardAdapter.LeaderboardViewHolder> {

        private WeakReference<LeaderboardFragment> leaderboardWeakReference;
        private int textColor;

        private LeaderboardAdapter(LeaderboardFragment fragment, int textColor) {
            this.leaderboardWeakReference = new WeakReference<>(fragment);
            this.textColor = textColor;
        }

        private static class LeaderboardViewHolder extends RecyclerView.ViewHolder {

            private TextView rankView, pointsView, nameView, initialView;
            private RoundedImageView pictureView;

            /**
             * setTextColor runs after styleViews, so these four views end up with textColor
             * whatever text color the styling applied.
             */
            private LeaderboardViewHolder(View v, int textColor) {
                super(v);
                rankView = v.findViewById(R.id.tv_rank);
                pointsView = v.findViewById(R.id.tv_points);
                nameView = v.findViewById(R.id.tv_name);
                initialView = v.findViewById(R.id.tv_profile_initial);
                pictureView = v.findViewById(R.id.iv_profile_picture);
                pictureView.setIconType(1);
                ViewUtils.styleViews((ViewGroup) v);
                rankView.setTextColor(textColor);
                pointsView.setTextColor(textColor);
                nameView.setTextColor(textColor);
                initialView.setTextColor(textColor);
            }
        }

        @Override
        public void onBindViewHolder(LeaderboardViewHolder holder, int position) {
            if (leaderboardWeakReference.get() == null) {
                return;
            }
            // The first three entries are shown in the header, the list starts after them
            DataRow row = leaderboardWeakReference.get().entries.get(position + 3);
            // The rank shown is the row's "Position" value, not the adapter position.
            holder.rankView.setText(row.values.get("Position"));
            holder.pointsView.setText(row.values.get("Points"));
            String rowFirstName = row.values.get("FirstName");
            String rowSecondName = row.values.get("Name");
            StringBuilder finalName = new StringBuilder();
            if (!StringUtils.isEmpty(rowFirstName)) {
                finalName.append(rowFirstName);
                finalName.append(" ");
            }
            if (!StringUtils.isEmpty(rowSecondName)) {
                finalName.append(rowSecondName);
            }
            holder.nameView.setText(finalName.toString());
            String imageUrl = row.values.get("ImageUrl");
            // A literal "null" string also counts as no image and shows the initials.
            if (imageUrl != null && !imageUrl.isEmpty() && !"null".equals(imageUrl)) {
                holder.pictureView.setVisibility(View.VISIBLE);
                holder.initialView.setVisibility(View.GONE);
                ImageLoader.load(holder.pictureView, row.values.get("ImageUrl"));
            } else {
                holder.pictureView.setVisibility(View.GONE);
                holder.initialView.setVisibility(View.VISIBLE);
                holder.initialView.setText(StringUtils.getInitials(rowFirstName, rowSecondName));
            }
            // The current user's row gets the highlight color. Every other row is set back to
            // white explicitly, because a recycled holder may still carry the highlight.
            if (!StringUtils.isEmpty(leaderboardWeakReference.get().currentUserId) && row.values.get("RegistrantId").equals(leaderboardWeakReference.get().currentUserId)) {
                holder.itemView.setBackgroundColor(LocalizedStrings.getColor("premiumCellBgColor"));
            } else {
                holder.itemView.setBackgroundColor(Color.WHITE);
            }
            // The fragment handles the click, and the tag set on the next line is what onClick
            // reads.
            holder.itemView.setOnClickListener(leaderboardWeakReference.get());
            holder.itemView.setTag(row);
            // Unlike the header, which uses the slot number, this description uses the row's
            // "Position" value as the rank.
            String contentDescription = String.format(LocalizedStrings.getString("leaderboard_label_user_info_android"), finalName.toString(), row.values.get("Position"), row.values.get("Points"));
            holder.itemView.setContentDescription(contentDescription);
        }

        @Override
        public LeaderboardViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            final View row = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.layout_leader_board_list_item, viewGroup, false);
            return new LeaderboardViewHolder(row, textColor);
        }

        @Override
        public int getItemCount() {
            if (leaderboardWeakReference.get() != null && leaderboardWeakReference.get().entries != null) {
                return leaderboardWeakReference.get().entries.size() - 3;
            }
            return 0;
        }

    }

    /**
     * Lets LoadDataTask pass its result to onDataLoaded on the main thread.
     */
    static void triggerUpdate(LeaderboardFragment fragment, List<DataRow> rows, boolean isShowProgress, int offset) {
        fragment.onDataLoaded(rows, isShowProgress, offset);
    }

    /**
     * Used by the scroll listener to request the next page.
     */
    static void triggerLoad(LeaderboardFragment fragment, boolean isShowProgress) {
        fragment.requestLoad(isShowProgress);
    }

    @Override
    public void onRefresh() {
        requestLoad(false);
    }

    /**
     * Derives the offset from loaded rows. No rows gives 0. One row uses that row, and two or
     * three use the last. With four or more, paging (true) uses the last row and refresh (false)
     * uses entries index 3, the first list row. Refresh then goes back 25: a Position of 40 gives
     * 15, and 10 gives 0.
     */
    private synchronized void prepareLoad(boolean isShowProgress) {
        int localOffset = 0;
        if (entries != null && !entries.isEmpty()) {
            int size = entries.size();
            final DataRow lastRow;
            if (1 == size) {
                lastRow = entries.get(0);
            } else if (3 >= size) {
                lastRow = entries.get(size - 1);
            } else {
                if (isShowProgress) {
                    lastRow = entries.get(size - 1);
                } else {
                    lastRow = entries.get(3);
                }
            }
            try {
                // A missing or non-numeric Position throws NumberFormatException here, which
                // aborts the load and stops the spinner for refreshes.
                localOffset = Integer.valueOf(lastRow.values.get("Position"));
            } catch (NumberFormatException e) {
                if (!isShowProgress) {
                    swipeRefresh.setRefreshing(false);
                }
                return;
            }
            // A refresh reloads from 25 positions before the first list row
            if (!isShowProgress) {
                localOffset -= 25;
                localOffset = Math.max(localOffset, 0);
            }
        }
        Logger.instance.log("TC : Leaderboard", "Offsets : " + lastOffset + " : " + localOffset);
        // The same offset with a task still running is skipped. Otherwise the offset is stored,
        // which also makes every later load's offset non-negative, so the scroll to the user's row
        // happens only on the first load.
        if (lastOffset == localOffset && loadTask != null && AsyncTask.Status.RUNNING == loadTask.getStatus()) {
            Logger.instance.log("TC : Leaderboard", "Already loading data so skip");
        } else {
            lastOffset = localOffset;
            loadData(localOffset, isShowProgress);
        }
    }

}
