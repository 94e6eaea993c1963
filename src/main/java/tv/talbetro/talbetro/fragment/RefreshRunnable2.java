/*
 * Runnable that reloads the DocumentaryFragment's data by calling loadData each time it runs.
 */
package tv.talbetro.talbetro.fragment;

class RefreshRunnable2 implements Runnable {
    final DocumentaryFragment fragment;

    RefreshRunnable2(DocumentaryFragment f) {
        fragment = f;
    }

    @Override
    public void run() {
        fragment.loadData();
    }
}
