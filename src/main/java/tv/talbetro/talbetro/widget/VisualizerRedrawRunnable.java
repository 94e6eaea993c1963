package tv.talbetro.talbetro.widget;

/**
 * While the visualizer runs, fills its levels from its random, redraws it and schedules the next
 * frame.
 */
class VisualizerRedrawRunnable implements Runnable {
    final CustomVisualizerView view;

    VisualizerRedrawRunnable(CustomVisualizerView view) {
        this.view = view;
    }

    @Override
    public void run() {
        // Once running is false no next frame is scheduled, which ends the redraw chain.
        if (view.running) {
            // Without a levels array the view is still redrawn and rescheduled.
            if (view.levels != null) {
                view.random.nextBytes(view.levels);
            }
            view.invalidate();
            view.scheduleRedraw();
        }
    }
}
