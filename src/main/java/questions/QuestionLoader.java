/*
 * AsyncTaskLoader that chooses its work by the loader id from the operations. Id 10002 runs the
 * request's SQL on the local database and returns the rows copied into a new ArrayList. Any other
 * id sends the request through QuestionRequestSender and returns its JSONObject. The result is
 * cast to T unchecked, so the loader's callbacks must expect the type that matches each id.
 */
package questions;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.melvovio.app.modules.askaquestion.QuestionRequestObject;
import com.melvovio.app.utils.network.AsyncInputOperations;

import java.util.ArrayList;

import database.Database;

/**
 * Runs a request of the ask-a-question screen off the main thread: for loader 10002 the speakers
 * query on the local database (a list of rows), otherwise the question sent to the server (its
 * JSON answer).
 */
public class QuestionLoader<T> extends AsyncTaskLoader<T> {

    private final QuestionRequestSender sender;
    private final AsyncInputOperations<QuestionRequestObject> operations;

    public QuestionLoader(Context context, QuestionRequestSender sender, AsyncInputOperations<QuestionRequestObject> operations) {
        super(context);
        this.sender = sender;
        this.operations = operations;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T loadInBackground() {
        QuestionRequestObject request = operations.getRequestObject();
        if (operations.getLoaderId() == 10002) {
            return (T) new ArrayList<>(Database.rawQuery(request.getQuery()));
        }
        return (T) sender.send(request);
    }
}
