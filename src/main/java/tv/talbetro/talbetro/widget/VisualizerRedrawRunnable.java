package tv.talbetro.talbetro.widget;

/**
 * Redraws the visualizer and schedules the next frame.
 */
class VisualizerRedrawRunnable implements Runnable {
    final CustomVisualizerView view;

    VisualizerRedrawRunnable(CustomVisualizerView view) {
        this.view = view;
    }

    @Override
    public void run() {
        view.invalidate();
        view.scheduleRedraw();
    }
}
