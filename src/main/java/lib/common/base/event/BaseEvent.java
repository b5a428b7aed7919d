package lib.common.base.event;

/**
 * Parent of the app's EventBus events.
 */
public class BaseEvent {
}
