package com.melvovio.app.modules.activityFeed1;

/**
 * Names the activity feed screen, which is not part of this program.
 */
class ActivityFeedFragment {
}
