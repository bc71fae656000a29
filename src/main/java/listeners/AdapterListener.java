/*
 * Callback that a poll adapter's broadcast receiver and the poll refresher both call to ask for a
 * reload.
 */
package listeners;

/**
 * The screen behind a poll list: it reloads the polls when they changed.
 */
public interface AdapterListener {

    void updatePolls();
}
