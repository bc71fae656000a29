/*
 * AsyncTaskLoader that, on the loader's background thread, passes its AsyncInputOperations to an
 * AgendaRequestHandler and returns whatever the handler produces, cast to the loader's type.
 */
package loaders;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.melvovio.app.modules.agenda.AgendaRequestHandler;
import com.melvovio.app.utils.network.AsyncInputOperations;

/**
 * Runs one agenda request off the main thread and delivers the handler's result.
 */
public class AgendaRequestLoader<T> extends AsyncTaskLoader<T> {

    private final AgendaRequestHandler handler;
    private final AsyncInputOperations operations;

    public AgendaRequestLoader(Context context, AgendaRequestHandler handler, AsyncInputOperations operations) {
        super(context);
        this.handler = handler;
        this.operations = operations;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T loadInBackground() {
        // The cast is unchecked, so the caller must choose T to match what the handler returns.
        return (T) handler.handle(operations);
    }
}
