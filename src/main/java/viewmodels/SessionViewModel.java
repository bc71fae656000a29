/*
 * The LiveData is created once with no value, so observers receive nothing until a count is set or
 * posted.
 */
package viewmodels;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * The session detail's state that outlives its views: the unread count of the session chat.
 */
public class SessionViewModel extends ViewModel {

    private final MutableLiveData<Integer> unreadCount = new MutableLiveData<>();

    public MutableLiveData<Integer> getUnreadCount() {
        return unreadCount;
    }
}
