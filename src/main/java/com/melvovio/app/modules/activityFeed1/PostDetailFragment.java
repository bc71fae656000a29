/*
 * Shows one activity-feed post and its comments in a pull-to-refresh screen. onActivityCreated
 * reads the post id from the arguments and starts a LoadCommentsTask. On a background thread, the
 * task reads the event's like and comment switches, fetches the post and hands it to showPost
 * through a progress update, then fetches a page of comments for showComments. Scrolling to the
 * end of the list asks for the next page, using the current comment count as the offset. Taps on
 * like, reply, share, report and the links inside the post text are routed by onClick and the text
 * view's link listener. Changed like and comment counts are kept in fields and returned to the
 * calling screen as an activity result on back press.
 */
package com.melvovio.app.modules.activityFeed1;

import android.Manifest.permission;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.AppPrefs;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.DateFormatter;
import com.melvovio.app.utils.EventState;
import com.melvovio.app.utils.ExternalLinks;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.Logger;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.FragmentRegistry;
import com.melvovio.app.utils.PostDownloader;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.UrlConfig;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.app.views.MelvovioTextView;
import com.melvovio.app79247924.R;

import database.Database;
import localization.LocalizedStrings;
import session.UserSession;
import viewmodel.PostViewModel;

import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for every tappable view it wires up, with onClick choosing the
 * action by view id, and as the swipe-refresh listener.
 */
public class PostDetailFragment extends BaseFragment implements View.OnClickListener,SwipeRefreshLayout.OnRefreshListener {
    /**
     * Read from the "KEY_EXTRA_DATA" argument in onActivityCreated. It is passed to every
     * LoadCommentsTask and used as the analytics id for screen, share and picture events.
     */
    private String postId;
    /**
     * Used both as the share menu item id and as the permission request code, so
     * onOptionsItemSelected and onRequestPermissionsResult match on the same value.
     */
    private static final int REQ_CODE_SHARE = 77;

    private RoundedImageView profileImage;
    private TextView initialText;
    private TextView nameText;
    private MelvovioTextView postText;
    private ImageView postImage;
    private View likeView;
    private ImageView likeIcon;
    private TextView likeCountText;
    private View replyView;
    private ImageView replyIcon;
    private TextView replyCountText;
    private ImageView shareIcon;
    private View shareView;
    private ImageView postTypeIcon;
    private TextView postTimeText;
    private TextView commentsLabel;
    private RecyclerView commentsList;
    private TextView locationText;
    private View postImageText;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Offset of the next comment page. loadNextCommentsPage sets it to the number of comments
     * already held, and onRefresh resets it to 0.
     */
    private int loadedCount = 0;

    /**
     * Holds at most one share download; doShare cancels the running one before starting another.
     */
    private PostDownloader.ShareDownloadTask downloadTask;
    /**
     * The post last drawn by showPost. It stays null until the first fetch returns, which is why
     * most click handlers check it before acting.
     */
    private DataRow currentPost;
    /**
     * Post waiting for the storage permission dialog; onRequestPermissionsResult consumes it and
     * clears it.
     */
    private DataRow pendingSharePost;
    /**
     * Created in onActivityCreated and read both by showPost and by the comment adapter to turn
     * server timestamps into relative times.
     */
    private SimpleDateFormat dateFormat;

    private HashMap<String, String> mentionIds;

    /**
     * Backing list of the comment adapter. It is created on the first non-empty page and set back
     * to null in onDestroyView, so the adapter then reports zero items.
     */
    private List<DataRow> comments;
    private CommentAdapter commentAdapter;
    private LoadCommentsTask loadTask;
    /**
     * Scroll measurements refreshed in onScrolled on each downward scroll to decide whether the
     * end of the list is visible.
     */
    private int visibleItemCount;
    private int firstVisibleItem;
    private int totalItemCount;
    /**
     * Set when the user starts dragging the list and cleared when a page load fires, so one drag
     * gesture requests at most one further page.
     */
    private boolean canLoadMore;

    private PostViewModel viewModel;

    /**
     * Comes from the "shareEnabled" argument and decides both whether the share menu item is added
     * and whether the share view is shown.
     */
    private boolean shareEnabled = false;

    /**
     * These three stay empty until a like or a new comment changes them; onBackPressed sends only
     * the non-empty ones back to the caller.
     */
    private String likeCountUpdate;
    private String commentCountUpdate;
    private String likedByUserUpdate;
    private int textColor;

    /**
     * Written by LoadCommentsTask from the event's feed settings before the post is published,
     * then read by showPost and showLikes to hide the like and reply rows.
     */
    private boolean likesDisabled = false;
    private boolean commentsDisabled = false;
    private ImageView reportIcon;
    private TextView likeDetailText;
    private ImageView likeDetailIcon;
    /**
     * Shared by the post's report icon and each comment's report icon. The toast shows the
     * reported message when sent is true and the generic error otherwise, and only while the
     * fragment still has a context.
     */
    private ReportDialog.OnReportListener reportListener = new ReportDialog.OnReportListener() {
        @Override
        public void onReportSent(boolean sent) {
            if (getContext() != null) {
                Toast.makeText(getContext(), LocalizedStrings.getString(sent ? "activityfeed_message_reported" : "general_alert_message_something_wrong"), Toast.LENGTH_LONG).show();
            }
        }
    };


    /**
     * Uses the number of comments already shown as the next offset. For example, with 20 comments
     * held, page 20 is requested. Nothing happens once onDestroyView has cleared the list.
     */
    private void loadNextCommentsPage() {
        if (comments == null) {
            return;
        }
        loadedCount = comments.size();
        loadComments(false, false, loadedCount);
    }

    /**
     * The result comes from UserSession.isLoggedIn; callers show the no-network message when it is
     * false.
     */
    private boolean hasNetworkConnection() {
        return UserSession.isLoggedIn(getContext());
    }

    /**
     * Keeps at most one comment load running. index is the offset of the first comment to fetch
     * and doubles as the task's request id. A running task for the same offset is left alone
     * unless forceLoad is set, so repeated scroll triggers at the same position don't start
     * duplicate fetches. A different offset or a forced load cancels the running task first, and
     * a finished task is replaced.
     */
    private void loadComments(boolean forceLoad, boolean fetchPost, int index) {
        if (loadTask != null) {
            if (forceLoad || index != loadTask.getRequestId() || loadTask.getStatus() == AsyncTask.Status.FINISHED) {
                loadTask.cancel(true);
                loadTask = null;
            } else {
                Logger.instance.log("TC : ActivityFeedFragment", "Skipping ");
                return;
            }
        }
        // The index becomes the task's request id, which LoadCommentsTask also sends as the page
        // offset and uses to decide whether results replace the list.
        loadTask = new LoadCommentsTask(this, fetchPost, index);
        loadTask.execute(postId);
    }

    /**
     * Opens ActivityFeedFragment in a new activity, filtered to the tag. The tag arrives without
     * its leading character, as cut off by the link listener.
     */
    private void openHashtagScreen( String tag) {
        Intent intent = new Intent();
        intent.putExtra("type", "KEY_SOURCE_HASHTAG");
        intent.putExtra("KEY_EXTRA_DATA", tag);
        Navigator.startScreen(getActivity(), intent, ActivityFeedFragment.class.getCanonicalName(), LocalizedStrings.getString("attendee_title_detail"), Navigator.Target.Activity, true);
    }

