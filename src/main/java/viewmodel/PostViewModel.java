/*
 * Keeps the reported post across configuration changes as a ViewModel. It reads the signed-in
 * user's id from the session preferences and gives an empty string when logged out.
 */
package viewmodel;

import androidx.lifecycle.ViewModel;

import com.melvovio.app.App;
import com.melvovio.app.utils.DataRow;

import session.UserSession;

/**
 * Holds the post or comment the user is reporting, for the report dialog.
 */
public class PostViewModel extends ViewModel {

    private DataRow reportedPost;

    public void reportPost(DataRow post) {
        reportedPost = post;
    }

    public DataRow getReportedPost() {
        return reportedPost;
    }

    public String getUserId() {
        return UserSession.preferences(App.context()).getString("id", "");
    }
}
