/*
 * Stand-in for the ad service's event (no ad network here): posted on EventBus when an ad ends.
 */
package app.ad.event;

public class AdEvent {

    /**
     * 1: a rewarded video was watched to its end; 0: the splash ad closed.
     */
    private final int scene;

    public AdEvent(int scene) {
        this.scene = scene;
    }

    public int getScene() {
        return scene;
    }
}