    private void openTwitterHashtag(String tag) {
        String url = "https://twitter.com/hashtag/" +
                tag;
        Context context = getContext().getApplicationContext();
        final String pkgName = "com.twitter.android";
        if (isAppInstalled(context, pkgName)) {
            AppPrefs.ShareFlags.setShareOpened(getContext(), true);
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setPackage(pkgName);
            intent.setData(Uri.parse(url));
            openUrl(url);
        } else {
            openUrl(url);
        }
    }

    private void openFacebookPost(String[] ids) {
        if (ids == null || 2 > ids.length) {
            return;
        }
        String url = String.format("https://www.facebook.com/%1$s/posts/%2$s", ids[0], ids[1]);
        Context context = getContext().getApplicationContext();
        final String pkgName = "com.facebook.katana";
        if (isAppInstalled(context, pkgName)) {
            AppPrefs.ShareFlags.setShareOpened(getContext(), true);
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setPackage(pkgName);
            intent.setData(Uri.parse(url));
            openUrl(url);
        } else {
            openUrl(url);
        }
    }

    private void openTwitterStatus(String name, String id) {
        if (StringUtils.isEmpty(name) || StringUtils.isEmpty(id)) {
            return;
        }

        String url = String.format("https://twitter.com/%1$s/status/%2$s", name, id);
        Context context = getContext().getApplicationContext();
        final String pkgName = "com.twitter.android";
        if (isAppInstalled(context, pkgName)) {
            AppPrefs.ShareFlags.setShareOpened(getContext(), true);
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setPackage(pkgName);
            intent.setData(Uri.parse(url));
            openUrl(url);
        } else {
            openUrl(url);
        }
    }

    private boolean isAppInstalled(Context context, String packageName) {
        return false;
    }

    /**
     * A mention not found in mentionIds, or one whose id is empty, shows the generic error toast.
     * A user who is not logged in, when the login mode is "loginenabled", is only logged and
     * nothing opens.
     */
    private void openMentionProfile(String mention, int position) {
        String id = mentionIds != null ? mentionIds.get(mention) : null;
        if (StringUtils.isEmpty(id)) {
            Toast.makeText(getContext(), LocalizedStrings.getString("general_alert_message_something_wrong"), Toast.LENGTH_LONG).show();

            return;
        }

        if (!UserSession.isLoggedIn(getContext()) && UserSession.getLoginMode(getContext()).equals("loginenabled")) {
            Logger.instance.log("Leaderboard", "No permission for details");
            return;
        }

        Intent intent = new Intent();
        intent.putExtra("id", id);
        Navigator.open(getActivity(), intent, Navigator.ATTENDEE_DETAIL, LocalizedStrings.getString("attendee_title_detail"));
    }

    /**
     * The link comes from the shown post's PostId split on underscores, so it always points at the
     * current post.
     */
    private void openFacebookPostById(String mention) {
        String postId = currentPost.values.get("PostId");
        if (StringUtils.isEmpty(postId)) {
            return;
        }

        openFacebookPost(postId.split("_"));
    }

    /**
     * Uses the shown post's PostId as the status id and its UserName as the account;
     * openTwitterStatus does nothing if either is empty.
     */
    private void openTwitterPostById(String mention) {
        String postId = currentPost.values.get("PostId");
        String username = currentPost.values.get("UserName");

        openTwitterStatus(username, postId);
    }

    /**
     * An empty URL shows the generic error, and an offline device shows the no-internet message.
     * Otherwise the trimmed URL is handed to ExternalLinks.
     */
    private void openUrl(String url) {
        if (StringUtils.isEmpty(url)) {
            Toast.makeText(getContext(), LocalizedStrings.getString("general_alert_message_something_wrong"), Toast.LENGTH_LONG).show();
            return;
        }

        if (!NetworkUtils.isNetworkAvailable()) {
            Toast.makeText(getContext(), LocalizedStrings.getString("checkin_label_no_internet"), Toast.LENGTH_LONG).show();
            return;
        }
        ExternalLinks.openWebUrl(this,url.trim(),"");
    }

    /**
     * data is the new comment as text, parsed by PostApi.parsePost. A ReplyCount of "4" becomes
     * "5" on screen and in the shown post, and the comment is appended without clearing the list.
     * A missing or non-numeric count skips everything, including adding the comment.
     */
    private void onCommentPosted(String data) {
        if (currentPost == null) {
            return;
        }

        String count = currentPost.values.get("ReplyCount");
        if (StringUtils.isEmpty(count)) {
            return;
        }

        try {
            int replyCount = Integer.parseInt(count);
            int newCount = replyCount + 1;
            currentPost.values.put("ReplyCount", String.valueOf(newCount));
            replyCountText.setText(String.valueOf(newCount));
            replyIcon.setAlpha(0.2f);

            DataRow post = new PostApi().parsePost(data);
            List<DataRow> newComments = new ArrayList<>();
            newComments.add(post);
            showComments(newComments, false);
            // Remembered so onBackPressed can hand the new count to the calling screen.
            commentCountUpdate = currentPost.values.get("ReplyCount");
        } catch (NumberFormatException ignored) {

        }

    }

    /**
     * Starts a new plain thread for PostApi.performLike so the request does not run on the calling
     * thread; the callback is passed through unchanged.
     */
    private void likeInBackground(final Context context, final DataRow post, final PostApi.Callback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final PostApi api = new PostApi();
                api.performLike(context, post, callback);
            }
        }).start();
    }

    /**
     * The like call runs on its own thread. The callback must get the old row as oldResult and the new
     * row as newResult, both DataRow; anything else is ignored. The new like state is copied into the
     * shown post and remembered for onBackPressed.
     */
    private void likePost(DataRow post) {
        if (!NetworkUtils.isNetworkAvailable()) {
            Toast.makeText(getContext(), LocalizedStrings.getString("checkin_label_no_internet"), Toast.LENGTH_LONG).show();
            return;
        }

        Context context = getContext().getApplicationContext();
        likeInBackground(context, post, new PostApi.Callback() {
            @Override
            public void onResult(Object oldResult, Object newResult) {
                if (oldResult == null || newResult == null) {
                    return;
                }
                DataRow oldRow = null, newRow = null;
                if (oldResult instanceof DataRow) {
                    oldRow = (DataRow) oldResult;
                }
                if (newResult instanceof DataRow) {
                    newRow = (DataRow) newResult;
                }
                if (oldRow == null || newRow == null) {
                    return;
                }
                // Copies the like state, count and last liker into the shown row before redrawing,
                // so currentPost keeps matching the screen.
                oldRow.values.put("Like", newRow.values.get("Like"));
                oldRow.values.put("LikeCount", newRow.values.get("LikeCount"));
                oldRow.values.put("LastLike", newRow.values.get("LastLike"));
                likedByUserUpdate = newRow.values.get("Like");
                likeCountUpdate = newRow.values.get("LikeCount");
                PostDetailFragment.updateLikes(PostDetailFragment.this, oldRow);
            }
        });
    }

    /**
     * Opens the comments screen with screen type 1 and the post's own PostId, titled with the
     * localized comment action.
     */
    private void openCommentScreen(DataRow post) {
        String title = LocalizedStrings.getString("activityfeed_action_comment");
        String postId = post.values.get("PostId");
        openCommentsScreen(1, title, postId);
    }

    /**
     * From Android 6.0 both storage permissions must already be granted to share at once.
     * Otherwise the post is parked in pendingSharePost and both permissions are requested under
     * REQ_CODE_SHARE. Older versions grant them at install, so sharing proceeds directly.
     */
    private void sharePost(DataRow post) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean hasPermission = (ContextCompat.checkSelfPermission(getActivity(), permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
            boolean hasReadPermission = (ContextCompat.checkSelfPermission(getActivity(), permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
            if (hasPermission && hasReadPermission) {
                doShare(post);
            } else {
                pendingSharePost = post;
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{permission.WRITE_EXTERNAL_STORAGE, permission.READ_EXTERNAL_STORAGE}, REQ_CODE_SHARE);
            }
        } else {
            doShare(post);
        }
    }

    /**
     * Only posts whose Type is "picture" share an image; for every other post the task runs with
     * an empty image URL.
     */
    private void doShare(DataRow post) {
        Analytics.instance.trackEvent("share", "post", postId);

        String type = post.values.get("Type");

        String imageUrl = StringUtils.isEmpty(type) || !"picture".equals(type) ? "" : post.values.get("PostImage");
        if (downloadTask != null) {
            downloadTask.cancel(true);
            downloadTask = null;
        }

        // Fills the share link template with the current event id and the post's PostId.
        String url = String.format(UrlConfig.getUrl(getContext(), "activityfeed2/event/%1$s/post/%2$s"),
                EventState.getInstance().getEventId(), post.values.get("PostId"), "");
        // The task gets the fragment, the share link, the post image text view and the post, and
        // is executed with the image URL.
        downloadTask = new PostDownloader.ShareDownloadTask(this, url, postImageText, post);
        downloadTask.execute(imageUrl);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentRegistry.register(this, FragmentRegistry.get("103", "detail", postId));
    }

    /**
     * Only request code 0 with RESULT_OK and non-empty "type" and "KEY_EXTRA_DATA" extras are
     * handled, and of those only the comment-success type, which adds the new comment.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode != 0 || Activity.RESULT_OK != resultCode) {
            return;
        }
        if (data == null) {
            return;
        }
        String type = data.getStringExtra("type");
        String dataText = data.getStringExtra("KEY_EXTRA_DATA");
        if (StringUtils.isEmpty(type) || StringUtils.isEmpty(dataText)) {
            return;
        }
        if ("KEY_COMMENT_SUCCESS".equals(type)) {
            onCommentPosted(dataText);
        }
    }

    /**
     * Reads the post id and share switch from the arguments. A missing or empty post id closes the
     * host activity and nothing is loaded.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getArguments() != null) {
            postId = getArguments().getString("KEY_EXTRA_DATA", "");
            shareEnabled = getArguments().getBoolean("shareEnabled", false);
        }
        if (StringUtils.isEmpty(postId)) {
            Logger.instance.log("TC : ActivityFeedFragment", "Detail screen data not available");
            getActivity().finish();
            return;
        }
        Analytics.instance.trackScreen("post", postId, "postDetail");

        setHasOptionsMenu(true);
        showProgress(true);

        // Scoped to the host activity, so the view model is shared with other fragments of that
        // activity.
        viewModel = ViewModelProviders.of(getActivity()).get(PostViewModel.class);

        // Fixed English locale and UTC, so server timestamps in this pattern parse the same on any
        // device. It is created before the first load because showPost and the adapter parse with
        // it.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.ENGLISH);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // First load: forced, fetches the post before the comments, and starts at loadedCount,
        // which is 0 on a fresh fragment.
        loadComments(true, true, loadedCount);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (shareEnabled) {
            // The item id is REQ_CODE_SHARE, the value onOptionsItemSelected checks for. The item
            // is always shown in the action bar with a share icon tinted in the navigation color.
            MenuItem item = menu.add(0, REQ_CODE_SHARE, 0, LocalizedStrings.getString("general_action_share"));
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(ViewUtils.tintDrawable(getActivity(),
                    R.drawable.ic_holo_share, LocalizedStrings.getColor("navigationColor")));
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Binds every view the screen updates later. Several of them get their click listener only
        // once showPost has a post to act on.
        View root = inflater.inflate(R.layout.layout_post_detail, container, false);

        likeDetailText = root.findViewById(R.id.tv_like_detail);
        likeDetailIcon = root.findViewById(R.id.iv_like_detail);
        profileImage = root.findViewById(R.id.iv_profile_picture);
        initialText = root.findViewById(R.id.tv_initial);
        nameText = root.findViewById(R.id.tv_name);
        postText = root.findViewById(R.id.tv_post_text);
        postImage = root.findViewById(R.id.iv_post_image);
        likeView = root.findViewById(R.id.view_like);
        likeIcon = root.findViewById(R.id.iv_like);
        likeCountText = root.findViewById(R.id.tv_like);
        replyView = root.findViewById(R.id.view_reply);
        replyIcon = root.findViewById(R.id.iv_reply);
        replyCountText = root.findViewById(R.id.tv_reply);
        shareIcon = root.findViewById(R.id.iv_share);
        shareView = root.findViewById(R.id.ll_share);
        postTypeIcon = root.findViewById(R.id.iv_post_type);
        reportIcon = root.findViewById(R.id.iv_report_abuse_post);
        postTimeText = root.findViewById(R.id.tv_post_time);
        commentsLabel = root.findViewById(R.id.tv_comments);
        commentsList = root.findViewById(R.id.rv_comments);
        locationText = root.findViewById(R.id.tv_location);
        postImageText = root.findViewById(R.id.view_post_image_text);
        swipeRefresh = root.findViewById(R.id.view_swipe_refresh);

        // These mode types match the link listener's cases below: 4 for contacts, 2 for links and
        // 0 for hashtags. Mode 5 for mentions is turned on in showPost once the post has mentions.
        postText.setModeType(4);
        postText.setModeType(2);
        postText.setModeType(0);
        postText.setClickListener(new MelvovioTextView.OnLinkClickListener() {
            @Override
            public void onLinkClick(Context context,int type, String linkText,int start, int end) {
                // An empty link text shows a short error toast instead of opening anything.
                if (StringUtils.isEmpty(linkText)) {
                    Toast.makeText(context, LocalizedStrings.getString("general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
                    return;
                }

                switch (type) {
                    case 0:
                        // hashtag, passed on without its leading character
                        PostDetailFragment.handleHashtag(PostDetailFragment.this, linkText.trim().substring(1));
                        break;
                    case 2:
                        // Plain links go through openUrl, which checks for an empty URL and for
                        // network access.
                        PostDetailFragment.openLink(PostDetailFragment.this, linkText);
                        break;
                    case 4:
                        // Contact links are trimmed and passed to ExternalLinks.openContact with
                        // the host activity.
                        ExternalLinks.openContact(getActivity(), linkText.trim());
                        break;
                    case 5:
                        // custom pattern set from the post's mentions
                        PostDetailFragment.handleMentionLink(PostDetailFragment.this, linkText.trim(), start);
                        break;
                }
            }
        });

        ViewUtils.styleViews((ViewGroup) root);

        // The localized text color is applied to each text view and kept in textColor for the
        // comment adapter and its view holders.
        textColor = LocalizedStrings.getColor("textcolor");
        initialText.setTextColor(textColor);
        nameText.setTextColor(textColor);
        postText.setTextColor(textColor);
        likeCountText.setTextColor(textColor);
        replyCountText.setTextColor(textColor);
        postTimeText.setTextColor(textColor);
        commentsLabel.setTextColor(textColor);
        locationText.setTextColor(textColor);

        postImage.setOnClickListener(this);

        // The report icon shares the generic image description, while the share icon gets the
        // share action text.
        String accImage = LocalizedStrings.getString("general_label_image");
        profileImage.setContentDescription(accImage);
        postImage.setContentDescription(accImage);
        postTypeIcon.setContentDescription(accImage);
        shareIcon.setContentDescription(LocalizedStrings.getString("general_action_share"));
        reportIcon.setContentDescription(accImage);

        reportIcon.setOnClickListener(this);

        return root;
    }

    /**
     * Static entry point so the scroll listener can ask for the next page.
     */
    static void loadMoreComments(PostDetailFragment fragment) {
        fragment.loadNextCommentsPage();
    }

    /**
     * Cancels the running load so it does not work against the destroyed views, and drops the
     * comment list so the adapter reports zero items. The next view then gets a new adapter on its
     * first page.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        comments = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Share is ignored until a post has loaded, and shows the no-network message when
        // hasNetworkConnection is false.
        switch (item.getItemId()) {
            case REQ_CODE_SHARE:
                if (currentPost == null) {
                    break;
                }
                if (hasNetworkConnection()) {
                    sharePost(currentPost);
                } else {
                    showNoNetworkMessage();
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Only the first grant result, the write permission, decides whether the parked post is
     * shared. The parked post is cleared in both cases, so a later denial cannot share a stale
     * post.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_CODE_SHARE) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                doShare(pendingSharePost);
            }
            pendingSharePost = null;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setBackgroundColor(Color.parseColor("#eeeeee"));
        // The like summary text and its heart icon take the action overlay color, the same color
        // showPost uses to tint the post type icon.
        int overlayColor = LocalizedStrings.getColor("actionImageOverlayColor");
        likeDetailText.setTextColor(overlayColor);
        Drawable icon = ViewUtils.tintDrawable(getContext(), R.drawable.liked, overlayColor);
        likeDetailIcon.setImageDrawable(icon);
        // Pull-to-refresh reloads the post and the first page through onRefresh.
        swipeRefresh.setOnRefreshListener(this);

    }

    @Override
    public void onClick(View view) {

        // Dispatches by view id. Like, reply and share need a loaded post and a true
        // hasNetworkConnection; name and avatar taps need only a loaded post.
        switch (view.getId()) {
            case R.id.tv_like_detail:
                if (currentPost == null) {
                    break;
                }
                openLikes(currentPost.values.get("PostId"));
                break;
            case R.id.tv_name:
                if (currentPost == null) {
                    break;
                }
                onUserClick(currentPost);
                break;
            case R.id.ll_share:
                if (currentPost == null) {
                    break;
                }
                if (hasNetworkConnection()) {
                    sharePost(currentPost);
                } else {
                    showNoNetworkMessage();
                }

                break;
            case R.id.ll_profile_picture:
                if (currentPost == null) {
                    break;
                }
                onUserClick(currentPost);
                break;
            case R.id.view_reply:
                if (currentPost == null) {
                    break;
                }
                if (hasNetworkConnection()) {

                    openCommentScreen(currentPost);
                } else {
                    showNoNetworkMessage();
                }
                break;
            case R.id.view_like:
                if (currentPost == null) {
                    break;
                }
                if (hasNetworkConnection()) {
                    likePost(currentPost);
                } else {
                    showNoNetworkMessage();
                }
                break;
            // The social bar gets this listener only in showSocialBar, which runs for Facebook,
            // Twitter and Instagram posts.
            case R.id.view_on_social:
                onSocialClick(currentPost);
                break;
            case R.id.iv_post_image:
                openImage(currentPost);
                break;
            // Reports the shown post through the view model, then opens the report dialog with the
            // view model's user id; reportListener shows the outcome.
            case R.id.iv_report_abuse_post:
                viewModel.reportPost(currentPost);

                new ReportDialog(getActivity(), viewModel.getUserId(), reportListener).show();
                break;

        }
    }


    /**
     * When nothing changed, the default back handling runs and no result is set. Otherwise
     * RESULT_OK carries only the changed values. For example, after a like without a new comment
     * the intent has the like count and liked flag but no comment count.
     */
    @Override
    public boolean onBackPressed() {
        if (StringUtils.isEmpty(likeCountUpdate) && StringUtils.isEmpty(commentCountUpdate) && StringUtils.isEmpty(likedByUserUpdate)) {
            return super.onBackPressed();
        }
        Intent intent = new Intent();
        intent.putExtra("type", "KEY_UPDATE_POST");
        if (!StringUtils.isEmpty(likeCountUpdate)) {
            intent.putExtra("KEY_LIKE_COUNT", likeCountUpdate);
        }
        if (!StringUtils.isEmpty(commentCountUpdate)) {
            intent.putExtra("KEY_COMMENT_COUNT", commentCountUpdate);
        }

        if (!StringUtils.isEmpty(likedByUserUpdate)) {
            intent.putExtra("KEY_POST_LIKED_BY_USER", likedByUserUpdate);
        }
        getActivity().setResult(Activity.RESULT_OK, intent);
        return super.onBackPressed();
    }

    /**
     * Static entry point used by the text link listener for plain links.
     */
    static void openLink(PostDetailFragment fragment, String linkText) {
        fragment.openUrl(linkText);
    }

    /**
     * Opens the comments screen in a new activity, passing the screen type and the post id.
     */
    private void openCommentsScreen(int screenType, String title, String postId) {
        Intent intent = new Intent();
        intent.putExtra("KEY_SCREEN_TYPE", screenType);
        intent.putExtra("KEY_EXTRA_DATA", postId);
        Navigator.startScreen(getActivity(), intent, Navigator.COMMENTS, title, Navigator.Target.Activity, true);
    }

    /**
     * Only Twitter and Facebook posts open anything, each through the shown post's own ids. Other
     * source types do nothing.
     */
    private void onSocialClick(DataRow post) {
        String type = post.values.get("SourceType");
        switch (type) {
            case "twitter":
                openTwitterPostById("");
                break;
            case "instagram":
                break;
            case "facebook":
                openFacebookPostById("");
                break;
            case "attendee":
                break;
            case "organizer":
                break;
            case "speaker":
                break;
            default:
                break;
        }
    }

    /**
     * Makes the social bar visible, makes it clickable and brands its color, text and icon for the
     * source. showPost calls it only for Facebook, Twitter and Instagram posts.
     */
    private void showSocialBar(String sourceType) {
        if (getView() == null) {
            return;
        }
        View bar = getView().findViewById(R.id.view_on_social);
        bar.setVisibility(View.VISIBLE);

        TextView text = bar.findViewById(R.id.tv_social);
        ImageView icon = bar.findViewById(R.id.iv_social);
        bar.setOnClickListener(this);

        switch (sourceType) {
            case "twitter":
                bar.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.twitter));
                text.setText(LocalizedStrings.getString("news_action_open_twitter"));
                icon.setImageDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.ic_share_twitter));
                break;
            case "facebook":
                bar.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.facebook));
                text.setText(LocalizedStrings.getString("news_action_open_facebook"));
                icon.setImageDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.ic_share_facebook));
                break;
            case "instagram":
                bar.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.instagram));
                text.setText(LocalizedStrings.getString("news_action_open_instagram"));
                icon.setImageDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.ic_share_instagram));
                break;
            default:
                break;
        }
    }

    /**
     * Opens the attendee detail screen for the given registrant id.
     */
    private void openProfile(String id) {
        Intent intent = new Intent();
        intent.putExtra("id", id);
        Navigator.open(getActivity(), intent, Navigator.ATTENDEE_DETAIL, LocalizedStrings.getString("attendee_title_detail"));
    }

    /**
     * Only speaker and attendee posts with a non-empty RegistrantId open a profile; every other
     * source, or a missing id, is ignored.
     */
    private void onUserClick(DataRow post) {
        String type = post.values.get("SourceType");
        if (StringUtils.isEmpty(type)) {
            return;
        }
        switch (type) {
            case "speaker":
            case "attendee":
                String id = post.values.get("RegistrantId");
                if (StringUtils.isEmpty(id)) {
                    break;
                }
                openProfile(id);
                break;
            default:
                break;
        }
    }

    /**
     * Binds rows straight from the fragment's comments list through a weak reference. Once the
     * fragment is gone or the list is null, it reports zero items and binds nothing.
     */
    private static class CommentAdapter extends RecyclerView.Adapter<CommentViewHolder> {

        private WeakReference<PostDetailFragment> fragmentRef;
        private int textColor;

        private CommentAdapter(PostDetailFragment fragment, int textColor) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.textColor = textColor;
        }

        @Override
        public void onBindViewHolder(CommentViewHolder holder, int i) {
            if (fragmentRef.get() == null) {
                return;
            }
            // Reads the fragment's list at call time, so appended or replaced comments appear
            // after notifyDataSetChanged.
            final DataRow comment = fragmentRef.get().comments.get(i);
            String first = comment.values.get("FirstName");
            String last = comment.values.get("name");
            String url = comment.values.get("imageurl");

            // Without an image URL the avatar is hidden and initials built from the first and last
            // name are shown instead.
            if (StringUtils.isEmpty(url)) {
                holder.profileImage.setVisibility(View.GONE);
                holder.initialText.setVisibility(View.VISIBLE);
                holder.initialText.setText(StringUtils.getInitials(first, last));
            } else {
                holder.profileImage.setVisibility(View.VISIBLE);
                holder.initialText.setVisibility(View.GONE);
                if (fragmentRef.get() != null) {
                    ImageLoader.loadImageWithPlaceholder(holder.profileImage,
                            url, R.drawable.icon_exhibitors);
                }
            }

            // The name is the first name plus a space, followed by the last name. When both are
            // empty, UserName is used instead. For example, only "Ann" gives "Ann " with a
            // trailing space.
            StringBuilder nameBuilder = new StringBuilder();
            if (!StringUtils.isEmpty(first)) {
                nameBuilder.append(first);
                nameBuilder.append(" ");
            }
            if (!StringUtils.isEmpty(last)) {
                nameBuilder.append(last);
            }
            if (StringUtils.isEmpty(nameBuilder.toString())) {
                String username = comment.getString("UserName", "");
                if (!StringUtils.isEmpty(username)) {
                    nameBuilder.append(username);
                }
            }
            holder.nameText.setText(nameBuilder);

            String text = comment.values.get("PostText");
            if (StringUtils.isEmpty(text)) {
                holder.commentText.setVisibility(View.GONE);
            } else {
                holder.commentText.setVisibility(View.VISIBLE);
                // The text is HTML-unescaped before display, and its links are made clickable on
                // the same unescaped text.
                String unescape = StringUtils.unescapeHtml(text);
                holder.commentText.setText(unescape);
                ViewUtils.linkifyText(holder.commentText, unescape);
            }

            String time = comment.values.get("TimeStampCreated");
            if(StringUtils.isEmpty(time)) {
                holder.timeText.setVisibility(View.GONE);
            } else {
                holder.timeText.setVisibility(View.VISIBLE);
                // The raw timestamp is shown first and replaced with relative text when it parses
                // with the fragment's formatter. An unparseable timestamp hides the time.
                holder.timeText.setText(time);

                if (fragmentRef.get() != null) {
                    try {
                        Date date = fragmentRef.get().dateFormat.parse(time);
                        String dateText = DateFormatter.formatRelative(date.getTime());
                        holder.timeText.setVisibility(View.VISIBLE);
                        holder.timeText.setText(dateText);
                    } catch (ParseException e) {
                        holder.timeText.setVisibility(View.GONE);
                    }
                }
            }

            // Each row reports its own comment through the fragment's view model, then opens the
            // same report dialog as the post.
            holder.reportIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragmentRef.get().viewModel.reportPost(comment);
                    new ReportDialog(fragmentRef.get().getActivity(), fragmentRef.get().viewModel.getUserId(), fragmentRef.get().reportListener).show();
                }
            });

        }

        @Override
        public CommentViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            View v = inflater.inflate(R.layout.layout_post_comment_item, viewGroup, false);
            // Passes the fragment's text color so every new row matches the post's text.
            return new CommentViewHolder(v, textColor);
        }

        @Override
        public int getItemCount() {
            if (fragmentRef.get() == null) {
                return 0;
            }
            return fragmentRef.get().comments == null ? 0 : fragmentRef.get().comments.size();
        }

    }

    /**
     * Holds one comment row's views. The constructor styles the row, applies the shared text color
     * and paints links in the comment text blue.
     */
    private static class CommentViewHolder extends RecyclerView.ViewHolder {
        private TextView timeText;
        private RoundedImageView profileImage;
        private TextView initialText;
        private TextView nameText;
        private TextView commentText;
        private ImageView reportIcon;


        public CommentViewHolder(View v, int textColor) {
            super(v);
            timeText = v.findViewById(R.id.tv_comment_time);
            profileImage = v.findViewById(R.id.iv_comment_user_profile_picture);
            initialText = v.findViewById(R.id.tv_comment_user_initial);
            nameText = v.findViewById(R.id.tv_comment_user_name);
            commentText = v.findViewById(R.id.tv_comment);
            reportIcon = v.findViewById(R.id.image_view_show_report_dialog_comments);

            ViewUtils.styleViews((ViewGroup) v);
            timeText.setTextColor(textColor);
            initialText.setTextColor(textColor);
            nameText.setTextColor(textColor);
            commentText.setTextColor(textColor);
            commentText.setLinkTextColor(Color.BLUE);
        }
    }

    /**
     * Static entry point used by LoadCommentsTask to deliver a page.
     */
    static void showCommentsList(PostDetailFragment fragment, List<DataRow> data,boolean clearExisting) {
        fragment.showComments(data,clearExisting);
    }

     /**
      * Static entry point used by the like callback to redraw the like row.
      */
     static void updateLikes(PostDetailFragment fragment,DataRow post) {
        fragment.showLikes(post);
    }

    /**
     * A null or empty page changes nothing, so the comments label stays hidden until the first
     * real comment. clearExisting replaces the list, otherwise the page is appended.
     */
    private void showComments(List<DataRow> data,boolean clearExisting) {
        if (data == null || data.isEmpty()) {
            return;
        }
        commentsLabel.setVisibility(View.VISIBLE);

        if (comments == null) {
            comments = new ArrayList<>();
        }
        if (clearExisting) {
            comments.clear();
        }

        comments.addAll(data);
        // The adapter and scroll listener are created once per list view, on its first non-empty
        // result. Later results only notify the existing adapter.
        if (commentsList.getAdapter() == null) {
            final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            commentsList.setLayoutManager(layoutManager);
            commentsList.setNestedScrollingEnabled(false);
            commentAdapter = new CommentAdapter(this, textColor);
            commentsList.setAdapter(commentAdapter);
            // The listener keeps page loads tied to user scrolling. Dragging arms canLoadMore, and
            // a downward scroll that shows the last row fires one load. For example, first visible
            // 12 plus 8 visible children reaches 20 total.
            commentsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        canLoadMore = true;
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    if (dy > 0) {
                        firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                        totalItemCount = layoutManager.getItemCount();
                        visibleItemCount = layoutManager.getChildCount();
                        if (canLoadMore && (firstVisibleItem + visibleItemCount >= totalItemCount)) {
                            canLoadMore = false;
                            PostDetailFragment.loadMoreComments(PostDetailFragment.this);
                        }
                    }
                }
            });
        } else {
            commentAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Loads, on a background thread, the feed settings, optionally the post, and one page of
     * comments. The post goes through publishProgress so it appears before the comments arrive. It
     * keeps only a weak reference to the fragment, and the requestId is both the page offset and
     * the task's identity in loadComments.
     */
    private static class LoadCommentsTask extends AsyncTask<String, DataRow, List<DataRow>> {
        private WeakReference<PostDetailFragment> fragmentRef;
        private boolean fetchPostFirst;
        private int requestId;

        private LoadCommentsTask(PostDetailFragment fragment, boolean fetchPostFirst, int requestId) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.fetchPostFirst = fetchPostFirst;
            this.requestId = requestId;
        }

        @Override
        protected List<DataRow> doInBackground(String... postIds) {

            PostDetailFragment fragment = fragmentRef.get();
            // A fragment that is gone or detached yields null, which onPostExecute passes on and
            // showComments ignores.
            Context context = fragment == null ? null : fragment.getContext();
            if(context == null){
                return null;
            }

            // Reads the event's feed settings row. A "1" in disable_likes or disable_comments
            // hides that row. The flags are set before the post is published, so showPost and
            // showLikes see them.
            DataRow settings = Database.getRow("activityfeedsettings", "eventid", EventState.getInstance().getEventId());
            String disableLikes = settings.getString("disable_likes", "0");
            fragment.likesDisabled = "1".equals(disableLikes);

            String disableComments = settings.getString("disable_comments", "0");
            fragment.commentsDisabled = "1".equals(disableComments);

            // Only forced loads from onActivityCreated and onRefresh fetch the post; plain page
            // loads fetch comments alone.
            if(fetchPostFirst) {
                DataRow post = new PostApi().fetchPost(context.getApplicationContext(),postIds[0]);
                publishProgress(post);
            }

            // A task cancelled after the post was fetched skips the comment request.
            if (isCancelled()) {
                return null;
            }

            // The request id is sent as the offset string, for example "20" for the page after 20
            // comments.
            return new PostApi().fetchComments(context.getApplicationContext(),postIds[0],String.valueOf(requestId));
        }

        public int getRequestId() {
            return requestId;
        }

        @Override
        protected void onProgressUpdate(DataRow... posts) {
            super.onProgressUpdate(posts);
            // A missing post is only logged, so the loading indicator stays until a later fetch
            // succeeds.
            if(fragmentRef.get() == null || posts[0] == null){
                Logger.instance.log("TC: ActivityFeedFragment", "Post Details UI Or Details not available");
                return;
            }
            showPostDetails(fragmentRef.get(),posts[0]);
        }

        @Override
        protected void onPostExecute(List<DataRow> data) {
            super.onPostExecute(data);
            if (fragmentRef.get() == null) {
                Logger.instance.log("TC: ActivityFeedFragment", "Comments UI not available");
                return;
            }
            // The first page (offset 0) replaces the whole list, a later page is added. A null or empty
            // result is ignored by showComments, so the previous comments stay on screen.
            showCommentsList(fragmentRef.get(),data,requestId == 0);
        }

        /**
         * Results of a cancelled task still reach showComments when the fragment is alive. A task
         * cancelled before its comment request returns null, which showComments ignores.
         */
        @Override
        protected void onCancelled(List<DataRow> data) {
            super.onCancelled(data);
            if (fragmentRef.get() == null) {
                Logger.instance.log("TC: ActivityFeedFragment", "Comments UI not available");
                return;
            }
            showCommentsList(fragmentRef.get(),data,requestId == 0);
        }
    }

    /**
     * Static entry point for the task's progress update.
     */
    static void showPostDetails(PostDetailFragment fragment, DataRow data) {
        fragment.showPost(data);
    }

    static void handleHashtag(PostDetailFragment fragment, String hashtag) {
        fragment.handleHashtagClick(hashtag);
    }
    static void handleMentionLink(PostDetailFragment fragment, String mention, int start) {
        fragment.handleMentionLinkClick(mention,start);
    }

    /**
     * An empty tag shows the generic error and an offline device shows the no-internet message.
     * Twitter posts open the tag on Twitter, Facebook posts open the post itself, and every other
     * source, including a missing one, opens the in-app hashtag feed.
     */
    private void handleHashtagClick(String hashtag) {
        if (StringUtils.isEmpty(hashtag)) {
            Toast.makeText(getContext(), LocalizedStrings.getString("general_alert_message_something_wrong"), Toast.LENGTH_LONG).show();
            return;
        }

        if (!NetworkUtils.isNetworkAvailable()) {
            Toast.makeText(getContext(), LocalizedStrings.getString("checkin_label_no_internet"), Toast.LENGTH_LONG).show();
            return;
        }

        String type = currentPost.values.get("SourceType");
        if(StringUtils.isEmpty(type)) {
            openHashtagScreen(hashtag);
            return;

        }
        switch (type) {

            case "twitter":
                openTwitterHashtag(hashtag);
                break;
            case "facebook":
                openFacebookPostById(hashtag);
                break;
            case "attendee":
            case "organizer":
            case "speaker":
            default:
                openHashtagScreen(hashtag);
                break;
        }
    }


    /**
     * An empty mention or a negative start shows the generic error. Twitter and Facebook mentions
     * open the post on that network after a network check. All other sources, including a missing
     * one, open the mentioned user's profile.
     */
    private void handleMentionLinkClick(String linkText,int start) {
        if (StringUtils.isEmpty(linkText) || start < 0) {
            Toast.makeText(getContext(), LocalizedStrings.getString("general_alert_message_something_wrong"), Toast.LENGTH_LONG).show();

            return;
        }

       String type = currentPost.values.get("SourceType");
        if(StringUtils.isEmpty(type)) {
            openMentionProfile(linkText, start);
            return;
        }

        switch (type) {
            case "twitter":
                if (!NetworkUtils.isNetworkAvailable()) {
                    Toast.makeText(getContext(), LocalizedStrings.getString("checkin_label_no_internet"), Toast.LENGTH_LONG).show();
                    return;
                }
                openTwitterPostById(linkText);
                break;
            case "facebook":
                if (!NetworkUtils.isNetworkAvailable()) {
                    Toast.makeText(getContext(), LocalizedStrings.getString("checkin_label_no_internet"), Toast.LENGTH_LONG).show();
                    return;
                }
                openFacebookPostById(linkText);
                break;
            case "attendee":
            case "organizer":
            case "speaker":
            default:
                openMentionProfile(linkText, start);
                break;
        }
    }

    /**
     * When likes are disabled by the event settings, the whole like row is hidden. Otherwise the
     * count is shown when present. For Twitter, Instagram and Facebook posts the row is disabled
     * and loses its click listener, since those likes can't be set here.
     */
    private void showLikes(DataRow post) {
        String type = post.values.get("SourceType");
        if (likesDisabled) {
            likeView.setVisibility(View.GONE);
        } else {
            String likeCount = post.values.get("LikeCount");
            if(StringUtils.isEmpty(likeCount)) {
                likeView.setVisibility(View.GONE);
            } else {
                likeView.setVisibility(View.VISIBLE);

                switch (type == null ? "" : type) {
                    case "twitter":
                    case "instagram":
                    case "facebook":
                        likeView.setEnabled(false);
                        likeView.setOnClickListener(null);
                        break;
                    default:
                        likeView.setEnabled(true);
                        likeView.setOnClickListener(this);
                        break;
                }
                // The row carries the post as its tag and a localized description with the count
                // filled in.
                likeView.setTag(post);
                likeCountText.setText(likeCount);
                String msg = LocalizedStrings.getString("activityfeed_message_users_liked");
                likeView.setContentDescription(String.format(msg, likeCount));
                likeIcon.setContentDescription(LocalizedStrings.getString("general_action_like"));
            }
            String like = post.values.get("Like");
            likeView.setVisibility(View.VISIBLE);
            // The heart is dimmed when there is no count or Like is "0", and fully opaque when
            // Like is "1". Any other value leaves the alpha as it was.
            if (StringUtils.isEmpty(likeCount) || "0".equals(like)) {
                likeIcon.setAlpha(0.2f);
            } else if ("1".equals(like)) {
                likeIcon.setAlpha(1f);
            }
            if(getView() == null){
                return;
            }
            // Without a count the "liked by" detail row and its separator are hidden.
            if(StringUtils.isEmpty(likeCount)){
                getView().findViewById(R.id.view_detail).setVisibility(View.GONE);
                getView().findViewById(R.id.view_detail_separator).setVisibility(View.GONE);
                return;
            }
            String name = post.values.get("LastLike");
            int count = 0;
            // A non-numeric count stays 0, which hides the detail row.
            try {
                count = Integer.valueOf(likeCount);
            } catch (NumberFormatException ignored) {

            }
            // The detail names the last liker and counts the rest. For example, count "3" with
            // LastLike "Ann" gives "Ann and 2 others" in the localized words, while count "1"
            // gives just "Ann". Tapping it opens the likes screen.
            if(count > 0 && !StringUtils.isEmpty(name)){
                getView().findViewById(R.id.view_detail).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.view_detail_separator).setVisibility(View.VISIBLE);
                StringBuilder builder = new StringBuilder();
                builder.append(name);
                count = count-1;
                if(count > 0) {
                    builder.append(" ").append(LocalizedStrings.getString("activityfeed_label_and")).append(" ").append(count).append(" ").append(LocalizedStrings.getString("activityfeed_label_others"));
                }
                likeDetailText.setText(builder.toString());
                likeDetailText.setOnClickListener(this);
            } else {
                getView().findViewById(R.id.view_detail).setVisibility(View.GONE);
                getView().findViewById(R.id.view_detail_separator).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Draws the post, replacing the loading indicator with the content, and stores the post as
     * currentPost for every later click. It returns early without a post or a view. Like rendering
     * is handed to showLikes, and the social bar to showSocialBar.
     */
    private void showPost(DataRow post) {
        if (post == null) {
            return;
        }

        if (getView() == null) {
            return;
        }
        View dataView = getView().findViewById(R.id.view_data);
        dataView.setVisibility(View.VISIBLE);
        View progressView = getView().findViewById(R.id.pb_loading);
        progressView.setVisibility(View.GONE);

        currentPost = post;
        String first = post.values.get("FirstName");
        String last = post.values.get("name");
        // Each entry of the Mentions JSON array becomes a mention text that mode 5 matches in the
        // post text. Entries go into mentionIds keyed by that text.
        String mentions = post.values.get("Mentions");
        if (!StringUtils.isEmpty(mentions)) {
            try {
                JSONArray array = new JSONArray(mentions);
                int len = array.length();
                if (len > 0) {
                    mentionIds = new HashMap<>(len);
                    ArrayList<String> customMentions = new ArrayList<>(len);
                    for (int i = 0; i < len; i++) {
                        JSONObject item = array.getJSONObject(i);
                        StringBuilder builder = new StringBuilder();
                        String textFirst = item.optString("FirstName");
                        if (!StringUtils.isEmpty(textFirst)) {
                            builder.append("@").append(textFirst);
                        }

                        String textLast = item.optString("name");
                        if (!StringUtils.isEmpty(textLast)) {
                            if (StringUtils.isEmpty(builder.toString())) {
                                builder.append("@");
                            } else {
                                builder.append("_");
                            }
                            builder.append(textLast);
                        }

                        // First and last name are joined with "_" after "@", and inner spaces
                        // become "_". For example, "Ann Marie" and "Lee" give "@Ann_Marie_Lee",
                        // and only "Lee" gives "@Lee".
                        String mention = builder.toString().replaceAll(" ", "_");
                        customMentions.add(mention);
                        String user = item.optString("id");
                        mentionIds.put(mention, user);
                    }
                    if (!customMentions.isEmpty()) {
                        postText.setModeType(5);
                        postText.setCustomPattern(customMentions);
                    }
                }

            } catch (JSONException ignored) {

            }
        }
        String url = post.values.get("imageurl");
        if (StringUtils.isEmpty(url)) {
            profileImage.setVisibility(View.GONE);
            initialText.setVisibility(View.VISIBLE);
            initialText.setText(StringUtils.getInitials(first, last));
        } else {
            profileImage.setVisibility(View.VISIBLE);
            initialText.setVisibility(View.GONE);
            ImageLoader.loadImageWithPlaceholder(profileImage, url, R.drawable.icon_exhibitors);
        }

        // The avatar container opens the author's profile through onClick.
        View profilePicture = getView().findViewById(R.id.ll_profile_picture);
        profilePicture.setOnClickListener(this);
        profilePicture.setTag(post);

        StringBuilder nameBuilder = new StringBuilder();
        if (!StringUtils.isEmpty(first)) {
            nameBuilder.append(first);
            nameBuilder.append(" ");
        }
        if (!StringUtils.isEmpty(last)) {
            nameBuilder.append(last);
        }
        if (StringUtils.isEmpty(nameBuilder.toString())) {
            String username = post.getString("UserName", "");
            if (!StringUtils.isEmpty(username)) {
                nameBuilder.append(username);
            }
        }
        nameText.setText(nameBuilder);
        nameText.setOnClickListener(this);
        nameText.setTag(post);

        String text = post.values.get("PostText");
        if (StringUtils.isEmpty(text)) {
            postText.setVisibility(View.GONE);
        } else {
            postText.setVisibility(View.VISIBLE);
            String unescape = StringUtils.unescapeHtml(text);
            // After HTML unescaping, any "&#39;" still left in the text is turned into an
            // apostrophe.
            String finalText = unescape.contains("&#39;") ? unescape.replace("&#39;", "'") : unescape;
            postText.setText(finalText);
        }

        String type = post.values.get("Type");
        // A post image is shown only when Type is "picture" and PostImage is non-empty.
        String imageUrl = StringUtils.isEmpty(type) || !"picture".equals(type) ? "" : post.values.get("PostImage");
        if (StringUtils.isEmpty(imageUrl)) {
            postImage.setVisibility(View.GONE);
        } else {
            // Target width is the screen width minus 40 dp of margins.
            int width = getResources().getDisplayMetrics().widthPixels - ViewUtils.dpToPx
                    (40);
            postImage.setVisibility(View.VISIBLE);
            String itemWidth = post.values.get("width");
            String itemHeight = post.values.get("height");
            // Landscape images, where width is greater than height, load as they are, as do images
            // with both sizes missing or zero. Portrait and square ones load into a width-by-width
            // box. For example, 600x800 loads square. A bad width with a height of 800 also loads
            // square, because the width falls back to 0.
            int imageWidth = 0, imageHeight = 0;
            if (!StringUtils.isEmpty(itemWidth) && !StringUtils.isEmpty(itemHeight)) {
                try {
                    imageWidth = Integer.parseInt(itemWidth);
                    imageHeight = Integer.parseInt(itemHeight);
                } catch (NumberFormatException ignore) {
                    imageWidth = 0;
                }
                if (imageWidth == 0 && imageHeight == 0) {
                    ImageLoader.load(postImage, imageUrl);
                } else if(imageWidth > imageHeight) {
                    ImageLoader.load(postImage, imageUrl);
                } else {
                    ImageLoader.loadImageSized(postImage, imageUrl, width, width);
                }

            } else {
                ImageLoader.load(postImage, imageUrl);
            }
            postImage.setTag(post);
            postImage.setOnClickListener(this);
        }

        String address = post.getString("Location", "");
        if (StringUtils.isEmpty(address)) {
            locationText.setVisibility(View.GONE);
        } else {
            String location;
            try {
                // The location is stored URL-encoded. A decode failure shows the raw text rather
                // than hiding it.
                location = URLDecoder.decode(address, "UTF-8");
            } catch (Exception e) {
                location = address;
            }
            locationText.setVisibility(View.VISIBLE);
            locationText.setText(location);
        }

        showLikes(post);

        // type is reused here for the source type, which decides the reply row, the post type icon
        // and the social bar.
        type = post.values.get("SourceType");
        // The reply row follows the like row's rules: hidden by the event setting or a missing
        // count, and not clickable for the three social sources. Its icon is always dimmed.
        if (commentsDisabled) {
            replyView.setVisibility(View.GONE);
        } else {
            String count = post.values.get("ReplyCount");
            if (StringUtils.isEmpty(count)) {
                replyView.setVisibility(View.GONE);
            } else {
                replyView.setVisibility(View.VISIBLE);

                switch (type == null ? "" : type) {
                    case "twitter":
                    case "instagram":
                    case "facebook":
                        replyView.setEnabled(false);
                        replyView.setOnClickListener(null);
                        break;
                    default:
                        replyView.setEnabled(true);
                        replyView.setOnClickListener(this);
                        break;
                }
                replyView.setTag(post);
                replyIcon.setAlpha(0.2f);
                replyCountText.setText(count);
                String msg = LocalizedStrings.getString("activityfeed_message_users_commented");
                replyView.setContentDescription(String.format(msg, count));
                replyIcon.setContentDescription(LocalizedStrings.getString("activityfeed_action_comment"));
            }
        }

        // The share view follows the same argument as the share menu item.
        if (shareEnabled) {
            shareView.setVisibility(View.VISIBLE);
            shareView.setTag(post);
            shareView.setOnClickListener(this);
        } else {
            shareView.setVisibility(View.GONE);
        }

        // The creation time is shown relative to now only when it parses with dateFormat;
        // otherwise the time is hidden.
        String time = post.values.get("TimeStampCreated");
        if (!StringUtils.isEmpty(time) && dateFormat != null) {
            try {
                Date date = dateFormat.parse(time);
                String dateText = DateFormatter.formatRelative(date.getTime());
                postTimeText.setVisibility(View.VISIBLE);
                postTimeText.setText(dateText);
            } catch (ParseException e) {
                postTimeText.setVisibility(View.GONE);
            }
        } else {
            postTimeText.setVisibility(View.GONE);
        }

        int iconColor = LocalizedStrings.getColor("actionImageOverlayColor");

        // A missing source type gets the message icon and no social bar.
        if (StringUtils.isEmpty(type)) {
            postTypeIcon.setImageDrawable(ViewUtils.tintDrawable(getContext(),
                    R.drawable.icon_activity_message, iconColor));
            return;
        }
        // Each source gets its own tinted icon. Facebook, Twitter and Instagram also get the
        // social bar. Unknown types fall back to the message icon.
        switch (type) {
            case "attendee":
                postTypeIcon.setImageDrawable(ViewUtils.tintDrawable(getContext(),
                        R.drawable.ic_post_attendee, iconColor));
                break;
            case "facebook":
                postTypeIcon.setImageDrawable(ViewUtils.tintDrawable(getContext(),
                        R.drawable.icon_activity_facebook, iconColor));
                showSocialBar(type);
                break;
            case "twitter":
                postTypeIcon.setImageDrawable(ViewUtils.tintDrawable(getContext(),
                        R.drawable.icon_activity_twitter, iconColor));
                showSocialBar(type);
                break;
            case "instagram":
                postTypeIcon.setImageDrawable(ViewUtils.tintDrawable(getContext(),
                        R.drawable.icon_activity_instagram, iconColor));
                showSocialBar(type);
                break;
            case "organizer":
                postTypeIcon.setImageDrawable(ViewUtils.tintDrawable(getContext(),
                        R.drawable.icon_activity_news, iconColor));
                break;
            case "speaker":
                postTypeIcon.setImageDrawable(ViewUtils.tintDrawable(getContext(),
                        R.drawable.ic_post_speaker, iconColor));
                break;
            default:
                postTypeIcon.setImageDrawable(ViewUtils.tintDrawable(getContext(),
                        R.drawable.icon_activity_message, iconColor));
                break;
        }
    }

    /**
     * When both names are empty, UserName is sent as the first name. The image URL is added only
     * for picture posts, and the title is a single space.
     */
    private void openImage(DataRow post) {
        Analytics.instance.trackEvent("showpicture", "post", postId);

        String firstName = post.values.get("FirstName");
        String lastName = post.values.get("name");
        if (StringUtils.isEmpty(firstName) && StringUtils.isEmpty(lastName)) {
            firstName = post.getString("UserName", "");
        }
        String type = post.values.get("Type");
        String imageUrl = StringUtils.isEmpty(type) || !"picture".equals(type) ? "" : post.values.get("PostImage");

        Intent intent = new Intent();
        intent.putExtra("KEY_FIRST_NAME", firstName);
        intent.putExtra("KEY_LAST_NAME", lastName);
        intent.putExtra("KEY_PROFILE_URL", post.values.get("imageurl"));
        if (!StringUtils.isEmpty(imageUrl)) {
            intent.putExtra("KEY_IMAGE_URL", imageUrl);
        }
        Navigator.startScreen(getActivity(), intent, Navigator.IMAGE, " ", Navigator.Target.Activity, true);
    }

    /**
     * Opens the liked-by list for the post, passing type 1 and the post id.
     */
    private void openLikes(String postId) {
        Intent intent = new Intent();
        intent.putExtra("type", 1);
        intent.putExtra("KEY_EXTRA_DATA", postId);
        Navigator.startScreen(getActivity(), intent, Navigator.LIKES, LocalizedStrings.getString("activityfeed_title_likedby"), Navigator.Target.Activity, true);
    }

    /**
     * Restarts from offset 0 with a forced load that fetches the post again, so the first page
     * replaces the list. The refresh indicator is dismissed at once, not when the task finishes.
     */
    @Override
    public void onRefresh() {
        loadedCount = 0;
        loadComments(true, true, 0);
        swipeRefresh.setRefreshing(false); // This will dismiss progress bar
    }
}
